/*
 * Signs the reader in to the Graph API and posts to it. showAuthorization opens a dialog whose
 * webview loads the OAuth page asking for a token in the URL. When the page redirects to REDIRECT,
 * the token is pulled out and kept in the "facebook" preferences, where isAuthorized and post read
 * it. post sends its name/value pairs as a multipart form with that token in the query string and
 * returns the reply text.
 */
package api;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velverel.TNRMagazine.R;
import com.velverel.TNRMagazine.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The Graph API for the reader's account: sign-in in a webview dialog that keeps the token it
 * gets, and posts with form fields and files.
 */
public class Facebook {

	private static final String REDIRECT = "https://www.facebook.com/connect/login_success.html";

	private Context context;
	private String appId;
	private SharedPreferences prefs;

	public Facebook(Context context, String appId, String secret) {
		this.context = context;
		this.appId = appId;
		prefs = context.getSharedPreferences("facebook", 0);
	}

	public boolean isAuthorized() {
		return prefs.getString("access_token", null) != null;
	}

	/**
	 * The dialog closes when the sign-in ends, with the token kept or not.
	 */
	public Dialog showAuthorization(String permissions) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.webview_dialog);
		WebView webview = (WebView) dialog.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Pages other than the redirect load in the webview as usual.
				if (!url.startsWith(REDIRECT))
					return false;
				// The token comes back in the fragment, so '#' becomes '?' to let Uri read it as a
				// query parameter; e.g. login_success.html#access_token=abc&expires_in=5 yields
				// abc.
				String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
				if (token != null)
					prefs.edit().putString("access_token", token).commit();
				dialog.dismiss();
				// Returning true keeps the webview from loading the redirect page itself.
				return true;
			}
		});
		try {
			webview.loadUrl("https://www.facebook.com/dialog/oauth?client_id=" + appId + "&response_type=token&display=touch"
					+ "&scope=" + URLEncoder.encode(permissions, "UTF-8") + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		dialog.show();
		return dialog;
	}

	/**
	 * params are name/value pairs; an InputStream value is sent as a file. A refused post throws.
	 */
	public String post(String path, Object... params) throws IOException {
		// The boundary changes with each call because it carries the current time.
		String fronteira = "----tnrmagazine" + System.currentTimeMillis();
		// With no token kept, an empty access_token is sent.
		HttpURLConnection con = (HttpURLConnection) new URL("https://graph.facebook.com/" + path + "?access_token="
				+ URLEncoder.encode(prefs.getString("access_token", ""), "UTF-8")).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + fronteira);
		DataOutputStream out = new DataOutputStream(con.getOutputStream());
		// Params are read two at a time, and a trailing name with no value is skipped; e.g. three
		// params send only the first pair.
		for (int i = 0; i + 1 < params.length; i += 2) {
			out.writeBytes("--" + fronteira + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"");
			// A stream is sent as a file part named after its field and is closed here once
			// copied.
			if (params[i + 1] instanceof InputStream) {
				out.writeBytes("; filename=\"" + params[i] + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
				InputStream in = (InputStream) params[i + 1];
				Utils.copiar(in, out);
				in.close();
			} else
				out.write(("\r\n\r\n" + params[i + 1]).getBytes("UTF-8"));
			out.writeBytes("\r\n");
		}
		// The closing boundary, with its trailing dashes, ends the form.
		out.writeBytes("--" + fronteira + "--\r\n");
		out.close();
		// The status is read only after the body is closed; any code but 200 throws.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("Graph API respondeu " + con.getResponseCode());
		ByteArrayOutputStream resposta = new ByteArrayOutputStream();
		InputStream in = con.getInputStream();
		Utils.copiar(in, resposta);
		in.close();
		return resposta.toString("UTF-8");
	}
}
