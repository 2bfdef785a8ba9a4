/*
 * Fetches an edition's ad inserts from the ad server and splices them into a PaginasManager's page
 * list, then renumbers every page. getEncartes reads the JSON list, downloads each insert's
 * index.html only if it is not already on disk, and places the insert after the page it names.
 * reindexar then rewrites ids and portrait and landscape positions over the merged list.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;

/**
 * Ad inserts of an edition, from the ad server: each Encarte is placed after the page its
 * "pagina" names, and its web page is kept in the edition's anuncios/<nome>/ folder.
 */
public class Admag {

	public static void getEncartes(Context context, Edicao edicao, PaginasManager paginasManager) {
		try {
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			Downloader.downloadFile(json, Constants.ADMAG_URL + Integer.toString(edicao.id));
			JSONArray jencartes = new JSONArray(json.toString("UTF-8"));
			for (int i = 0; i < jencartes.length(); i++) {
				Encarte encarte = new Encarte(jencartes.getJSONObject(i));
				encarte.edicao = edicao;
				File index = new File(edicao.pathDirectory(context) + "/anuncios/" + encarte.nome + "/index.html");
				if (!index.exists()) {
					index.getParentFile().mkdirs();
					Downloader.downloadFile(new FileOutputStream(index), Constants.ADMAG_URL + Integer.toString(edicao.id) + "/" + encarte.nome + "/index.html");
				}
				// When no ordinary page has the insert's number, the insert goes at the end; if
				// several pages match, the last one wins.
				int posicao = paginasManager.paginas.size();
				for (int j = 0; j < paginasManager.paginas.size(); j++)
					if (!paginasManager.paginas.get(j).is_encarte && paginasManager.paginas.get(j).num_pagina == encarte.pagina)
						posicao = j + 1;
				paginasManager.paginas.add(posicao, encarte);
				paginasManager.encartes.add(encarte);
			}
		} catch (Exception e) {
			// Any failure stops adding inserts but keeps those already placed, and the list is
			// renumbered anyway.
			Log.i("MAGVIEW", "sem encartes para a edicao " + edicao.id);
		}
		reindexar(paginasManager);
	}

	/**
	 * Positions are page ids, as Pagina.nextPage reads them; spreads
	 * are counted again as PaginasManager counts them, an insert breaking a spread and standing alone.
	 */
	private static void reindexar(PaginasManager paginasManager) {
		int index_land = 0;
		boolean controle_land = false;
		for (int i = 0; i < paginasManager.paginas.size(); i++) {
			Pagina p = paginasManager.paginas.get(i);
			p.index_portrait = i;
			p.id = i;
			// An insert met while a spread's left page is open closes that spread and takes the
			// next landscape slot; e.g. after a left page at landscape 0, the insert gets 1.
			if (p.is_encarte && controle_land)
				index_land++;
			p.index_landscape = index_land;
			if (p.single) {
				index_land++;
				controle_land = false;
			} else {
				// Two non-single pages share one landscape index, and the counter moves on after
				// the second.
				if (controle_land) index_land++;
				controle_land = !controle_land;
			}
		}
	}
}
