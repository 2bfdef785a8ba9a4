/*
 * Pairs an edition with the ImageView that shows its header image, so a loaded image lands on the
 * right view.
 */
package com.velverel.TNRMagazine;

import android.widget.ImageView;

/**
 * An edition and the view that shows its header image.
 */
class CapaEdicao {
	public Edicao edicao;
	public ImageView view;

	public CapaEdicao(Edicao e, ImageView v) {
		edicao = e;
		view = v;
	}
}
