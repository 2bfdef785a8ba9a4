/*
 * Shows one edition (edicao) as a swipeable pager of page fragments. Each fragment renders either
 * a zoomable page image with interactive overlays, or an inserted web page (encarte), and a
 * thumbnail strip, header, audio popup and sharing sit around the pager. onCreate wires the pager,
 * thumbnails and buttons, and onPageSelected drives the per-page work: reading-time statistics,
 * orientation lock, stopping and autoplaying videos and audio. Much state is static and shared
 * between the activity and the nested fragments: the pager, the per-page layouts map, the
 * navigation stack used by onBackPressed, and the single MediaPlayer. The statistics rely on
 * onResume starting the reading timers and onPause closing them.
 */
package com.velverel.TNRMagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import api.Facebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

public class ViewerActivity extends FragmentActivity {
	/**
	 * Static so that MyWebClient inside the static fragment class can check and request
	 * authorization for insert pages.
	 */
	private static Facebook fb;
	/**
	 * Static so the static adapter and fragments can reach currentPage, which onPageSelected and
	 * onCreate keep in step with the visible page.
	 */
	static CustomViewPager mPager;
	/**
	 * Activity-level web view shown during Twitter authentication; onTerminouAutenticacao hides it
	 * again.
	 */
	private static WebView webview;
	static MyAdapter mAdapter;
	private Twitter twitter;
	ThumbsAdapter thumbAdapter;
	private static Gallery thumbList;
	private static RelativeLayout header;
	private static RelativeLayout thumbLayout;
	private ImageButton buttonStart;
	private ImageButton buttonEnd;
	private ImageButton buttonPrev;
	private ImageButton buttonNext;
	private static ImageButton playpause;
	private ImageButton share;
	public static Edicao edicao;
	private static PaginasManager paginasManager;
	private static int displayWidth;
	private static int displayHeight;
	/**
	 * Flipped by a tap on the page image and cleared on every page selection;
	 * updateThumbVisibility shows or hides header, thumbnails and audio popup from it.
	 */
	private static boolean thumbsVisible = false;
	private static LinearLayout popup_audio;
	private static boolean is_landscape;
	/**
	 * Index of the page restored in onCreate; the fragment for that page makes itself active and
	 * sets this to -1, so only the first match does.
	 */
	private static int last_page = 0;
	private static ImageView seta_popup_audio;
	/**
	 * The single page image kept in the active state; whenever another one becomes active, this
	 * one is made inactive first.
	 */
	private static TouchImageView lastImageViewAlta = null;
	private static MediaPlayer mediaPlayer = null;
	private static Uri currentSong = null;
	private static SeekBar progresso_audio;
	/**
	 * Thread that moves progresso_audio once a second; playAudio interrupts the old one before
	 * starting a new one.
	 */
	private static Thread audioProgress;
	/**
	 * Positions left through navigation interactions; onBackPressed pops them before falling back
	 * to the default back behaviour.
	 */
	private static Stack<Nav> pilha_navegacao = new Stack<Nav>();
	/**
	 * Holds only the most recently created local insert page's callback; onPageSelected calls it
	 * with every selected page id.
	 */
	private static EncarteSelected encarteSelectedInterface = null;
	/**
	 * Root layout of each live page fragment keyed by page id, filled in onCreateView and removed
	 * in the fragment's onDestroy; used to find video players by interaction id.
	 */
	private static SparseArray<RelativeLayout> layouts = new SparseArray<RelativeLayout>();
	/**
	 * Whether the audio popup is shown along with the overlay; set by playAudio, cleared on
	 * completion, failed creation and onPause.
	 */
	private static boolean audio_visible = false;
	private static ImageButton audio_button;

	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	static final int DIALOG_SHARE = 0;
	static final int DIALOG_ENVIANDO = 1;
	static final int DIALOG_SUCESSO = 2;
	static final int DIALOG_ERRO_SD = 3;
	/**
	 * Static, so the first page's autoplay interactions start from onCreateView only once per
	 * process; onPageSelected does not fire for the initially shown page.
	 */
	private static boolean ja_mostrei_primeiro_video = false;

