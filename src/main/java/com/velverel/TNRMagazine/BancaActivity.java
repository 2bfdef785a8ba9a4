/*
 * The newsstand screen: on start it hands the application context to the shared managers and shows
 * the editions in a grid and in a header pager with page dots. It also offers refresh, subscriber
 * login and logout. Background work runs in AsyncTasks: AtualizarTask reloads the edition list and
 * LoginTask logs in or out, and both redraw the adapters when done. A BillingService is built here
 * and handed to EdicoesAdapter through static fields, and a confirmed purchase starts a task that
 * fetches that edition's info. On first start the reader is asked once about new-edition
 * notifications.
 */
package com.velverel.TNRMagazine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.velverel.TNRMagazine.Billing.BillingService;

/**
 * The newsstand: a header pager of the newest editions over the grid of all of them.
 */
public class BancaActivity extends FragmentActivity {

	/**
	 * Id that onCreateDialog turns into the non-cancelable loading dialog.
	 */
	static final int DIALOG_LOADING = 6;

	RelativeLayout mainLayout;
	GridView grid;
	ViewPager pager;
	HeaderPageControl pageControl;
	EdicoesAdapter adapter;
	EdicoesHeaderAdapter headerAdapter;
	View assinantes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.banca);

		// The managers take the application context, which outlives this activity, and are set
		// before the adapters below are built.
		PublicacaoManager.setContext(getApplicationContext());
		PaginasManager.setContext(getApplicationContext());
		LoginManager.init(this);
		// Only the first activity to start sets the statistics context; later ones keep it.
		if (Estatisticas.context == null)
			Estatisticas.context = getApplicationContext();

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);
		// The stored "diff" value rides on the layout's tag, 0 when none is kept; both adapters
		// receive this layout below.
		mainLayout.setTag(getSharedPreferences("misc", MODE_PRIVATE).getInt("diff", 0));
		grid = (GridView) findViewById(R.id.grid);
		pager = (ViewPager) findViewById(R.id.pager);
		pageControl = (HeaderPageControl) findViewById(R.id.header_page_control);

		adapter = new EdicoesAdapter(this);
		adapter.setMainLayout(mainLayout);
		adapter.setGridview(grid);
		grid.setAdapter(adapter);

		headerAdapter = new EdicoesHeaderAdapter(getSupportFragmentManager());
		headerAdapter.setMainLayout(mainLayout);
		pager.setAdapter(headerAdapter);
		// The dot count follows the header adapter's pages; redesenhar sets it again after a
		// reload.
		pageControl.setSize(headerAdapter.getCount());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				pageControl.setSelected(position);
			}
		});

		findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AtualizarTask().execute();
			}
		});

		assinantes = findViewById(R.id.assinantes);
		// getInstance(true) here and below reads the kept edition list; the subscriber button
		// shows only when the title has external subscribers.
		assinantes.setVisibility(PublicacaoManager.getInstance(true).contem_assinantes_externos ? View.VISIBLE : View.GONE);
		assinantes.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginOuLogout();
			}
		});

		final BillingService billing = new BillingService(this, new BillingService.CompraListener() {
			public void onCompraConfirmada(Edicao edicao) {
				new GetEdicaoInfoBancaTask().execute(new GetInfoEdicaoBancaParams(edicao, BancaActivity.this, adapter));
			}
		});
		// EdicoesAdapter reaches billing through static fields, so the activity built last sets
		// them.
		EdicoesAdapter.mBillingService = billing;
		// requestPurchase checks tem_market before any sale.
		EdicoesAdapter.tem_market = billing.checkBillingSupported();

		perguntarNotificacoes();
	}

	/**
	 * Asked once: the answer is kept, and a yes arms the new-edition alarm.
	 */
	private void perguntarNotificacoes() {
		final SharedPreferences settings = getSharedPreferences(PoolingUtils.PREFS_NAME, 0);
		// Any stored answer, yes or no, skips the question.
		if (settings.contains("notificacoes_permitidas"))
			return;
		// The dialog cannot be cancelled, so it ends only with an answer that gets stored.
		new AlertDialog.Builder(this)
			.setTitle(R.string.notificacoes_titulo_permitir)
			.setMessage(R.string.notificacoes_descricao_permitir)
			.setCancelable(false)
			.setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					settings.edit().putBoolean("notificacoes_permitidas", true).commit();
					PoolingUtils.init(getApplicationContext());
					// The alarm is armed only when the "ja_instalado" flag is not set.
					if (!settings.getBoolean("ja_instalado", false))
						PoolingUtils.instalarAlarme();
				}
			})
			.setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					settings.edit().putBoolean("notificacoes_permitidas", false).commit();
				}
			}).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_banca, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The login item follows the same external-subscribers flag as the button.
		menu.findItem(R.id.login_assinantes).setVisible(PublicacaoManager.getInstance(true).contem_assinantes_externos);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.atualizar) {
			new AtualizarTask().execute();
			return true;
		} else if (item.getItemId() == R.id.login_assinantes) {
			loginOuLogout();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_LOADING is built here; other ids go to the default.
		if (id == DIALOG_LOADING) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.loading_message));
			dialog.setCancelable(false);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Runs on the UI thread after a reload and refreshes both adapters, the dot count and the
	 * subscriber button, since the edition list may have changed.
	 */
	private void redesenhar() {
		adapter.notifyDataSetChanged();
		headerAdapter.notifyDataSetChanged();
		pageControl.setSize(headerAdapter.getCount());
		assinantes.setVisibility(PublicacaoManager.getInstance(true).contem_assinantes_externos ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reloads the title's editions from the server; on failure the cached copy stays shown.
	 */
	class AtualizarTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set on the worker thread and read in onPostExecute, which runs after doInBackground.
		 */
		AmazonClientException erro;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Dropping the instance makes getInstance(false) fetch from the server.
				PublicacaoManager.clearInstance();
				PublicacaoManager.getInstance(false);
			} catch (AmazonClientException e) {
				erro = e;
				// After a failed fetch, the list is loaded again from the kept copy so the screen
				// still has editions.
				PublicacaoManager.getInstance(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			redesenhar();
			// Which error dialog shows depends on Utils.exceptionIsDateProblema for this
			// exception.
			if (erro != null)
				Utils.internetErrorDialog(Utils.exceptionIsDateProblema(erro), BancaActivity.this).show();
		}
	}

	private void loginOuLogout() {
		final LoginManager login = LoginManager.getInstance();
		// Logged out: asks for user and password. Logged in: offers logout, naming the user.
		if (!login.logado()) {
			final View view = getLayoutInflater().inflate(R.layout.login, null);
			new AlertDialog.Builder(this)
				.setTitle(R.string.login_assinantes)
				.setView(view)
				.setPositiveButton(R.string.logar, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String usuario = ((EditText) view.findViewById(R.id.input_login)).getText().toString();
						String senha = ((EditText) view.findViewById(R.id.input_senha)).getText().toString();
						// The login runs off the UI thread; the dialog closes right after the tap.
						new LoginTask(usuario, senha).execute();
					}
				})
				.setNegativeButton(R.string.cancelar, null).show();
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.logout)
				.setMessage(getString(R.string.assinante) + " " + login.getUsuario())
				.setPositiveButton(R.string.logout2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A null user and password make LoginTask log out.
						new LoginTask(null, null).execute();
					}
				})
				.setNegativeButton(R.string.cancelar, null).show();
		}
	}

	/**
	 * Logs in with usuario and senha, or logs out when usuario is null, behind a progress dialog.
	 */
	class LoginTask extends AsyncTask<Void, Void, Boolean> {
		String usuario, senha;
		ProgressDialog progresso;

		LoginTask(String usuario, String senha) {
			this.usuario = usuario;
			this.senha = senha;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate, and its text depends on whether this is a login or a
			// logout.
			progresso = ProgressDialog.show(BancaActivity.this, null, getString(usuario != null ? R.string.efetuando_login : R.string.efetuando_logout), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			if (usuario == null) {
				// Logout always reports success.
				LoginManager.getInstance().logout();
				return true;
			}
			return LoginManager.getInstance().login(usuario, senha);
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// The grid redraws after both login and logout; only a login gets a result message
			// below.
			progresso.dismiss();
			adapter.notifyDataSetChanged();
			if (usuario == null)
				return;
			if (ok)
				Toast.makeText(BancaActivity.this, R.string.login_sucesso, Toast.LENGTH_SHORT).show();
			else
				new AlertDialog.Builder(BancaActivity.this)
					.setMessage(R.string.erro_login)
					.setPositiveButton(R.string.tentar_novamente, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Retrying opens the login dialog again with empty fields.
							loginOuLogout();
						}
					})
					.setNegativeButton(R.string.cancelar, null).show();
		}
	}
}
