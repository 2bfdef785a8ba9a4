/*
 * Callback invoked with the interaction that was clicked on a page.
 */
package com.velverel.TNRMagazine;

interface InteratividadeListener {
	public void onClick(Interatividade inter);
}
