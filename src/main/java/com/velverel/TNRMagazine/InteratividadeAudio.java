/*
 * Audio interaction that resolves its file either inside the page's own folder or in the edition's
 * shared audio folder, depending on whether the edition downloads per page.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

import java.io.File;

class InteratividadeAudio extends Interatividade {

	private static final long serialVersionUID = -2428889166139146568L;

	public String path_ou_url;
	public int origem;
	public boolean autoplay;
	
	public File file_audio(Context context) {
		File file;
		if (pagina.edicao.downloadPorPagina(context))
			file = new File(pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files/" + path_ou_url);
		else
			file = new File(pagina.edicao.pathDirectory(context)+"/audio/"+path_ou_url);
		return file;
	}
	
}
