/*
 * Connects the app to the market for buying editions. checkBillingSupported reports whether the
 * market is installed. requestPurchase asks the market to sell a product id; when the answer says
 * paid for an edition found in the kept list, it marks that edition bought in the preferences and
 * then tells the CompraListener.
 */
package com.velverel.TNRMagazine.Billing;

import android.content.Context;
import android.widget.Toast;

import com.velverel.TNRMagazine.Edicao;
import com.velverel.TNRMagazine.EdicoesAdapter;
import com.velverel.TNRMagazine.PublicacaoManager;
import com.velverel.TNRMagazine.R;

import market.Mercado;

/**
 * The app's side of in-app billing: asks the market to sell an edition and, when the market
 * confirms, marks it bought and tells the listener.
 */
public class BillingService {

	public interface CompraListener {
		public void onCompraConfirmada(Edicao edicao);
	}

	private Context context;
	private CompraListener listener;

	public BillingService(Context context, CompraListener listener) {
		this.context = context;
		this.listener = listener;
	}

	public boolean checkBillingSupported() {
		return Mercado.instalado;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		// Reads the static flag that BancaActivity fills from checkBillingSupported; without it a
		// toast shows and nothing is asked.
		if (!EdicoesAdapter.tem_market) {
			Toast.makeText(context, R.string.sem_billing, Toast.LENGTH_LONG).show();
			return false;
		}
		Mercado.comprar(productId, new Mercado.Resposta() {
			public void onResposta(String productId, boolean pago) {
				Edicao edicao = PublicacaoManager.getInstance(true).findEdicao(productId);
				// Unpaid answers, and ids with no matching edition, are ignored.
				if (!pago || edicao == null)
					return;
				edicao.setComprado(context);
				listener.onCompraConfirmada(edicao);
			}
		});
		// true only means the request was made; the outcome comes later through the callback.
		return true;
	}
}
