/*
 * Checks three things about ad inserts. An insert is placed after page 2 with consistent indices
 * and neighbours. An edition with no server response keeps its pages as they were. Reading an
 * insert for more than a second adds an anuncio_lido event to the statistics buffer. Each
 * page-list test puts edition JSON in place through Sandbox.cache and then builds the pages with
 * PaginasManager.getInstance.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ad inserts from the ad server, placed among an edition's pages and read in the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class AnuncioTest {
	Application app;

	@Before
	public void setUp() {
		app = Sandbox.app();
	}

	@Test
	public void encarteDepoisDaPagina2ComIndicesCoerentes() throws Exception {
		// Edition 101's test JSON is set up under cache_json_edicao_101 before the page list is
		// built.
		Sandbox.cache("cache_json_edicao_101", "101/Edicao.json");
		Edicao e = EdicaoDadosTest.nova(101);
		PaginasManager pm = PaginasManager.getInstance(e, true);
		// There are three pages plus the insert. Index 2 is the insert, and the page after it sits
		// at index 3 while keeping number 3 and id 3.
		assertEquals(4, pm.getNumTotal());
		assertEquals(1, pm.encartes.size());
		Encarte encarte = pm.encartes.get(0);
		assertSame(encarte, pm.getPaginaByIndex(2));
		assertEquals(900, encarte.encarte_id);
		assertEquals(2, encarte.getIndice());
		Pagina p3 = pm.getPaginaByIndex(3);
		assertEquals(3, p3.num_pagina);
		assertEquals(3, p3.id);
		// The insert is linked both ways with the page that follows it.
		assertSame(encarte, p3.prevPage());
		assertSame(p3, encarte.nextPage());
		// In landscape the page count is still 4, and position 2 still gives the insert.
		pm.is_landscape = true;
		assertEquals(4, pm.getNumPages());
		assertSame(encarte, pm.getPagina(2));
		// The insert's HTML was saved in the edition's folder under anuncios.
		assertTrue(new File(e.pathDirectory(app), "anuncios/anuncio1/index.html").isFile());
	}

	@Test
	public void semRespostaDoServidorAsPaginasFicamComoEstavam() throws Exception {
		Sandbox.cache("cache_json_edicao_103", "103/Edicao.json");
		PaginasManager pm = PaginasManager.getInstance(EdicaoDadosTest.nova(103), true);
		// Only the two pages remain, with no insert and unchanged ids.
		assertEquals(2, pm.getNumTotal());
		assertTrue(pm.encartes.isEmpty());
		assertEquals(1, pm.getPaginaByIndex(1).id);
	}

	@Test
	public void encarteLidoPorMaisDeUmSegundoFicaRegistrado() throws Exception {
		ViewerTest t = new ViewerTest();
		t.setUp();
		ViewerActivity v = t.abrir().get();
		// Moves the pager to the insert's position.
		ViewerActivity.mPager.setCurrentItem(2, false);
		Sandbox.idle();
		// Reaches the webview that is the first child of the layout kept for the current page's
		// id.
		WebView web = (WebView) ((android.util.SparseArray<android.widget.RelativeLayout>) Sandbox.get(ViewerActivity.class, "layouts")).get(ViewerActivity.mPager.currentPage.id).getChildAt(0);
		assertEquals("javascript:velverel.onShow()", shadowOf(web).getLastLoadedUrl());
		// The velverel:checkdeviceid request is intercepted and answered through JavaScript with
		// the installation ID.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "velverel:checkdeviceid"));
		assertEquals("javascript:velverel.setDeviceID('" + Utils.getUniqueInstallationID(app) + "')", shadowOf(web).getLastLoadedUrl());
		assertEquals("Admag", web.getSettings().getUserAgentString());
		// Stays on the insert just over one second before leaving it.
		Thread.sleep(1100);
		ViewerActivity.mPager.setCurrentItem(3, false);
		Sandbox.idle();
		// Reads the statistics buffer from its cache in offline mode, where bucket and key are not
		// used.
		JSONArray buffer = new JSONArray(Utils.getJson(app, Estatisticas.NOME_BUFFER, null, null, true));
		JSONObject lido = buffer.getJSONObject(buffer.length() - 1);
		assertEquals("anuncio_lido", lido.getString("relatar"));
		assertEquals(900, lido.getInt("anuncio_id"));
		assertTrue(lido.getDouble("tempo_leitura") > 1);
	}
}
