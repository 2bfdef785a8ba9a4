/*
 * Text-box interaction holding HTML, font size, background colour, typeface and background image
 * path, with setters that parse colour and font names.
 */
package com.velverel.TNRMagazine;

import android.graphics.Color;
import android.graphics.Typeface;

class InteratividadeBoxTexto extends Interatividade {

	private static final long serialVersionUID = 7582991052374841106L;

	public String html;
	public int font_size;
	public int cor_fundo;
	public Typeface fonte;
	public String path_imagem_fundo;
	
	public void setColor(String cor) {
		// Input order is r,g,b,a, so "255,0,0,128" yields a half-transparent red, while Color.argb
		// takes alpha first.
		cor_fundo = Color.argb(Integer.parseInt(cor.split(",")[3]), 
				               Integer.parseInt(cor.split(",")[0]),
				               Integer.parseInt(cor.split(",")[1]),
				               Integer.parseInt(cor.split(",")[2]));
	}

	public void setFonte(String nome) {
		// Any other name leaves fonte unchanged.
		if (nome.equals("sans-serif"))
			fonte = Typeface.SANS_SERIF;
		else if (nome.equals("serif"))
			fonte = Typeface.SERIF;
		else if (nome.equals("monospace"))
			fonte = Typeface.MONOSPACE;
	}
	
}
