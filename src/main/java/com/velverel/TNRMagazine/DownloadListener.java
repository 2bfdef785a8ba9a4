/*
 * Notices about one edition's download, keyed by edition id: start, progress steps, first page
 * ready, and the end with its result.
 */
package com.velverel.TNRMagazine;

/**
 * What DownloadService tells about one edition's download, from its worker thread.
 */
interface DownloadListener {
	public void onDownloadStarted(int edicao_id);
	public void onDownloadProgress(int progress, int edicao_id);
	public void onDownloadedFirstPage(int edicao_id);
	public void onFinishedDownload(int edicao_id, boolean result);
}
