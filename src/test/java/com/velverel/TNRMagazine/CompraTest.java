/*
 * Buys a paid edition from the newsstand through Mercado, which reports a purchase only after
 * confirmarCompra names the product. The tests check that an unconfirmed or unknown purchase
 * changes nothing, and that a confirmed one marks the edition bought and starts its download with
 * a listener. They also check that a missing market gives a toast. setUp turns notifications off
 * and builds the publication before each test.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import market.Mercado;

/**
 * Buying a paid edition through the market stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CompraTest {
	Application app;

	@Before
	public void setUp() {
		app = Sandbox.app();
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().putBoolean("notificacoes_permitidas", false).commit();
		PublicacaoManager.getInstance(false);
	}

	@After
	public void tearDown() {
		// Restores the static flag that semMercadoAvisa clears, so later tests find the market
		// installed.
		Mercado.instalado = true;
	}

	@Test
	public void precoPedeAoMercadoQueNaoConfirma() throws Exception {
		BancaActivity a = BancaTest.banca();
		BancaTest.botao(a, 0, R.id.botao).performClick();
		Sandbox.ate(() -> true);
		// Row 0 is edition 103; without confirmation it stays unbought, keeps its price, and no
		// download starts.
		assertFalse(Sandbox.edicao(103).jaComprado(app));
		assertEquals("$4.99", BancaTest.botao(a, 0, R.id.botao).getText().toString());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void compraConfirmadaMarcaEBaixa() throws Exception {
		BancaActivity a = BancaTest.banca();
		// Confirmed before the click so the market approves this product.
		Mercado.confirmarCompra("edicao_103");
		BancaTest.botao(a, 0, R.id.botao).performClick();
		Intent[] servico = new Intent[1];
		Sandbox.ate(() -> (servico[0] = shadowOf(app).getNextStartedService()) != null);
		// The download service receives the edition as a serializable extra.
		assertEquals(103, ((Edicao) servico[0].getSerializableExtra("edicao")).id);
		// A fresh object with only the id set shows that the purchase is stored by id, not on the
		// instance.
		assertTrue(new Edicao() {{ id = 103; }}.jaComprado(app));
		// The grid registered a listener to follow this edition's download.
		assertTrue(DownloadService.listeners.containsKey(103));
		assertEquals("Baixar", BancaTest.botao(a, 0, R.id.botao).getText().toString());
	}

	@Test
	public void produtoDesconhecidoNaoMudaNada() throws Exception {
		BancaTest.banca();
		Mercado.confirmarCompra("edicao_999");
		// requestPurchase accepts the request, but the unknown product leads to no download and no
		// listener.
		assertTrue(EdicoesAdapter.mBillingService.requestPurchase("edicao_999", null));
		Sandbox.ate(() -> true);
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(DownloadService.listeners.isEmpty());
	}

	@Test
	public void semMercadoAvisa() throws Exception {
		Mercado.instalado = false;
		BancaActivity a = BancaTest.banca();
		BancaTest.botao(a, 0, R.id.botao).performClick();
		assertEquals(app.getString(R.string.sem_billing), ShadowToast.getTextOfLatestToast());
		assertFalse(Sandbox.edicao(103).jaComprado(app));
	}
}
