/*
 * Checks the three server paths the app uses. Utils.getJson fetches a key from the bucket and
 * caches it under a local name, PublicacaoManager builds the sorted edition list with prices, and
 * PoolingUtils fetches the edition list with timestamps. With its last argument true, getJson
 * reads only the cache file, so it returns what the online call stored and null for a name never
 * written.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;

import android.app.Application;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's calls to the publisher's servers, through the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ServidoresTest {
	Application app;

	@Before
	public void setUp() {
		app = Sandbox.app();
	}

	@Test
	public void getJsonBaixaGuardaEDepoisServeOffline() {
		String online = Utils.getJson(app, "cache_teste", Constants.BUCKET_REVISTAS, "12/34/Titulo.json", false);
		assertTrue(online.contains("\"nome\": \"TNR Magazine\""));
		assertEquals(online, Utils.getJson(app, "cache_teste", null, null, true));
		assertNull(Utils.getJson(app, "cache_outro", null, null, true));
		// A missing key raises AmazonServiceException with error code NoSuchKey; it is not treated
		// as a clock problem, and no cache file is left behind.
		try {
			Utils.getJson(app, "cache_outro", Constants.BUCKET_REVISTAS, "12/34/Nada.json", false);
			fail();
		} catch (AmazonClientException e) {
			assertEquals("NoSuchKey", ((AmazonServiceException) e).getErrorCode());
			assertFalse(Utils.exceptionIsDateProblema(e));
		}
		assertFalse(app.getFileStreamPath("cache_outro").exists());
	}

	@Test
	public void publicacaoOrdenadaComPrecosESem608() {
		PublicacaoManager pm = PublicacaoManager.getInstance(false);
		assertTrue(pm.baixado_com_sucesso);
		assertEquals("TNR Magazine", pm.nome);
		assertTrue(pm.contem_assinantes_externos);
		List<Integer> ids = new ArrayList<Integer>();
		for (Edicao e : pm.edicoes())
			ids.add(e.id);
		// Position 0 on the newsstand is therefore 103, the only edition with a price.
		assertEquals(List.of(103, 101, 102), ids);
		assertEquals("4.99", pm.findEdicao(103).valor);
		// 101 has no price, so valor is null.
		assertNull(pm.findEdicao(101).valor);
		assertNull(pm.findEdicao(102).valor); // "0.00" is free
		assertSame(pm.findEdicao(103), pm.findEdicao("edicao_103"));
		assertNull(pm.findEdicao(608));
		assertEquals(1500, Splash.duracao);
	}

	@Test
	public void listaDeEdicoesPorXmlRpc() {
		PoolingUtils.edicoes.clear();
		assertTrue(PoolingUtils.updateEdicoesDoServidor());
		assertEquals(4, PoolingUtils.edicoes.size());
		long agora = System.currentTimeMillis() / 1000;
		// edicoes maps the id, as a string, to a Unix time in seconds, so the value must be
		// positive and not later than now.
		long ts = Long.parseLong(PoolingUtils.edicoes.get("101"));
		assertTrue(ts > 0 && ts <= agora);
	}
}
