/*
 * Stand-in for the Android Market's in-app billing host, which can't be had here. It answers
 * every purchase unpaid; only a test's own call to confirmarCompra makes it confirm one.
 */
package market;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class Mercado {

	public interface Resposta {
		public void onResposta(String productId, boolean pago);
	}

	private static final Set<String> confirmar = new HashSet<String>();

	/** Whether the device has the market; a test may take it away. */
	public static boolean instalado = true;

	/**
	 * The answer comes later on the main thread, as the market's does.
	 */
	public static void comprar(final String productId, final Resposta resposta) {
		final boolean pago;
		synchronized (confirmar) {
			pago = confirmar.remove(productId);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				resposta.onResposta(productId, pago);
			}
		});
	}

	/** For tests only: the next purchase of productId is confirmed. */
	public static void confirmarCompra(String productId) {
		synchronized (confirmar) {
			confirmar.add(productId);
		}
	}
}
