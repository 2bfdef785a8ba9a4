/*
 * Drives the app from the splash screen to the newsstand and checks the edition grid. splash
 * builds SplashActivity and waits until it either starts the next activity or shows an alert.
 * banca builds the newsstand, and botao and titulo reach into a grid row's views. The failure
 * tests remove server files through Sandbox.trocar, or write a clock offset to the relogio state
 * file, and then follow the dialog's button to the next screen.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start through the splash to the newsstand, its failure paths, and the newsstand's grid.
 */
@RunWith(RobolectricTestRunner.class)
public class BancaTest {
	/**
	 * The title's JSON in the test data; tests replace or remove it to simulate what the server
	 * returns.
	 */
	static final File TITULO = new File(Sandbox.DATA, "Titulo.json");
	Application app;

	@Before
	public void setUp() {
		app = Sandbox.app();
		// Turns notifications off in the polling preferences before every test.
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().putBoolean("notificacoes_permitidas", false).commit();
	}

	Intent splash() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent[] next = new Intent[1];
		// The array cell lets the lambda hand back the started intent. Either outcome ends the
		// wait, so a null result means a dialog came up instead.
		Sandbox.ate(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		return next[0];
	}

	static BancaActivity banca() throws Exception {
		BancaActivity a = Robolectric.buildActivity(BancaActivity.class).setup().visible().get();
		Sandbox.ate(() -> true);
		return a;
	}

	static Button botao(BancaActivity a, int linha, int id) {
		// linha is a child position among the grid's laid-out rows, so only rows currently on
		// screen can be reached.
		return (Button) ((GridView) a.findViewById(R.id.grid)).getChildAt(linha).findViewById(id);
	}

	static String titulo(BancaActivity a, int linha) {
		return ((TextView) ((GridView) a.findViewById(R.id.grid)).getChildAt(linha).findViewById(R.id.titulo)).getText().toString();
	}

	@Test
	public void splashAbreABancaComAsEdicoesEmOrdem() throws Exception {
		Intent i = splash();
		assertEquals(BancaActivity.class.getName(), i.getComponent().getClassName());
		BancaActivity a = banca();
		// Three editions appear in order, with one header indicator per edition.
		assertEquals(3, ((GridView) a.findViewById(R.id.grid)).getCount());
		assertEquals("Edição Especial", titulo(a, 0));
		assertEquals("Edição de Março", titulo(a, 1));
		assertEquals(3, ((HeaderPageControl) a.findViewById(R.id.header_page_control)).getChildCount());
		// The layout's tag holds the clock difference stored in the misc preferences.
		assertEquals(app.getSharedPreferences("misc", 0).getInt("diff", -1), a.findViewById(R.id.mainLayout).getTag());
		// Fetching the title left a cache file behind for offline use.
		assertTrue(app.getFileStreamPath("cache_json_34").exists());
	}

	@Test
	public void semTituloESemCacheAvisaEAbreABanca() throws Exception {
		// Removes the title JSON only while the splash runs; with no cache either, the splash
		// shows a dialog instead of moving on.
		try (AutoCloseable r = Sandbox.trocar(TITULO, null)) {
			assertNull(splash());
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.nao_baixou_json_title), shadowOf(d).getTitle());
		// Dismissing the warning still opens the newsstand.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Sandbox.idle();
		assertEquals(BancaActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void relogioErradoLevaAosAjustesDeData() throws Exception {
		File relogio = new File(Sandbox.STATE, "relogio");
		// Writes an offset to the relogio state file so the splash's requests fail with the
		// clock-skew error.
		Files.write(relogio.toPath(), "3600".getBytes());
		try {
			assertNull(splash());
		} finally {
			// Deleted in finally so the skew does not carry over into later tests.
			relogio.delete();
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.titulo_erro_data_hora), shadowOf(d).getTitle());
		// The skew dialog's button opens the system date settings.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Sandbox.idle();
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void botoesDoGrid() throws Exception {
		PublicacaoManager.getInstance(false);
		// Marks edition 102 as ready, so its row offers reading.
		Sandbox.edicao(102).setEdicaoPronta(app, true);
		BancaActivity a = banca();
		// Row 0 is paid and not bought. Row 1 is not downloaded and has no archive button. Row 2
		// is the ready edition, with an archive button.
		assertEquals("$4.99", botao(a, 0, R.id.botao).getText().toString());
		assertEquals("Baixar", botao(a, 1, R.id.botao).getText().toString());
		assertEquals(View.GONE, botao(a, 1, R.id.arquivar).getVisibility());
		assertEquals("Ler", botao(a, 2, R.id.botao).getText().toString());
		assertEquals(View.VISIBLE, botao(a, 2, R.id.arquivar).getVisibility());
	}

	/** Whether the latest alert dialog is up with this title. */
	static boolean aviso(int titulo) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf copes with a dialog that has no title.
		return d != null && d.isShowing() && RuntimeEnvironment.getApplication().getString(titulo).equals(String.valueOf(shadowOf(d).getTitle()));
	}

