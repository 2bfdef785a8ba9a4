/*
 * Two notices TilesWorker sends to its user: a redraw is needed, and the work is done.
 */
package com.velverel.TNRMagazine;

/**
 * TilesWorker's callbacks, both called from the worker thread.
 */
interface Callbacks {
	public void onInvalidate();
	public void onFinished();
}
