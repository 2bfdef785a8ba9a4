/*
 * Video interaction with playback options and a source kind. file_video builds a local path from
 * path_ou_url, in the page folder for per-page editions or in the edition's video folder
 * otherwise.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

import java.io.File;

class InteratividadeVideo extends Interatividade {

	private static final long serialVersionUID = 5298850710730760686L;

	public static final int ARQUIVO = 0;
	public static final int YOUTUBE = 1;
	public static final int STREAMING = 2;
	
	public String path_ou_url;
	public String path_preview;
	public boolean loop;
	public boolean autoplay;
	public boolean fullscreen;
	public int origem;
	public boolean mostrar_controles;
	
	public void setOrigem(String nome) {
		// Unknown names leave origem unchanged, and it starts at ARQUIVO because int fields
		// default to 0.
		if (nome.equals("arquivo"))
			origem = ARQUIVO;
		else if (nome.equals("youtube"))
			origem = YOUTUBE;
		else if (nome.equals("streaming"))
			origem = STREAMING;
	}
	
	public File file_video(Context context) {
		File file;
		if (pagina.edicao.downloadPorPagina(context))
			file = new File(pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files/" + path_ou_url);
		else
			file = new File(pagina.edicao.pathDirectory(context)+"/video/"+path_ou_url);
		return file;
	}
	
}
