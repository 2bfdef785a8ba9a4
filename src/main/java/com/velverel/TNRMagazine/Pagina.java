/*
 * Serializable page of an edition, with its size, layout indexes, interactions and file prefix.
 * Download state is cached in baixado and backed by the "Paginas" SharedPreferences, under a key
 * built from the edition and page ids. jaBaixada reads the preferences once, and setPaginaPronta
 * updates both the cache and the preferences. Navigation and the orientation-dependent index go
 * through the edition's PaginasManager, and getPathTiles lists the page's image tile file names at
 * two scales.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.util.ArrayList;

public class Pagina implements Serializable {
	
	private static final long serialVersionUID = -3283545677768195726L;	

	/**
	 * Null until first read or set; the Boolean lets jaBaixada tell "not loaded" apart from false.
	 */
	private Boolean baixado;
	public Edicao edicao;
	public int id;
	public int num_pagina;
	public int index_landscape;
	public int index_portrait;
	public boolean is_encarte;
	public int largura;
	public int altura;
	public boolean baixando = false;
	public boolean baixouPelaMetade = false;
	public String prefixo_arquivo;
	public boolean single;
	public int pagina_id;
	public ArrayList<Interatividade> interatividades;
	public int trava_orientacao;
	
	public static final int TRAVA_NADA = 0;
	public static final int TRAVA_LANDSCAPE = 1;
	public static final int TRAVA_PORTRAIT = 2;
	
	public static final String PREFS_NAME = "Paginas";
	public static final int TILE_SIZE = 414;
	
	public Pagina() {
		interatividades = new ArrayList<Interatividade>();
	}
	
	private String identificador_pagina_edicao() {
		return "edicao_" + Integer.toString(edicao.id) + "_pagina" + Integer.toString(id);
	}
	
	public boolean jaBaixada(Context context) {
		boolean jaBaixada;
		if (is_encarte) {
			// Pages with is_encarte set are reported as downloaded without a lookup.
			jaBaixada = true;
		} else if (baixado == null) {					
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			baixado = settings.getBoolean(identificador_pagina_edicao(), false);
			jaBaixada = baixado;
		} else {
			jaBaixada = baixado;
		}
		return jaBaixada;
	}
	
	public void setPaginaPronta(Context context, boolean pronta) {
		baixado = pronta;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(identificador_pagina_edicao(), baixado);
		editor.commit();
	}
	
	public Pagina nextPage() {
		return PaginasManager.getInstance(edicao).getPaginaByIndex(id + 1);
	}
	
	public Pagina prevPage() {
		return PaginasManager.getInstance(edicao).getPaginaByIndex(id - 1);
	}		
	
	public int getIndice() {
		PaginasManager pag_mgr = PaginasManager.getInstance(edicao);
		return pag_mgr.is_landscape ? index_landscape : index_portrait;
	}
	
	public String[] getPathTiles() {		
		
		// Per-page editions put tiles under the page's prefix folder.
		String prefixo = edicao.downloadPorPagina(null) ? prefixo_arquivo + "/" : "";
		
		// Ceiling division by TILE_SIZE: a 1000x1300 page gives 3 columns and 4 rows at 100%, and
		// its 500x650 half gives 2 by 2, so 16 names in all.
		int num_cols = largura/TILE_SIZE + ((largura%TILE_SIZE==0) ? 0 : 1);
		int num_rows = altura/TILE_SIZE + ((altura%TILE_SIZE==0) ? 0 : 1);
		int largura_50 = largura/2;
		int altura_50 = altura/2;
		int num_cols_50 = largura_50/TILE_SIZE + ((largura_50%TILE_SIZE==0) ? 0 : 1);
		int num_rows_50 = altura_50/TILE_SIZE + ((altura_50%TILE_SIZE==0) ? 0 : 1);
		String[] _tiles = new String[num_cols*num_rows+num_cols_50*num_rows_50];
		int tile = 0;
		// Half-scale names come first, then full-scale ones, each ordered by column and then row
		// and numbered from 1.
		for (int col=1; col<=num_cols_50; col++) {
			for (int row=1; row<=num_rows_50; row++) {
				_tiles[tile] = prefixo + Integer.toString(edicao.id)+"_"+prefixo_arquivo+"_50_"+Integer.toString(col)+"_"+Integer.toString(row)+".jpg";
				tile++;
			}
		}
		for (int col=1; col<=num_cols; col++) {
			for (int row=1; row<=num_rows; row++) {
				_tiles[tile] = prefixo + Integer.toString(edicao.id)+"_"+prefixo_arquivo+"_100_"+Integer.toString(col)+"_"+Integer.toString(row)+".jpg";
				tile++;
			}
		}
		return _tiles;
	}
	
	@Override
	public String toString() {
		return "Pagina" + Integer.toString(id);
	}
	
}
