/*
 * Downloads editions through DownloadService and checks the files, the events sent to listeners,
 * and the grid's buttons. rodarServico waits for the app to start the service and then runs it
 * through Robolectric, since starting it only records the intent. baixarComOuvinte registers a
 * listener that logs every event into chamadas and waits for the final one. Other tests cover
 * archiving, a wrong hash, a network error while the row waits, and a priority page fetched first.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Downloading editions through DownloadService, and archiving them.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	Application app;
	/**
	 * Synchronized because listener events may arrive from other threads while the test reads the
	 * list.
	 */
	List<String> chamadas = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		app = Sandbox.app();
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().putBoolean("notificacoes_permitidas", false).commit();
		PublicacaoManager.getInstance(false);
	}

	/** Runs the service the app started, as the system would. */
	void rodarServico() throws Exception {
		Intent[] i = new Intent[1];
		Sandbox.ate(() -> (i[0] = shadowOf(app).getNextStartedService()) != null);
		// Creates the service and delivers the recorded intent with no flags and start id 1.
		Robolectric.buildService(DownloadService.class, i[0]).create().startCommand(0, 1);
	}

	void baixarComOuvinte(Edicao e) throws Exception {
		PaginasManager.getInstance(e, false);
		DownloadService.listeners.put(e.id, new DownloadListener() {
			public void onDownloadStarted(int id) { chamadas.add("inicio"); }
			public void onDownloadProgress(int progress, int id) { chamadas.add("progresso " + progress); }
			public void onDownloadedFirstPage(int id) { chamadas.add("primeira"); }
			public void onFinishedDownload(int id, boolean ok) { chamadas.add("fim " + ok); }
		});
		app.startService(new Intent(app, DownloadService.class).putExtra("edicao", e));
		rodarServico();
		// Either outcome ends the wait, so a failed download reaches the assertions instead of
		// stalling.
		Sandbox.ate(() -> chamadas.contains("fim true") || chamadas.contains("fim false"));
	}

	@Test
	public void baixarPorPaginaPeloGridAbreOLeitorEDepoisMostraLer() throws Exception {
		BancaActivity a = BancaTest.banca();
		// Row 1 is edition 101, not yet downloaded.
		BancaTest.botao(a, 1, R.id.botao).performClick();
		rodarServico();
		Sandbox.ate(() -> BancaTest.botao(a, 1, R.id.botao).getText().toString().equals("Ler"));
		assertEquals(View.VISIBLE, BancaTest.botao(a, 1, R.id.arquivar).getVisibility());
		Edicao e = Sandbox.edicao(101);
		assertTrue(e.jaBaixado(app));
		String dir = e.pathDirectory(app);
		// Page images, a thumbnail, each page's media files and the ad insert must all be present.
		for (String f : new String[] { "001/101_001_50_1_1.jpg", "001/101_001_100_1_1.jpg", "003/101_003_25_1_1.jpg", "002/101_002_thumb.jpg",
				"001/files/som.mp3", "002/files/video.jpg", "002/files/img2.jpg", "002/files/html/index.html", "anuncios/anuncio1/index.html" })
			assertTrue(f, new File(dir, f).isFile());
		// The viewer was opened on this edition.
		Intent leitor = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), leitor.getComponent().getClassName());
		assertEquals(101, ((Edicao) leitor.getSerializableExtra("edicao")).id);

		// archive: confirmed, the files go and the row offers Baixar again
		BancaTest.botao(a, 1, R.id.arquivar).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Arquivar a edição Edição de Março?", shadowOf(d).getTitle());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sandbox.idle();
		// Archiving removes the edition's folder and clears its downloaded state.
		assertFalse(new File(dir).exists());
		assertFalse(e.jaBaixado(app));
		assertEquals("Baixar", BancaTest.botao(a, 1, R.id.botao).getText().toString());
		assertEquals(View.GONE, BancaTest.botao(a, 1, R.id.arquivar).getVisibility());
	}

	@Test
	public void baixarEmPartesConfereOsHashes() throws Exception {
		Edicao e = Sandbox.edicao(102);
		baixarComOuvinte(e);
		// Events arrive in this order: start, progress 1 and 2, the first-page event, progress 3
		// and 5, then a successful end. Progress 4 is never reported.
		assertEquals(List.of("inicio", "progresso 1", "progresso 2", "primeira", "progresso 3", "progresso 5", "fim true"), chamadas);
		assertTrue(e.jaBaixado(app));
		assertTrue(new File(e.pathDirectory(app), "102_003_100_1_1.jpg").isFile());
		assertTrue(new File(e.pathThumb(app, "001")).isFile());
		// The first part's zip is not kept once the download ends.
		assertFalse(new File(e.pathDirectory(app), "parte1.zip").exists());
	}

	@Test
	public void hashErradoFalhaEAvisaNaLinha() throws Exception {
		File json = new File(Sandbox.DATA, "102/Edicao.json");
		// Replaces the first quoted 32-digit hex string with zeros, so one hash no longer matches
		// its file.
		String errado = new String(Files.readAllBytes(json.toPath()), "UTF-8").replaceFirst("\"[0-9a-f]{32}\"", "\"00000000000000000000000000000000\"");
		BancaActivity a = BancaTest.banca();
		try (AutoCloseable r = Sandbox.trocar(json, errado)) {
			// Row 2 is edition 102.
			BancaTest.botao(a, 2, R.id.botao).performClick();
			rodarServico();
			Sandbox.ate(() -> ShadowToast.getLatestToast() != null);
		}
		assertEquals(app.getString(R.string.falha_download), ShadowToast.getTextOfLatestToast());
		assertFalse(Sandbox.edicao(102).jaBaixado(app));
		assertEquals("Baixar", BancaTest.botao(a, 2, R.id.botao).getText().toString());
		assertEquals(View.GONE, BancaTest.botao(a, 2, R.id.arquivar).getVisibility());
	}

	@Test
	public void erroDeRedeAoBaixarAvisaEDevolveOBotao() throws Exception {
		BancaActivity a = BancaTest.banca();
		android.widget.GridView g = (android.widget.GridView) a.findViewById(R.id.grid);
		try (AutoCloseable r = Sandbox.trocar(new File(Sandbox.DATA, "101/Edicao.json"), null)) {
			// Holding the Utils lock blocks the edition's data request inside s3(), so the waiting
			// row can be inspected.
			synchronized (Utils.class) {
				// the grid redrawn while the edition's data is asked for keeps the waiting row
				BancaTest.botao(a, 1, R.id.botao).performClick();
				((android.widget.BaseAdapter) g.getAdapter()).notifyDataSetChanged();
				Sandbox.idle();
				// While waiting, the row hides its button.
				assertEquals(View.GONE, BancaTest.botao(a, 1, R.id.botao).getVisibility());
			}
			Sandbox.ate(() -> BancaTest.aviso(R.string.atencao));
		}
		Sandbox.idle();
		// After the warning, the button comes back.
		assertEquals(View.VISIBLE, BancaTest.botao(a, 1, R.id.botao).getVisibility());
	}

	@Test
	public void paginaPrioritariaVemAntes() throws Exception {
		Edicao e = Sandbox.edicao(101);
		List<Integer> ordem = Collections.synchronizedList(new ArrayList<Integer>());
		// Records page numbers in the order the pages are reported.
		DownloadService.pageListeners.add(p -> ordem.add(p.num_pagina));
		// The page at index 3 is asked for first.
		DownloadService.setPaginaPrioritaria(PaginasManager.getInstance(e, false).getPaginaByIndex(3));
		baixarComOuvinte(e);
		// Page 3 comes first, then the others in order.
		assertEquals(List.of(3, 1, 2), ordem);
	}
}
