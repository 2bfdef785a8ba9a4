/*
 * Bundles the edition, context and adapter that GetEdicaoInfoBancaTask reads from its first
 * parameter.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

class GetInfoEdicaoBancaParams {
	
	public Edicao edicao;
	public Context ctx;
	public EdicoesAdapter adapter;
	
	public GetInfoEdicaoBancaParams(Edicao e, Context c, EdicoesAdapter a) {
		edicao = e;
		ctx = c;
		adapter = a;
	}
	
}
