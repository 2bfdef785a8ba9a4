/*
 * Loads an edition's page data off the UI thread through PaginasManager, then back on the UI
 * thread either shows an internet error dialog or refreshes the adapter and starts the magazine
 * download for that edition.
 */
package com.velverel.TNRMagazine;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.AmazonClientException;

class GetEdicaoInfoBancaTask extends AsyncTask<GetInfoEdicaoBancaParams, Void, Void> {

	Edicao edicao;
	Context ctx;
	EdicoesAdapter adapter;
	
	/**
	 * Set from Utils when the failure is a date problem; it is only read when other_error is true.
	 */
	boolean skewed_error = false;
	boolean other_error = false;
	
	@Override
	protected Void doInBackground(GetInfoEdicaoBancaParams... params) {
		
		edicao = params[0].edicao;
		ctx = params[0].ctx;
		adapter = params[0].adapter;
		
		try {
			PaginasManager.getInstance(edicao, false);
		} catch (AmazonClientException exception) {
			skewed_error = Utils.exceptionIsDateProblema(exception);
			other_error = true;
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (other_error) {
			Dialog dialog = Utils.internetErrorDialog(skewed_error, ctx);
			dialog.show();	
		} else {
			adapter.notifyDataSetChanged();
			adapter.baixarRevista(edicao, ctx);
		}
	}
	
}
