/*
 * Serializable base record for an interactive area on a page, holding its type, frame text, target
 * and parsed rectangle.
 */
package com.velverel.TNRMagazine;

import android.graphics.Rect;

import java.io.Serializable;

class Interatividade implements Serializable {

	private static final long serialVersionUID = -936255554978920970L;	
	
	public int id;
	public String tipo;
	public String frame;
	public Rect box=null;
	public Pagina pagina;
	public String irpara;
	public String ancora;
	public boolean esconder_icone;
	
	public int irpara() {
		return Integer.parseInt(irpara);
	}
	
	public void setBox() {
		// Strips the braces and reads x,y,width,height: "{10,20,30,40}" becomes Rect(10,20,40,60),
		// with right and bottom being origin plus size.
		frame = frame.replace("{", "");
		frame = frame.replace("}", "");
		String[] arr = frame.split(",");
		box = new Rect(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[0])+Integer.parseInt(arr[2]), Integer.parseInt(arr[1])+Integer.parseInt(arr[3]));		
	}
	
	public String nomeIcone() {
		return "ix_" + tipo + "_small.png";
	}
	
}
