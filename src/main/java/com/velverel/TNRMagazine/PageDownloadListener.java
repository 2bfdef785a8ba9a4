/*
 * Callback receiving a Pagina once that page's download completes.
 */
package com.velverel.TNRMagazine;

interface PageDownloadListener {
	public void onPageDownloaded(Pagina pagina);
}
