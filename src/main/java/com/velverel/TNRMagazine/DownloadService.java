/*
 * Background service that downloads editions queued by start intents. Each intent adds an edition
 * to a shared queue and starts a single worker thread if none is running. The worker takes
 * editions in order and downloads each page by page or in hashed zip parts, marking pages ready as
 * their files appear. At the end it stores the edition's ready mark and notifies its listener.
 * Listeners live in static collections that the worker reads, and the worker stops the service
 * when the queue empties.
 */
package com.velverel.TNRMagazine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the editions it is started with, one at a time and in the order asked, on its own
 * thread. A per-page edition fetches each page's files from the bucket; any other fetches its
 * parts, checks each against its hash and unpacks it into the edition's folder.
 */
public class DownloadService extends Service {

	/**
	 * Listener for each edition id; removed once that edition's download ends.
	 */
	public static HashMap<Integer, DownloadListener> listeners = new HashMap<Integer, DownloadListener>();
	public static ArrayList<PageDownloadListener> pageListeners = new ArrayList<PageDownloadListener>();
	/**
	 * Id of the edition under way, -1 when idle.
	 */
	public static int edicaoDownloadAtual = -1;

	/**
	 * Written from outside and read by the worker once per page; cleared when used.
	 */
	private static Pagina paginaPrioritaria;
	private static final LinkedList<Edicao> fila = new LinkedList<Edicao>();
	private static Thread worker;

