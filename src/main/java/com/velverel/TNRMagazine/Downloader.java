/*
 * Fetches a URL's body into a stream with a plain GET.
 */
package com.velverel.TNRMagazine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {

	/**
	 * Copies the body of a GET on url into out and closes out; anything but 200 throws.
	 */
	public static void downloadFile(OutputStream out, String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + con.getResponseCode() + " em " + url);
			InputStream in = con.getInputStream();
			Utils.copiar(in, out);
			in.close();
		} finally {
			out.close();
			con.disconnect();
		}
	}
}
