/*
 * Callback with one no-argument method, onMoved, for movement notifications.
 */
package com.velverel.TNRMagazine;

interface MoveOrZoomListener {
	public void onMoved();
}
