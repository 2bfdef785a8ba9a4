/*
 * Image gallery interaction holding file names and slideshow options; dir_images gives the folder
 * those names are resolved against.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

import java.util.ArrayList;

class InteratividadeImagem extends Interatividade {

	private static final long serialVersionUID = 8545766028183007359L;
	
	public ArrayList<String> arquivos;
	
	public int intervalo_segundos;
	public boolean passar_automaticamente;
	public boolean fullscreen;
	public boolean mostrar_controles;
	
	public InteratividadeImagem() {
		arquivos = new ArrayList<String>();
	}
	
	public String dir_images(Context context) {
		String path;
		// Per-page editions keep images in the page's files folder, and others keep them in one
		// image folder for the whole edition.
		if (pagina.edicao.downloadPorPagina(context))
			path = pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files";
		else
			path = pagina.edicao.pathDirectory(context)+"/image";
		return path;
	}
	
}