	/**
	 * The page is fetched next, if its edition is the one under way.
	 */
	public static void setPaginaPrioritaria(Pagina p) {
		paginaPrioritaria = p;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without extras, adds nothing.
		if (intent != null && intent.getExtras() != null) {
			synchronized (fila) {
				fila.add((Edicao) intent.getExtras().getSerializable("edicao"));
				// Checked under the queue lock, so at most one worker runs; baixarFila clears it
				// under the same lock before leaving.
				if (worker == null) {
					worker = new Thread(new Runnable() {
						public void run() {
							baixarFila();
						}
					});
					worker.start();
				}
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted without a new
		// start.
		return START_NOT_STICKY;
	}

	private void baixarFila() {
		while (true) {
			Edicao e;
			synchronized (fila) {
				if (fila.isEmpty()) {
					worker = null;
					edicaoDownloadAtual = -1;
					// This runs under the lock, so an edition added later finds worker null and
					// starts a new thread.
					stopSelf();
					return;
				}
				e = fila.removeFirst();
			}
			edicaoDownloadAtual = e.id;
			DownloadListener listener = listeners.get(e.id);
			boolean ok;
			try {
				ok = baixar(e, listener);
			} catch (Exception ex) {
				Log.e("MAGVIEW", "falha no download da edicao " + e.id, ex);
				ok = false;
			}
			// Any exception counts as a failed download; the ready mark is written either way
			// before the listener hears.
			e.setEdicaoPronta(this, ok);
			listeners.remove(e.id);
			if (listener != null)
				listener.onFinishedDownload(e.id, ok);
		}
	}

	private boolean baixar(Edicao e, DownloadListener listener) throws Exception {
		if (listener != null)
			listener.onDownloadStarted(e.id);
		// Uses the page list already built for this edition, or builds one with getInstance(e,
		// false).
		PaginasManager pm = PaginasManager.getInstance(e);
		if (pm == null)
			pm = PaginasManager.getInstance(e, false);
		// File layout and parts come from the edition the first page points to, or from the queued
		// one when there are no pages.
		Edicao ed = pm.paginas.isEmpty() ? e : pm.paginas.get(0).edicao;
		// Progress starts at 1, grows by one per page or part, and the end reports two more; e.g.
		// 10 pages report 1 through 11, then 13.
		int progresso = 1;
		progresso(listener, progresso, e.id);
		boolean primeira = false;

		if (ed.downloadPorPagina(this)) {
			List<Pagina> faltam = new ArrayList<Pagina>();
			// Inserts are skipped here, since Admag fetches their files from the ad server.
			for (Pagina p : pm.paginas)
				if (!p.is_encarte)
					faltam.add(p);
			while (!faltam.isEmpty()) {
				Pagina p = faltam.get(0);
				Pagina prioritaria = paginaPrioritaria;
				// A priority page of this edition jumps the queue; one from another edition stays
				// set for later.
				if (prioritaria != null && prioritaria.edicao.id == e.id) {
					paginaPrioritaria = null;
					for (Pagina f : faltam)
						if (f.id == prioritaria.id)
							p = f;
				}
				faltam.remove(p);
				// Pages already marked ready are only counted.
				if (!p.jaBaixada(this)) {
					// Only missing files are fetched, so a download that was cut off picks up
					// where it stopped.
					for (File f : arquivosDaPagina(this, p))
						if (!f.exists())
							baixarArquivo(ed, f);
					// HTML items are unpacked before the page is marked ready, so listeners see a
					// complete page.
					abrirHtml(this, p);
					paginaPronta(p);
				}
				primeira = passo(listener, ++progresso, e.id, pm, primeira);
			}
		} else {
			for (int i = 0; i < ed.partes.size(); i++) {
				File parte = new File(ed.pathDirectory(this), ed.partes.get(i));
				baixarArquivo(ed, parte);
				// hashes is read at the same index as partes, so it needs an entry for every part.
				boolean hash_ok = md5(parte).equalsIgnoreCase(ed.hashes.get(i));
				if (hash_ok)
					descompactar(parte, new File(ed.pathDirectory(this)));
				// The part is deleted whether or not it matched; a mismatch ends the download as
				// failed.
				parte.delete();
				if (!hash_ok)
					return false;
				// After each part, every page whose files are now all present is marked ready, so
				// pages open before the whole edition arrives.
				for (Pagina p : pm.paginas) {
					if (p.is_encarte || p.jaBaixada(this))
						continue;
					boolean completa = true;
					for (File f : arquivosDaPagina(this, p))
						completa = completa && f.exists();
					if (completa) {
						abrirHtml(this, p);
						paginaPronta(p);
					}
				}
				primeira = passo(listener, ++progresso, e.id, pm, primeira);
			}
			// The edition counts as done only if every page in the list is ready.
			for (Pagina p : pm.paginas)
				if (!p.jaBaixada(this))
					return false;
		}
		progresso(listener, progresso + 2, e.id);
		return true;
	}

	/**
	 * After each page or part: the progress, and the first page's news once it can be shown.
	 */
	private boolean passo(DownloadListener listener, int progresso, int id, PaginasManager pm, boolean primeira) {
		progresso(listener, progresso, id);
		// The first-page notice goes out once; primeira stays true after it.
		if (primeira || !pm.paginas.get(0).jaBaixada(this))
			return primeira;
		if (listener != null)
			listener.onDownloadedFirstPage(id);
		return true;
	}

	private static void progresso(DownloadListener listener, int progresso, int id) {
		if (listener != null)
			listener.onDownloadProgress(progresso, id);
	}

	private void paginaPronta(Pagina p) {
		p.setPaginaPronta(this, true);
		// Listeners are copied under the lock and called outside it, so a listener can add or
		// remove itself during the call.
		ArrayList<PageDownloadListener> copia;
		synchronized (pageListeners) {
			copia = new ArrayList<PageDownloadListener>(pageListeners);
		}
		for (PageDownloadListener l : copia)
			l.onPageDownloaded(p);
	}

	/**
	 * Every file a page is read from: its tiles, its 25% tile, its thumbnail and its interactive
	 * items' files, where Pagina, TouchImageView and the items look for them.
	 */
	static List<File> arquivosDaPagina(Context ctx, Pagina p) {
		Edicao e = p.edicao;
		String dir = e.pathDirectory(ctx) + "/";
		// Per-page editions keep a page's files in a subfolder named by its prefix; e.g. edition
		// 7, prefix p3 gives 7/p3/7_p3_25_1_1.jpg, otherwise 7/7_p3_25_1_1.jpg.
		String prefixo = e.downloadPorPagina(ctx) ? p.prefixo_arquivo + "/" : "";
		List<File> arquivos = new ArrayList<File>();
		for (String tile : p.getPathTiles())
			arquivos.add(new File(dir + tile));
		arquivos.add(new File(dir + prefixo + Integer.toString(e.id) + "_" + p.prefixo_arquivo + "_25_1_1.jpg"));
		arquivos.add(new File(e.pathThumb(ctx, p.prefixo_arquivo)));
		for (Interatividade inter : p.interatividades) {
			if (inter instanceof InteratividadeAudio)
				arquivos.add(((InteratividadeAudio) inter).file_audio(ctx));
			else if (inter instanceof InteratividadeVideo && ((InteratividadeVideo) inter).origem == InteratividadeVideo.ARQUIVO) {
				File video = ((InteratividadeVideo) inter).file_video(ctx);
				arquivos.add(video);
				arquivos.add(new File(video.getParentFile(), ((InteratividadeVideo) inter).path_preview));
			} else if (inter instanceof InteratividadeImagem) {
				for (String arquivo : ((InteratividadeImagem) inter).arquivos)
					arquivos.add(new File(((InteratividadeImagem) inter).dir_images(ctx) + "/" + arquivo));
			} else if (inter instanceof InteratividadeHTML)
				arquivos.add(((InteratividadeHTML) inter).file_zip(ctx));
		}
		return arquivos;
	}

	/**
	 * The bucket keeps an edition's files as its folder holds them, under the edition's key.
	 */
	private void baixarArquivo(Edicao e, File destino) throws IOException {
		// The path inside the edition folder, without the leading slash; e.g. .../7/p3/a.jpg gives
		// p3/a.jpg and the key 12/34/7/p3/a.jpg.
		String relativo = destino.getAbsolutePath().substring(e.pathDirectory(this).length() + 1);
		Utils.baixarDoBucket(Integer.toString(Constants.EDITORA_ID) + "/" + Integer.toString(Constants.TITULO_ID) + "/" + Integer.toString(e.id) + "/" + relativo, destino);
	}

	private static void abrirHtml(Context ctx, Pagina p) throws IOException {
		for (Interatividade inter : p.interatividades)
			if (inter instanceof InteratividadeHTML) {
				InteratividadeHTML html = (InteratividadeHTML) inter;
				// An HTML item whose path exists is taken as already unpacked.
				if (!new File(html.path).exists())
					descompactar(html.file_zip(ctx), new File(html.base_path(ctx)));
			}
	}

	static void descompactar(File zip, File destino) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			File f = new File(destino, entry.getName());
			if (entry.isDirectory()) {
				f.mkdirs();
				continue;
			}
			// Parent folders are made for entries whose folder entry came later or is absent.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			Utils.copiar(in, out);
			out.close();
		}
		in.close();
	}

	private static String md5(File f) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(f);
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			md.update(buf, 0, n);
		in.close();
		// Zero-padded to 32 lowercase hex digits so it lines up with the stored hash, and
		// equalsIgnoreCase ignores the stored hash's case.
		return String.format("%032x", new BigInteger(1, md.digest()));
	}
}
