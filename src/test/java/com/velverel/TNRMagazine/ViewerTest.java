/*
 * Opens a downloaded edition in ViewerActivity and checks paging, thumbnails, landscape spreads,
 * navigation items, the dialog for an unreadable frame, and reading statistics. setUp resets the
 * singletons, loads the publication and downloads edition 101 through DownloadService; abrir then
 * starts the activity with the edition and a diff of 0 and idles the looper. The pager is the
 * static ViewerActivity.mPager, so this class and InteratividadeTest read it and its currentPage,
 * the Pagina on screen, directly.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

/**
 * Reading a downloaded edition in ViewerActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	Application app;
	Edicao e;

	@Before
	public void setUp() throws Exception {
		app = Sandbox.app();
		PublicacaoManager.getInstance(false);
		e = Sandbox.baixar(101);
	}

	ActivityController<ViewerActivity> abrir() {
		return abrir(e);
	}

	/**
	 * setup().visible() runs create through resume and attaches the window, so views can be found
	 * and clicked.
	 */
	ActivityController<ViewerActivity> abrir(Edicao e) {
		ActivityController<ViewerActivity> c = Robolectric.buildActivity(ViewerActivity.class,
				new Intent(app, ViewerActivity.class).putExtra("edicao", e).putExtra("diff", 0)).setup().visible();
		Sandbox.idle();
		return c;
	}

	@Test
	public void abreNaPrimeiraPaginaComAsPaginasEEncarte() {
		ViewerActivity v = abrir().get();
		assertEquals(0, ViewerActivity.mPager.getCurrentItem());
		// Pager positions start at 0 and page numbers at 1.
		assertEquals(1, ViewerActivity.mPager.currentPage.num_pagina);
		assertEquals(4, ViewerActivity.mPager.getAdapter().getCount()); // three pages and the insert
		assertEquals(4, ((Gallery) v.findViewById(R.id.thumbs)).getCount());
		assertEquals(View.VISIBLE, v.findViewById(R.id.share).getVisibility());
		assertNotNull(v.findViewById(0)); // page 1's TouchImageView
	}

	@Test
	@Config(qualifiers = "land")
	public void emPaisagemMostraAsDuplas() throws Exception {
		// With the landscape qualifier, edition 102's three pages become two pager items.
		ViewerActivity v = abrir(Sandbox.baixar(102)).get();
		// page 1 alone, then pages 2 and 3 side by side
		assertEquals(2, ViewerActivity.mPager.getAdapter().getCount());
		v.findViewById(R.id.botao_next).performClick();
		Sandbox.idle();
		// The spread's currentPage is its first page, number 2, and its view reports a double
		// page.
		assertEquals(2, ViewerActivity.mPager.currentPage.num_pagina);
		assertTrue(((TouchImageView) v.findViewById(ViewerActivity.mPager.currentPage.id)).hasDoublePage());
	}

	@Test
	@Config(qualifiers = "land")
	public void emPaisagemAMiniaturaAbreADuplaDaPagina() throws Exception {
		ViewerActivity v = abrir(Sandbox.baixar(102)).get();
		((Gallery) v.findViewById(R.id.thumbs)).performItemClick(null, 2, 2); // page 3
		Sandbox.idle();
		assertEquals(1, ViewerActivity.mPager.getCurrentItem()); // the spread of pages 2 and 3
	}

	@Test
	public void quadroIlegivelMostraOErroDoCartao() {
		// The frame is changed on the existing PaginasManager instance before the viewer opens;
		// the viewer cannot read it, shows the titulo_erro_sd dialog and stays open.
		PaginasManager.getInstance(e).getPagina(0).interatividades.get(0).frame = "{10, 10, 200, 150}";
		ViewerActivity v = abrir().get();
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertEquals(v.getString(R.string.titulo_erro_sd), shadowOf(d).getTitle());
		assertFalse(v.isFinishing());
	}

	@Test
	public void botoesEMiniaturasMovemOPager() {
		ViewerActivity v = abrir().get();
		v.findViewById(R.id.botao_next).performClick();
		Sandbox.idle();
		assertEquals(1, ViewerActivity.mPager.getCurrentItem());
		assertEquals(2, ViewerActivity.mPager.currentPage.num_pagina);
		v.findViewById(R.id.botao_prev).performClick();
		Sandbox.idle();
		assertEquals(0, ViewerActivity.mPager.getCurrentItem());
		Gallery thumbs = (Gallery) v.findViewById(R.id.thumbs);
		// In portrait a thumbnail's position is the pager position it opens.
		thumbs.performItemClick(null, 3, 3);
		Sandbox.idle();
		assertEquals(3, ViewerActivity.mPager.getCurrentItem());
		assertEquals(3, ViewerActivity.mPager.currentPage.num_pagina);
	}

	@Test
	public void navegacaoEVoltar() {
		ViewerActivity v = abrir().get();
		Pagina p1 = ViewerActivity.mPager.currentPage;
		TouchImageView pagina = (TouchImageView) v.findViewById(p1.id);
		Interatividade nav = p1.interatividades.get(0);
		tocar(pagina, nav);
		Sandbox.idle();
		assertEquals(2, ViewerActivity.mPager.getCurrentItem()); // "3" is the third position
		// Back returns to the position held before the navigation jump instead of closing the
		// viewer.
		v.onBackPressed();
		Sandbox.idle();
		assertEquals(0, ViewerActivity.mPager.getCurrentItem());
	}

	/** A tap in the middle of the item's box, where TouchImageView draws it. */
	static void tocar(TouchImageView pagina, Interatividade inter) {
		// The box is in page coordinates, and the view's matrix maps it to the point on screen
		// where the item is drawn.
		android.graphics.RectF r = new android.graphics.RectF(inter.box);
		pagina.matrix.mapRect(r);
		long t = android.os.SystemClock.uptimeMillis();
		pagina.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		// Down and up at the same point 50 ms apart make one tap; InteratividadeTest waits 350 ms
		// between taps so that two of them are not read as a double tap.
		pagina.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
	}

	@Test
	public void paginaLidaVaiParaAsEstatisticas() throws Exception {
		ActivityController<ViewerActivity> c = abrir();
		// The reading is in the buffer after pause, and the test reads it back through the offline
		// branch of Utils.getJson.
		Thread.sleep(1100);
		c.pause();
		JSONArray buffer = new JSONArray(Utils.getJson(app, Estatisticas.NOME_BUFFER, null, null, true));
		// The last entry is taken because earlier events may already be in the buffer.
		JSONObject leitura = buffer.getJSONObject(buffer.length() - 1);
		assertEquals("leitura_edicao", leitura.getString("relatar"));
		assertEquals("101", leitura.getString("edicao_id"));
		assertEquals("5001", leitura.getJSONArray("paginas_lidas").getJSONObject(0).getString("pagina_id"));
	}
}