	/**
	 * Start time of reading ultima_pagina; onPageSelected and onPause turn the elapsed time into a
	 * page-read statistic.
	 */
	private long tempoInicioLeituraPagina;
	private Pagina ultima_pagina;
	private Encarte ultimo_encarte = null;
	public static boolean visible;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The edition must arrive as the serializable extra "edicao"; without extras getExtras
		// returns null and this line throws.
		fb = new Facebook(this, Constants.facebookID, Constants.facebookSecret);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.pager);

		PublicacaoManager.setContext(this);

		edicao = (Edicao)getIntent().getExtras().getSerializable("edicao");

		paginasManager = PaginasManager.getInstance(edicao);

		// Falls back to the two-argument getInstance when none exists yet for this edition.
		if(paginasManager == null)
			paginasManager = PaginasManager.getInstance(edicao, true);

		mAdapter = new MyAdapter(getSupportFragmentManager(), edicao);
		mPager = (CustomViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				// Runs once a swipe settles, so the image found by currentPage.id is the one on
				// screen; insert pages have no TouchImageView, so img may be null and is never
				// activated.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					TouchImageView img = (TouchImageView) findViewById(mPager.currentPage.id);
					if(lastImageViewAlta != img){
						if(lastImageViewAlta != null)
							lastImageViewAlta.setInativo();
						if(!mPager.currentPage.is_encarte && img != null)
							img.setAtivo();
					}
					lastImageViewAlta = img;
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageSelected(int indice) {
				// Pauses autoplay videos of the page being left; currentPage still refers to it
				// because it is reassigned further down.
				pauseVideoPlayers(mPager.currentPage);

				// The > 1000 check skips the case where no start time was ever recorded (the field
				// starts at 0); a read counts only if longer than TEMPO_MINIMO_LEITURA_PAGINA.
				if(tempoInicioLeituraPagina > 1000 && ultima_pagina != null){
					long tempoDaLeitura = System.currentTimeMillis() - tempoInicioLeituraPagina;
					if(tempoDaLeitura > Estatisticas.TEMPO_MINIMO_LEITURA_PAGINA)
						Estatisticas.marcaPaginaLida(ultima_pagina.pagina_id, tempoDaLeitura);
				}
				// Closes the insert reading that was opened when that insert was selected.
				if(ultimo_encarte != null){
					Estatisticas.fimLeituraEncarte(edicao, ultimo_encarte);
				}
				ultimo_encarte = null;

				Pagina page = paginasManager.getPagina(indice);

				mPager.currentPage = page;

				// Keeps the thumbnail highlight and strip position on the newly selected page.
				thumbAdapter.posicaoAtual = page.getIndice();
				thumbList.setSelection(page.getIndice());

				// A page may lock the screen to portrait or landscape; unlocked pages let the
				// sensor choose any orientation.
				if(page.trava_orientacao == Pagina.TRAVA_PORTRAIT){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}else if(page.trava_orientacao == Pagina.TRAVA_LANDSCAPE){
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

				// Selecting a page always hides the overlay.
				thumbsVisible = false;
				updateThumbVisibility();

				// Inserts are timed through Estatisticas' insert calls instead of the page timer,
				// so ultima_pagina is cleared and onPause will not count them as pages.
				if(page.is_encarte){
					ultimo_encarte = (Encarte)page;
					Estatisticas.inicioLeituraEncarte();
					ultima_pagina = null;
				}else{
				ultima_pagina = mPager.currentPage;
				tempoInicioLeituraPagina = System.currentTimeMillis();
				}

				if(encarteSelectedInterface != null)
					encarteSelectedInterface.onPageShowed(page.id);

				
				// Starts the new page's autoplay videos and audio after the old page's players
				// were paused above.
				playAutoIx(page, ViewerActivity.this);
			}

		});

		thumbAdapter = new ThumbsAdapter(edicao, this);
		thumbList = (Gallery) findViewById(R.id.thumbs);
		thumbList.setAdapter(thumbAdapter);

		thumbLayout = (RelativeLayout) findViewById(R.id.layout_thumbs);
		header      = (RelativeLayout) findViewById(R.id.header);

		popup_audio      = (LinearLayout) findViewById(R.id.popup_audio);
		buttonStart      = (ImageButton) findViewById(R.id.botao_start);
		buttonEnd        = (ImageButton) findViewById(R.id.botao_end);
		buttonNext       = (ImageButton) findViewById(R.id.botao_next);
		buttonPrev       = (ImageButton) findViewById(R.id.botao_prev);
		share            = (ImageButton) findViewById(R.id.share);
		webview          = (WebView) findViewById(R.id.webview);
		seta_popup_audio = (ImageView) findViewById(R.id.seta_popup_audio);
		playpause        = (ImageButton) findViewById(R.id.playpause);
		progresso_audio  = (SeekBar) findViewById(R.id.progresso_audio);
		audio_button     = (ImageButton)findViewById(R.id.audio_button);

		// Applies the initial hidden state to the overlay views just looked up.
		updateThumbVisibility();

		twitter = new Twitter(this);

		// Returns to BancaActivity, clearing activities above it in the task.
		Button back = (Button)findViewById(R.id.back);
		back.setTypeface(PreferenciasTema.NavFont);
		back.setTextColor(PreferenciasTema.NavTextColor);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ViewerActivity.this, BancaActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

		// Toggles the shared MediaPlayer and keeps the icon in step; the button sits in the audio
		// popup, which updateThumbVisibility shows only while audio_visible is set.
		playpause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mediaPlayer.isPlaying()){
					mediaPlayer.pause();
					playpause.setImageResource(R.drawable.play_button);
				}else{
					mediaPlayer.start();
					playpause.setImageResource(R.drawable.pause_button);
				}
			}
		});

		thumbList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Thumbnail positions are page indices; in landscape the pager position is taken
				// from the page's index_landscape because landscape pager positions differ from
				// page indices.
				Pagina p = PaginasManager.getInstance(edicao).getPaginaByIndex(position);

				if(is_landscape)
					mPager.setCurrentItem(p.index_landscape);
				else
					mPager.setCurrentItem(position);

				thumbsVisible = false;
				updateThumbVisibility();

				// While the edition is still downloading, the tapped page is handed to
				// DownloadService as the priority page.
				if(edicao.baixando){
					DownloadService.setPaginaPrioritaria(p);
				}
			}
		});

		buttonNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next is ignored when the current page's index is not below the adapter count.
				if(mPager.currentPage.getIndice() < mAdapter.getCount())
					mPager.next();
			}
		});

		buttonPrev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPager.previous();
			}
		});

		// Start and End only move the thumbnail strip selection; the pager does not change.
		buttonStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thumbList.setSelection(0);
			}
		});

		buttonEnd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				thumbList.setSelection(thumbAdapter.getCount() - 1);
			}
		});

		share.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_SHARE);
			}
		});

		// The "diff" value stored in the "misc" preferences is subtracted from the display height;
		// it is 0 when absent.
		int diff = getSharedPreferences("misc", MODE_PRIVATE).getInt("diff", 0);

		Display display = getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight() - diff;

		// Orientation follows the usable size, e.g. 1280 by 800 gives landscape; PaginasManager
		// gets the same flag so its page numbering matches.
		is_landscape = displayWidth > displayHeight;
		paginasManager.is_landscape = is_landscape;

		last_page = 0;

		// After recreation the saved "currentPage" value is looked up with getPaginaByIndex; if it
		// resolves, the pager jumps there and that fragment becomes active through last_page.
		if(savedInstanceState != null){
			Pagina _last_page = paginasManager.getPaginaByIndex((Integer) savedInstanceState.getSerializable("currentPage"));
			if(_last_page != null){
				last_page = _last_page.getIndice();
				mPager.setCurrentItem(last_page);
				mPager.currentPage = _last_page;
			}
		}else{
			mPager.currentPage = paginasManager.getPagina(0);
		}

		// Sharing is offered only when the edition has the social-network feature.
		if(edicao.recurso_redes_sociais)
			share.setVisibility(View.VISIBLE);
		else
			share.setVisibility(View.GONE);
	}

	/**
	 * Stops the visible inline autoplay videos of the given page; fullscreen and non-autoplay
	 * videos are skipped, as in playAutoIx.
	 */
	private static void pauseVideoPlayers(Pagina page){
		if(page != null && page.interatividades != null)
			for(Interatividade inter : page.interatividades){
				if(inter.tipo.equals("video")){
					InteratividadeVideo ix_video = (InteratividadeVideo)inter;
					if(ix_video.fullscreen || !ix_video.autoplay)
						continue;

					VideoPlayer vp = null;
					try{
						// layouts has no entry once the page's fragment is destroyed; the
						// resulting exception, like a failed cast, just leaves vp null.
						vp = (VideoPlayer)layouts.get(page.id).findViewById(inter.id);
					}catch(Exception e){
					}

					if(vp != null && vp.getVisibility() == View.VISIBLE)
						vp.stop();
				}
			}
	}

	/**
	 * Starts a page's autoplay interactions: inline autoplay videos are made visible and
	 * initialised, autoplay audio goes to playAudio; unlike pauseVideoPlayers, interatividades
	 * must not be null here.
	 */
	private static void playAutoIx(Pagina page, Context ctx){
		for(Interatividade inter : page.interatividades){
			if(inter.tipo.equals("video")){
				InteratividadeVideo ix_video = (InteratividadeVideo)inter;
				if(ix_video.fullscreen || !ix_video.autoplay)
					continue;

				VideoPlayer vp = null;
				try{
					vp = (VideoPlayer)layouts.get(page.id).findViewById(inter.id);
				}catch(Exception e){
				}

				if(vp != null){
					vp.setVisibility(View.VISIBLE);
					vp.init();
				}
			}
			else if(inter.tipo.equals("audio") && ((InteratividadeAudio)inter).autoplay)
				playAudio((InteratividadeAudio)inter, ctx);
		}
	}

	/**
	 * Shows the overlay with the audio popup, replaces any current player with one for this
	 * interaction's file, and connects the seek bar and the progress thread to it.
	 */
	private static void playAudio(InteratividadeAudio ix_audio, Context ctx){
		audio_visible = true;
		thumbsVisible = true;
		updateThumbVisibility();

		playpause.setImageResource(R.drawable.pause_button);

		Uri thisSong = Uri.fromFile(ix_audio.file_audio(ctx));
		
		// The previous player is always stopped and released first, so at most one MediaPlayer
		// exists.
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if(thisSong.equals(currentSong) && mediaPlayer != null){
			currentSong = null;
		}else{
			currentSong = thisSong;
			mediaPlayer = MediaPlayer.create(ctx, currentSong);
			if(mediaPlayer == null){ // not downloaded yet, or unreadable
				currentSong = null;
				audio_visible = false;
				updateThumbVisibility();
				return;
			}
			mediaPlayer.start();
		}

		// The seek bar range is the duration in milliseconds, so progress values can go straight
		// to seekTo.
		progresso_audio.setMax(mediaPlayer.getDuration());

		progresso_audio.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only drags by the user seek; progress set by the update thread arrives with
				// fromUser false.
				if(fromUser && mediaPlayer != null)
					mediaPlayer.seekTo(progress);
			}
		});

		// The old thread leaves its loop when the interrupt hits its sleep, so only one thread
		// updates the bar.
		if(audioProgress != null)
			audioProgress.interrupt();
        
		// When playback ends, the UI returns to the play icon with zero progress and the audio
		// popup is hidden.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				currentSong = null;
				playpause.setImageResource(R.drawable.play_button);
				progresso_audio.setProgress(0);
				audio_visible = false;
				updateThumbVisibility();
			}
		});

		// Polls the position every second until it reaches the duration, e.g. about 180 rounds for
		// a 180000 ms track; any exception, such as one from a released player, ends the thread.
		audioProgress = new Thread(new Runnable() {
			@Override
			public void run() {
				int currentPosition= 0;
				int total = mediaPlayer.getDuration();
				while (mediaPlayer!=null && currentPosition<total) {
					try {
						Thread.sleep(1000);
						currentPosition= mediaPlayer.getCurrentPosition();
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						return;
					}
					final int pos = currentPosition;
					// View.post runs the update on the main thread, which is where the seek bar
					// has to be changed.
					playpause.post(new Runnable(){
						public void run(){
							progresso_audio.setProgress(pos);
						}
					});

				}
			}
		});
        
		audioProgress.start();
	}

	/**
	 * Without authorization, the post happens only if the authorization dialog is dismissed with
	 * access granted.
	 */
	private void publishFacebook(){
		if (!fb.isAuthorized()) {
			fb.showAuthorization("publish_stream")
			.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface d) {
					if(fb.isAuthorized())
						postFacebook(fb);
				}
			});
		}else{
			postFacebook(fb);
		}
	}

	/**
	 * Image and message are captured before authentication, so the post uses the page that was
	 * current when sharing started.
	 */
	private void publishTwitter(){
		final File image = getMedia();
		final String mensagem = getMessage();

		twitter.callbacks = new TwitterCallbacks(){
			@Override
			public void onTerminouPostagem(boolean deu_certo) {
				dismissDialog(DIALOG_ENVIANDO);
				if(deu_certo)
					showSucessAndHide();
				else
					showToast("Ocorreu um erro ao publicar");
			}
			@Override
			public void onTerminouAutenticacao(final boolean deu_certo) {
				// The authentication result is moved to the UI thread because it hides a view and
				// opens a dialog.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webview.setVisibility(View.GONE);

						if(deu_certo){
							showDialog(DIALOG_ENVIANDO);
							twitter.post(mensagem, image);
						}else
							showToast("Ocorreu um erro ao autenticar");
					}
				});					
			}
		};

		// Already authenticated users post at once; otherwise posting continues from
		// onTerminouAutenticacao.
		if(twitter.autenticado()){
			showDialog(DIALOG_ENVIANDO);
			twitter.post(mensagem, image);
		}else
			twitter.autenticar();

	}

	/**
	 * Uploads the current page image with the share message on a background thread; the success
	 * and error feedback post to the UI thread through showSucessAndHide and showToast.
	 */
	@SuppressWarnings("deprecation")
	private void postFacebook(final Facebook fb){

		showDialog(DIALOG_ENVIANDO);
		Thread t = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					InputStream is = new FileInputStream(getMedia());
					fb.post("photos", "message", getMessage(), "source", is);
					dismissDialog(DIALOG_ENVIANDO);
					showSucessAndHide();
				} catch (Exception e) {
					dismissDialog(DIALOG_ENVIANDO);
					e.printStackTrace();
					showToast("Erro ao enviar para o Facebook");
				}
			}
		});

		t.start();
	}

	/**
	 * Fixed text, the publication name, the "disponivel" string resource and the store link,
	 * joined with no separators.
	 */
	private String getMessage(){
		return "Estou lendo a revista " + PublicacaoManager.getInstance(true).nome +
				getString(R.string.disponivel) +
				getLink();
	}

	private String getLink() {
		return "https://market.android.com/details?id=" + getPackageName();
	}

	/**
	 * Path of the current page's image: with per-page download a subfolder named after
	 * prefixo_arquivo comes first, e.g. edition 12 and prefix p3 give p3/12_p3_25_1_1.jpg under
	 * pathDirectory.
	 */
	private File getMedia(){
		String tilename = (edicao.downloadPorPagina(getApplicationContext()) ? mPager.currentPage.prefixo_arquivo + "/" : "") +
				Integer.toString(edicao.id) + "_" +
				mPager.currentPage.prefixo_arquivo +
				"_25_1_1" + ".jpg";

		return  new File(edicao.pathDirectory(getApplicationContext()) + "/" + tilename);
	}

	/**
	 * Can be called from any thread because the toast is shown through runOnUiThread.
	 */
	private void showToast(final String message){
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	//quando clicado o back, ele volta para a pagina anterior se houver
	@Override
	public void onBackPressed() {
		try{
			// Pager positions differ between orientations, so the saved one is converted: in
			// landscape a portrait pos 5 becomes (5+1)/2 = 3, in portrait a landscape pos 3
			// becomes 3*2-1 = 5. An empty stack throws EmptyStackException and the default back
			// handling runs.
			Nav nav = pilha_navegacao.pop();
			int pos;

			//se a pagina atual esta em landscape e a que devera ser aberta é portrait
			if(is_landscape && !nav.is_landscape)
				pos = (nav.pos + 1) / 2;
			//se a pagina atual esta em portrait e a que devera ser aberta é landscape
			else if(!is_landscape && nav.is_landscape)
				pos = (nav.pos * 2) - 1;
			else
				pos = nav.pos;

			mPager.setCurrentItem(pos);
		}catch(EmptyStackException e){
			super.onBackPressed();
		}
	}

	/**
	 * Shows the success dialog for one second; wrapped in runOnUiThread so background threads can
	 * call it.
	 */
	private void showSucessAndHide() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(DIALOG_SUCESSO);
				Handler h = new Handler();
				h.postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_SUCESSO);
					}
				}, 1000);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_SHARE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.titulo_share_dialog);
			builder.setItems(R.array.share_options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0)
						publishTwitter();
					else
						publishFacebook();
				}
			});
			builder.setNegativeButton(R.string.cancelar, null);
			dialog = builder.create();
			break;
		case DIALOG_ENVIANDO:
			ProgressDialog pdialog = new ProgressDialog(this);
			pdialog.setMessage(getString(R.string.dialog_enviando));
			dialog = pdialog;
			break;
		case DIALOG_SUCESSO:
			dialog = new Dialog(this);
			dialog.setTitle(R.string.dialog_sucesso);
			break;
		case DIALOG_ERRO_SD:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.titulo_erro_sd);
			b.setMessage(R.string.erro_sd);
			b.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dialog = b.create();
			break;
		}
		return dialog;
	}

	@Override
	public void onLowMemory() {
		Log.i("MAGVIEW", "sem memoria");
		super.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Read back in onCreate to reopen the same page after recreation.
		outState.putSerializable("currentPage", mPager.currentPage.id);
	}

	@Override
	protected void onDestroy() {
		// Releases the shared player so the next playAudio starts from a fresh one.
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Closes the page timer, the open insert and the edition reading, so onResume must start
		// them again before the next pause.
		if(ultima_pagina!= null){
			long tempoDaLeitura = System.currentTimeMillis() - tempoInicioLeituraPagina;
			if(tempoDaLeitura > Estatisticas.TEMPO_MINIMO_LEITURA_PAGINA)
				Estatisticas.marcaPaginaLida(ultima_pagina.pagina_id, tempoDaLeitura);
		}
		if(ultimo_encarte != null){
			Estatisticas.fimLeituraEncarte(edicao, ultimo_encarte);
		}
		Estatisticas.finalizaLeituraEdicao();

		if(mediaPlayer != null)
			mediaPlayer.stop();

		// Resets audio state; the player is only stopped here and is released later by playAudio
		// or onDestroy.
		audio_visible = false;
		currentSong = null;
		visible = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		// Restarts the page timer for the current page; Estatisticas gets this activity as context
		// only if it has none yet.
		ultima_pagina = mPager.currentPage;
		tempoInicioLeituraPagina = System.currentTimeMillis();
		if(Estatisticas.context == null)
			Estatisticas.context = this;
		Estatisticas.inicioLeituraEdicao(edicao.id);
		visible = true;
		super.onResume();
	}

	////////////////////////////////////////////////////////////////////////
	// Pager Stuff
	////////////////////////////////////////////////////////////////////////

	private static class MyAdapter extends FragmentStatePagerAdapter {
		/**
		 * Builds one ImageFragment per pager position from paginasManager's page list.
		 */
		Edicao e;

		public MyAdapter(final FragmentManager fm, Edicao e) {
			super(fm);
			this.e = e;
		}

		@Override
		public int getCount() {
			return paginasManager.getNumPages();
		}

		@Override
		public Fragment getItem(int pos) {
			return ImageFragment.newInstance(e, paginasManager.getPagina(pos));
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes notifyDataSetChanged recreate every fragment, which is how a
			// finished download replaces a page's spinner with its content.
			return POSITION_NONE;
		}
	}

	////////////////////////////////////////////////////////////////////////
	// Image Stuff
	////////////////////////////////////////////////////////////////////////
	private static class ImageFragment extends Fragment{
		/**
		 * One pager page; page and edition travel in the arguments so FragmentStatePagerAdapter
		 * can recreate it, and onCreateView builds an image or insert layout from them.
		 */
		public TouchImageView touchImageView;
		public RelativeLayout layout;
		Pagina pagina;
		Edicao e;
		PageDownloadListener pageListener;

		static ImageFragment newInstance(Edicao e, Pagina p) {
			ImageFragment f = new ImageFragment();

			Bundle args = new Bundle();
			args.putSerializable("pagina", p);
			args.putSerializable("edicao", e);
			f.setArguments(args);

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			pagina = getArguments() != null ? (Pagina)getArguments().getSerializable("pagina") : null;
			e = getArguments() != null ? (Edicao)getArguments().getSerializable("edicao") : null;

			// Only the download of this fragment's own page counts; the refresh is posted through
			// header so it runs on the main thread.
			pageListener = new PageDownloadListener(){
				@Override
				public void onPageDownloaded(final Pagina _pagina) {
					if(_pagina.id == pagina.id){
						header.post(new Runnable() {
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						});
					}
				}
			};
		}

		/**
		 * Records the click in Estatisticas, then acts by tipo: navigation, link, video, image
		 * gallery or audio.
		 */
		InteratividadeListener interatividadeListener = new InteratividadeListener(){
			@Override
			public void onClick(Interatividade inter) {
				Estatisticas.marcaInteratividadeClicada(inter.id);

				if(inter.tipo.equals("navegacao")){
					// irpara is a one-based page number; e.g. "6" gives position 5, and in
					// landscape (5+1)/2 = 3; the current page is pushed first so onBackPressed can
					// return.
					int position = Integer.parseInt(inter.irpara) - 1;

					if(is_landscape)
						position = (position + 1) / 2;

					Nav destino = new Nav(mPager.currentPage.id, is_landscape);
					pilha_navegacao.push(destino);
					mPager.setCurrentItem(position);

				}else if(inter.tipo.equals("link")){
					if(!inter.irpara.contains("http://") && !inter.irpara.contains("https://"))
						inter.irpara = "http://" + inter.irpara;

					Uri uri = Uri.parse(inter.irpara);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

				}else if(inter.tipo.equals("video")){
					InteratividadeVideo ix_video = (InteratividadeVideo)inter;

					// Fullscreen videos open in an external player; inline ones appear and
					// initialise after a one-second delay on the first tap, and later taps toggle
					// their controls.
					if(ix_video.fullscreen){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(ix_video.file_video(getActivity())), "video/*");
						startActivity(intent);
					}else{
						final VideoPlayer vp = (VideoPlayer)layout.findViewById(inter.id);
						if(vp.getVisibility() == View.GONE){
							vp.setVisibility(View.VISIBLE);
							vp.postDelayed(new Runnable() {
								@Override
								public void run() {
									vp.init();
								}
							}, 1000);
						}else
							vp.showHideControls();
					}
				}
				else if(inter.tipo.equals("image")){
					Intent intent = new Intent(getActivity(), ImagesActivity.class);
					// The box of every interaction on the page is set to null before this one is
					// put into the Intent extra.
					for(Interatividade _inter : inter.pagina.interatividades)
						_inter.box = null;
					intent.putExtra("interatividade", inter);
					startActivity(intent);
				}
				else if(inter.tipo.equals("audio")){
					InteratividadeAudio ix_audio = (InteratividadeAudio)inter;

					playAudio(ix_audio, getActivity());
				}
			}

		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// A tap on the page image toggles the overlay.
			View.OnClickListener clickListener = new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					thumbsVisible = !thumbsVisible;
					updateThumbVisibility();
				}
			};

			layout = new RelativeLayout(container.getContext());
			// Registered before any branch returns, so pauseVideoPlayers and playAutoIx can find
			// this page's views by id.
			layouts.put(pagina.id, layout);

			// Until the page file exists, the fragment shows only a centred spinner and waits for
			// pageListener to trigger a rebuild.
			if(!pagina.jaBaixada(getActivity())){
				synchronized(DownloadService.pageListeners){
					DownloadService.pageListeners.add(pageListener);
				}

				ProgressBar pb = new ProgressBar(getActivity());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				pb.setLayoutParams(lp);
				layout.addView(pb);

				return layout;
			}

			// Insert pages fill the page with a WebView running JavaScript with file access, a
			// fixed user agent, and MyWebClient handling the custom URLs; a remote url is loaded
			// directly, otherwise the local index.html under anuncios.
			if(pagina.is_encarte){
				Encarte encarte = (Encarte)pagina;
				final WebView webview = new WebView(container.getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				webview.setLayoutParams(lp);

				// Configuracoes
				webview.getSettings().setJavaScriptEnabled(true); 
				webview.getSettings().setAllowFileAccess(true);
				webview.getSettings().setLoadWithOverviewMode(true);
				webview.getSettings().setUseWideViewPort(true);

				webview.getSettings().setSupportZoom(false);
				webview.setWebChromeClient(new WebChromeClient());
				webview.getSettings().setUserAgentString("Admag");
				webview.setWebViewClient(new MyWebClient());

				webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				if(encarte.url != null)
					webview.loadUrl(encarte.url);
				else{

					String path = edicao.pathDirectory(container.getContext()) + "/anuncios/" + encarte.nome + "/index.html";

					// Above API level 10 the local file loads directly; older versions read it,
					// strip src from video tags, and load the text with the file as base URL so
					// relative resources still resolve.
					if(android.os.Build.VERSION.SDK_INT > 10)
						webview.loadUrl("file:///" + path);
					else{
						try {
							FileInputStream content = new FileInputStream(path);
							StringBuilder builder = new StringBuilder();
							BufferedReader reader = new BufferedReader(new InputStreamReader(content));

							String line;
							while ((line = reader.readLine()) != null) {
								builder.append(line);
							}
							reader.close();

							String data = builder.toString();

							// remove o atributo src das tags <video>
							int video_start = 0;
							// Each "<video" is searched from one past the previous match, its text
							// up to the next "<" loses src="...", and the result is spliced back,
							// e.g. <video src="a.mp4" controls> becomes <video  controls>.
							while(video_start != - 1){
								video_start = data.indexOf("<video", video_start + 1);
								int video_fim = data.indexOf("<", video_start + 1);
								if(video_start != -1){
									String tag_video = data.substring(video_start, video_fim);
									tag_video = tag_video.replaceAll("src=\"(.*)\"", "");
									data = data.substring(0, video_start) + tag_video + data.substring(video_fim);
							}
						}

							webview.loadDataWithBaseURL(("file:///" + path), data, "text/html", "UTF-8", null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Only local inserts set this callback; when its own page is shown, the page's
					// JavaScript velverel.onShow() is called.
					encarteSelectedInterface = new EncarteSelected(){
						@Override
						public void onPageShowed(int pagina_id) {
							if(pagina_id == pagina.id)
								webview.loadUrl("javascript:velverel.onShow()");
						}
					};
				}

				layout.addView(webview);

				return layout;
			}

			touchImageView = new TouchImageView(container.getContext());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			touchImageView.setLayoutParams(lp);

			touchImageView.setOnClickListener(clickListener);

			// A page image that cannot be set shows the SD error dialog and leaves the layout
			// without an image.
			try{
				touchImageView.setPagina(e, pagina, displayWidth, displayHeight, is_landscape);
			}catch(Exception e){
				getActivity().showDialog(DIALOG_ERRO_SD);
				return layout;
			}

			// Since && binds tighter than ||, the image becomes active when it is the restored
			// page or the current page; clearing last_page makes the restore match only once.
			if(last_page != -1 && last_page == pagina.getIndice() || pagina.id == mPager.currentPage.id){
				touchImageView.setAtivo();
				if(lastImageViewAlta != null)
					lastImageViewAlta.setInativo();
				lastImageViewAlta = touchImageView;
				last_page = -1;
			}

			touchImageView.setInteratividadeListener(interatividadeListener);

			touchImageView.setId(pagina.id);
			layout.addView(touchImageView);

			// Overlays are placed relative to the image's reference rectangle and scale, both read
			// after setPagina.
			int ref_left = (int)touchImageView.retangulo_referencia.left;
			int ref_top  = (int)touchImageView.retangulo_referencia.top;
			float scale  = touchImageView.getScale();

			// Parallel lists: content_ixs at index i is the interaction shown by ixs_views at
			// index i, which onMoved relies on.
			final ArrayList<Interatividade> content_ixs = new ArrayList<Interatividade>();
			final ArrayList<View>  ixs_views = new ArrayList<View>();

			for(final Interatividade inter : pagina.interatividades)
				if(inter.tipo.equals("video")){
					InteratividadeVideo ix_video = (InteratividadeVideo)inter;

					// Only inline videos from a local file get an embedded player, hidden until
					// tapped or autoplayed.
					if(ix_video.fullscreen || ix_video.origem != InteratividadeVideo.ARQUIVO)
						continue;

					VideoPlayer videoplayer = new VideoPlayer(container.getContext());
					videoplayer.setLayoutParams(getLayoutParamsInter(ref_left, ref_top, scale, inter));
					videoplayer.setIx(ix_video);
					videoplayer.setVideoFile(ix_video.file_video(getActivity()));

				   	content_ixs.add(ix_video);
					ixs_views.add(videoplayer);

					videoplayer.setId(inter.id);
					videoplayer.setVisibility(View.GONE);

					layout.addView(videoplayer);
				}else if(inter.tipo.equals("box_texto")){
					InteratividadeBoxTexto ix_texto = (InteratividadeBoxTexto)inter;

					TextView textview = new TextView(getActivity());
					textview.setLayoutParams(getLayoutParamsInter(ref_left, ref_top, scale, inter));
					textview.setText(Html.fromHtml(ix_texto.html));
					textview.setBackgroundColor(ix_texto.cor_fundo);
					textview.setTypeface(ix_texto.fonte);
					// Font size follows the page scale, e.g. size 20 at scale 0.5 gives 10.
					textview.setTextSize(ix_texto.font_size * scale);

					content_ixs.add(ix_texto);
					ixs_views.add(textview);

					textview.setId(inter.id);

					layout.addView(textview);
				}else if(inter.tipo.equals("html")){
					InteratividadeHTML ix_html = (InteratividadeHTML)inter;

					WebView webview = new WebView(getActivity());
					webview.setLayoutParams(getLayoutParamsInter(ref_left, ref_top, scale, inter));
					// Initial scale is a percentage, e.g. page scale 0.5 gives 50.
					webview.setInitialScale((int)(100*scale));
					webview.getSettings().setJavaScriptEnabled(true); 
					webview.getSettings().setAllowFileAccess(true);
					webview.getSettings().setLoadWithOverviewMode(true);
					webview.getSettings().setUseWideViewPort(true);

					webview.getSettings().setSupportZoom(false);
					webview.setWebChromeClient(new WebChromeClient());
					webview.loadUrl("file:///" + ix_html.path);

					content_ixs.add(ix_html);
					ixs_views.add(webview);

					webview.setId(inter.id);

					layout.addView(webview);
				}

			// reposiciona as interatividades quando a imagem e movida ou ampliada
			touchImageView.moveOrZoomListener = new MoveOrZoomListener(){
				@Override
				public void onMoved() {
					// Reads scale and reference again on every move or zoom, resizes text and web
					// content by type, and places every overlay anew; a failed layout update is
					// ignored.
					float scale = touchImageView.getScale();
					int ref_left = (int)touchImageView.retangulo_referencia.left;
					int ref_top  = (int)touchImageView.retangulo_referencia.top;

					int i = 0;
					for(View v : ixs_views){
						if(content_ixs.get(i).tipo.equals("box_texto"))
							((TextView)v).setTextSize(((InteratividadeBoxTexto)content_ixs.get(i)).font_size * scale);
						else if(content_ixs.get(i).tipo.equals("html"))
							((WebView)v).setInitialScale((int)(100*scale));
						try{
							v.setLayoutParams(getLayoutParamsInter(ref_left, ref_top, scale, content_ixs.get(i)));
						}catch(Exception e){}
						i++;
					}
				}	
			};


			// The first page autoplays from here because onPageSelected is not called for the page
			// shown at start.
			if(pagina.id == paginasManager.getPagina(0).id && !ja_mostrei_primeiro_video){
				playAutoIx(pagina, getActivity());
				ja_mostrei_primeiro_video = true;
			}

			return layout;
		}

		/**
		 * Maps an interaction box from page coordinates to the screen: size rounded up, margins
		 * truncated and offset by the reference. E.g. box left 100, top 40, 201 by 50, scale 0.5,
		 * reference (20,30) gives 101 by 25 at margins 70, 50.
		 */
		private RelativeLayout.LayoutParams getLayoutParamsInter(int ref_left, int ref_top, float scale, final Interatividade inter) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)Math.ceil(inter.box.width() * scale), (int)Math.ceil(inter.box.height() * scale));
			lp.setMargins((int)(inter.box.left * scale) + ref_left, (int)(inter.box.top * scale) + ref_top, 0, 0);
			return lp;
		}

		@Override
		public void onDestroy(){
			// Undoes the registrations made in onCreateView and frees the image's bitmaps.
			layouts.remove(pagina.id);

			synchronized(DownloadService.pageListeners){
				DownloadService.pageListeners.remove(pageListener);
			}
			if(touchImageView != null)
				touchImageView.clearBitmaps();
			super.onDestroy();
		}

		@Override
		public void onPause(){
			super.onPause();

			// Only image pages have tiles; inserts have no TouchImageView.
			if(!pagina.is_encarte && touchImageView != null)
				touchImageView.clearTileBitmaps();
		}

		/**
		 * Intercepts the custom URLs that insert pages use to talk to the app and answers through
		 * javascript: URLs; any other URL falls through to the default handling.
		 */
		class MyWebClient extends WebViewClient  {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url.equals("velverel:checkdeviceid")){
					view.loadUrl("javascript:velverel.setDeviceID('" + Utils.getUniqueInstallationID(getActivity()) + "')");
					return true;
				}else if(url.equals("facebook:checkloginstatus")){
					view.loadUrl("javascript:facebook.isLogged(" + (fb.isAuthorized() ? "true" : "false") + ")");
					return true;
				}else if(url.equals("facebook:login")){
					// The page's onLogin callback runs only if authorization was granted when the
					// dialog closed.
					fb.showAuthorization("publish_stream").setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							if(fb.isAuthorized())
								view.loadUrl("javascript:facebook.onLogin()");
						}
					});
					return true;
				}else if(url.equals("facebook:logout")){
					// Only tells the page about the logout; the Facebook session is not changed
					// here.
					view.loadUrl("javascript:facebook.onLogout()");
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		} 

	}

	/**
	 * Shows thumbnails and header with the overlay, and the audio popup, arrow and audio button
	 * only when audio_visible is also set; hiding leaves audio_button as it was. The static views
	 * are assigned in onCreate, which must run before any call.
	 */
	private static void updateThumbVisibility(){
		if(thumbsVisible){
			thumbLayout.setVisibility(View.VISIBLE);
			header.setVisibility(View.VISIBLE);
			if(audio_visible){
				popup_audio.setVisibility(View.VISIBLE);
				seta_popup_audio.setVisibility(View.VISIBLE);
				audio_button.setVisibility(View.VISIBLE);
			}else{
				popup_audio.setVisibility(View.GONE);
				seta_popup_audio.setVisibility(View.GONE);
				audio_button.setVisibility(View.GONE);
			}
		}else{
			thumbLayout.setVisibility(View.GONE);
			header.setVisibility(View.GONE);
			popup_audio.setVisibility(View.GONE);
			seta_popup_audio.setVisibility(View.GONE);
		}
	}

	class StructViewPage{
		public int page;
		public TouchImageView img;
	}

	/**
	 * Receives the id of each selected page from onPageSelected.
	 */
	interface EncarteSelected{
		public void onPageShowed(int pagina_id);
	}

}
