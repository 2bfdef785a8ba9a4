/*
 * Checks how an edition's JSON, copied into the app's private cache by Sandbox.cache, is read
 * through PaginasManager.getInstance(edicao, true) into pages, interactive items, parts and
 * hashes, and how Edicao keeps its downloaded and bought marks. Each test starts from
 * Sandbox.app(), which clears the static singletons and the PaginasManager instance map, so every
 * read here starts fresh. Each id is paired with a cache file named cache_json_edicao_ plus that
 * id, because nova sets nothing but the id.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An edition's data as the viewer reads it: PaginasManager over the cached Edicao.json.
 */
@RunWith(RobolectricTestRunner.class)
public class EdicaoDadosTest {
	Application app;

	@Before
	public void setUp() {
		// Must run before any manager call, because it resets the shared instances and hands the
		// managers their Context.
		app = Sandbox.app();
	}

	/**
	 * A bare Edicao with only its id; parts, hashes and feature flags are filled in only when
	 * PaginasManager reads the cached JSON.
	 */
	static Edicao nova(int id) {
		Edicao e = new Edicao();
		e.id = id;
		return e;
	}

	@Test
	public void paginasEInteratividadesDeUmaEdicaoPorPagina() throws Exception {
		Sandbox.cache("cache_json_edicao_103", "103/Edicao.json");
		Edicao e = nova(103);
		PaginasManager pm = PaginasManager.getInstance(e, true);
		assertEquals(2, pm.getNumPages());
		// Edition 103 is split per page, which is why its tile paths start with the page folder
		// 001/; edition 102 below shows the other case.
		assertTrue(e.downloadPorPagina(null));
		assertEquals("001/103_001_50_1_1.jpg", pm.getPagina(0).getPathTiles()[0]);
		// nextPage links the pages in order and gives null after the last one.
		assertEquals(pm.getPagina(1), pm.getPagina(0).nextPage());
		assertNull(pm.getPagina(1).nextPage());
		assertEquals(2, pm.paginas.get(1).num_pagina);
		pm.is_landscape = true;
		// the first page stands alone, the second opens a spread
		assertEquals(2, pm.getNumPages());
		// In landscape, getPagina(1) still returns the very object stored at index 1 of paginas.
		assertSame(pm.paginas.get(1), pm.getPagina(1));
	}

	@Test
	public void cadaTipoDeInteratividade() throws Exception {
		Sandbox.cache("cache_json_edicao_101", "101/Edicao.json");
		Edicao e = nova(101);
		PaginasManager pm = PaginasManager.getInstance(e, true);
		Pagina p1 = pm.getPaginaByIndex(0), p2 = pm.getPaginaByIndex(1);
		assertEquals(4, p1.interatividades.size());
		assertEquals(2, pm.ixs_navegacao.size()); // navegacao and link
		// irpara() gives the target as an int here; ViewerTest shows that 3 lands on pager
		// position 2.
		assertEquals(3, pm.ixs_navegacao.get(0).irpara());
		InteratividadeBoxTexto box = (InteratividadeBoxTexto) p1.interatividades.get(3);
		// Color.alpha reads the top byte of the background colour, so the parsed colour keeps an
		// alpha of 200.
		assertEquals(200, android.graphics.Color.alpha(box.cor_fundo));
		assertEquals(android.graphics.Typeface.SERIF, box.fonte);
		InteratividadeVideo video = (InteratividadeVideo) p2.interatividades.get(0);
		assertTrue(video.loop && !video.fullscreen && video.mostrar_controles);
		// file_video resolves under the app's external files folder as edition id, page folder,
		// files, name: 101/002/files/video.mp4.
		assertEquals(app.getExternalFilesDir(null) + "/101/002/files/video.mp4", video.file_video(app).getPath());
		InteratividadeImagem img = (InteratividadeImagem) p2.interatividades.get(1);
		assertEquals(2, img.arquivos.size());
		assertEquals(4, img.intervalo_segundos);
		InteratividadeHTML html = (InteratividadeHTML) p2.interatividades.get(2);
		assertTrue(html.path.endsWith("/101/002/files/html/index.html"));
		assertTrue(e.recurso_interatividade && e.recurso_redes_sociais);
		// setBox must run before box is read; it turns the item's frame into a Rect, here left 10,
		// top 10, right 90, bottom 50.
		p1.interatividades.get(0).setBox();
		assertEquals(new android.graphics.Rect(10, 10, 90, 50), p1.interatividades.get(0).box);
	}

