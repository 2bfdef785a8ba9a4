/*
 * HTML interaction whose zip archive and index.html live under the page's files folder in the
 * edition directory; setNome must run before file_zip, since file_zip reads zip.
 */
package com.velverel.TNRMagazine;

import android.content.Context;

import java.io.File;

class InteratividadeHTML extends Interatividade {

	private static final long serialVersionUID = 2060090499238197536L;
	public String zip;
	public String path;
	
	public void setNome(String zipname, String name, Context context) {
		zip = zipname;
		// The page is read from name/index.html, a folder separate from the zip file name.
		path = pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files/" + name + "/index.html";		
	}
	
	public String base_path(Context context) {
		return pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files/";		
	}
	
	public File file_zip(Context context) {
		return new File(pagina.edicao.pathDirectory(context)+"/"+pagina.prefixo_arquivo + "/files/"+zip);
	}
		
}