	@Test
	public void lerSemOsDadosDaEdicaoNemRedeAvisa() throws Exception {
		PublicacaoManager.getInstance(false);
		Sandbox.edicao(102).setEdicaoPronta(app, true);
		BancaActivity a = banca();
		// Edition 102's JSON is absent while the button is pressed, so reading finds neither its
		// data nor the network.
		try (AutoCloseable r = Sandbox.trocar(new File(Sandbox.DATA, "102/Edicao.json"), null)) {
			botao(a, 2, R.id.botao).performClick();
			Sandbox.ate(() -> aviso(R.string.atencao));
		}
		// No viewer was started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void linhaReusadaFicaComACapaDaEdicaoQueMostra() throws Exception {
		PublicacaoManager.getInstance(false);
		BancaActivity a = banca();
		GridView g = (GridView) a.findViewById(R.id.grid);
		EdicoesAdapter adapter = (EdicoesAdapter) g.getAdapter();
		// The first edition's cover file, deleted below so it has to be fetched again.
		File capaVelha = app.getFileStreamPath(adapter.getItem(0).nome_capa);
		Sandbox.ate(() -> capaVelha.exists() && app.getFileStreamPath(adapter.getItem(1).nome_capa).exists());
		capaVelha.delete();
		View linha;
		// Utils.s3() is synchronized on this lock, so holding it keeps the refetch of the deleted
		// cover waiting until the block ends.
		synchronized (Utils.class) {
			// the first cover waits for the bucket while the row is reused for the second edition
			linha = adapter.getView(0, null, g);
			a.addContentView(linha, new android.view.ViewGroup.LayoutParams(90, 120));
			adapter.getView(1, linha, g);
			// Waits while still holding the lock, so the second edition's cover arrives before the
			// first one's late fetch can.
			Sandbox.ate(() -> ((ImageView) linha.findViewById(R.id.capa)).getDrawable() instanceof BitmapDrawable);
		}
		// With the lock released, the first cover's fetch now completes.
		Sandbox.ate(() -> capaVelha.exists());
		// Gives the late result time to land before checking that it did not replace the second
		// cover.
		Thread.sleep(500);
		Sandbox.idle();
		Bitmap capa = ((BitmapDrawable) ((ImageView) linha.findViewById(R.id.capa)).getDrawable()).getBitmap();
		// The row shows the edition it was reused for, not the one whose fetch finished last.
		assertTrue(capa.sameAs(adapter.getItem(1).pegarCapa(app)));
		assertFalse(capa.sameAs(adapter.getItem(0).pegarCapa(app)));
	}

	@Test
	public void atualizarPegaOTituloNovo() throws Exception {
		PublicacaoManager.getInstance(false);
		BancaActivity a = banca();
		String json = new String(Files.readAllBytes(TITULO.toPath()), "UTF-8");
		// Serves a renamed title while refresh is pressed; the atualizar menu item, used after the
		// swap ends, brings the original name back.
		try (AutoCloseable r = Sandbox.trocar(TITULO, json.replace("Edição de Março", "Edição de Abril"))) {
			a.findViewById(R.id.refresh).performClick();
			Sandbox.ate(() -> titulo(a, 1).equals("Edição de Abril"));
		}
		shadowOf(a).clickMenuItem(R.id.atualizar);
		Sandbox.ate(() -> titulo(a, 1).equals("Edição de Março"));
	}
}