	@Test
	public void tipoDeInteratividadeDesconhecidoFicaDeFora() throws Exception {
		// The box_texto type is renamed to mapa and the result is written straight to the cache
		// file, so the same four pages load but page 1 keeps only three of its four items: an
		// unknown type is dropped and the read still succeeds.
		String json = new String(java.nio.file.Files.readAllBytes(new java.io.File(Sandbox.DATA, "101/Edicao.json").toPath()), "UTF-8");
		java.nio.file.Files.write(app.getFileStreamPath("cache_json_edicao_101").toPath(), json.replace("\"box_texto\"", "\"mapa\"").getBytes("UTF-8"));
		PaginasManager pm = PaginasManager.getInstance(nova(101), true);
		assertEquals(4, pm.getNumTotal());
		assertEquals(3, pm.getPaginaByIndex(0).interatividades.size());
	}

	@Test
	public void edicaoEmPartesGuardaPartesEHashes() throws Exception {
		Sandbox.cache("cache_json_edicao_102", "102/Edicao.json");
		Edicao e = nova(102);
		PaginasManager pm = PaginasManager.getInstance(e, true);
		assertEquals(2, e.partes.size());
		assertEquals("parte1.zip", e.partes.get(0));
		// Each hash is kept as a 32-character string.
		assertEquals(32, e.hashes.get(0).length());
		// num_partes is a static field shared by all editions; the reread below shows a second
		// read of the same object leaves it and e.partes at 2 instead of adding to them.
		assertEquals(2, PaginasManager.num_partes);
		// read again for the same object, as the newsstand does before opening it
		PaginasManager.resetInstance(e);
		PaginasManager.getInstance(e, true);
		assertEquals(2, e.partes.size());
		assertEquals(2, PaginasManager.num_partes);
		assertFalse(e.downloadPorPagina(null));
		// without the per-page folder the tiles sit in the edition's own folder
		assertEquals("102_003_100_1_1.jpg", pm.getPagina(2).getPathTiles()[1]);
		// pathThumb puts the thumbnail in the edition's own external folder, named
		// id_page_thumb.jpg.
		assertEquals(app.getExternalFilesDir(null) + "/102/102_003_thumb.jpg", e.pathThumb(app, "003"));
	}

	@Test
	public void semCacheNaoHaInstancia() {
		// With no cache file, the forced read throws NullPointerException, while the one-argument
		// getInstance returns null.
		try {
			PaginasManager.getInstance(nova(103), true);
			fail();
		} catch (NullPointerException esperado) {
		}
		assertNull(PaginasManager.getInstance(nova(103)));
	}

	@Test
	public void marcasDaEdicaoSobrevivemAoObjeto() {
		// The marks are kept outside the object and keyed by id: a fresh Edicao for 103 sees them,
		// jaBaixado also sets its ja_baixado field, 101 stays unbought, and arquivarEdicao clears
		// the downloaded mark.
		Edicao e = nova(103);
		assertFalse(e.jaBaixado(app));
		e.setEdicaoPronta(app, true);
		e.setComprado(app);
		Edicao outra = nova(103);
		assertTrue(outra.jaBaixado(app) && outra.ja_baixado);
		assertTrue(outra.jaComprado(app));
		assertFalse(nova(101).jaComprado(app));
		outra.arquivarEdicao(app);
		assertFalse(nova(103).jaBaixado(app));
	}
}
