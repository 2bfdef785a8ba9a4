/*
 * Signs the reader in to Twitter with OAuth and posts status updates with an image, running each
 * network step on its own thread. autenticar fetches a request token and then, on the UI thread,
 * opens the authorisation page in the activity's webview. When that page redirects to the callback
 * address, concluirAutenticacao trades the verifier for an access token and stores it. Results
 * reach the callbacks field from background threads, so it must be set before autenticar or post
 * is called.
 */
package com.velverel.TNRMagazine;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Posts to the reader's Twitter account: signs in inside the activity's webview (OAuth) and keeps
 * the access token in the preferences.
 */
public class Twitter {

	/**
	 * Redirect address handed to Twitter; the webview watches for URLs that start with it to catch
	 * the end of sign-in.
	 */
	private static final String CALLBACK = "tnrmagazine://twitter";

	/**
	 * Must be set by the caller first; every result is delivered on a background thread, never on
	 * the UI thread.
	 */
	public TwitterCallbacks callbacks;
	private Activity activity;
	private SharedPreferences prefs;
	private twitter4j.Twitter twitter;
	/**
	 * Held between autenticar and concluirAutenticacao, because the access-token exchange needs
	 * the same request token the authorisation page was opened with.
	 */
	private RequestToken requestToken;

	public Twitter(Activity activity) {
		this.activity = activity;
		prefs = activity.getSharedPreferences("twitter", 0);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(Constants.twitterKey, Constants.twitterSecret);
		// A stored token is applied at construction, so a new instance made after sign-in can post
		// without asking again.
		if (autenticado())
			twitter.setOAuthAccessToken(new AccessToken(prefs.getString("token", null), prefs.getString("secret", null)));
	}

	public boolean autenticado() {
		// Only the token key is checked; the secret is written alongside it in the same commit.
		return prefs.getString("token", null) != null;
	}

	public void autenticar() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Network call, kept off the UI thread; on failure it reports false and the
					// webview is never shown.
					requestToken = twitter.getOAuthRequestToken(CALLBACK);
				} catch (Exception e) {
					callbacks.onTerminouAutenticacao(false);
					return;
				}
				// Views may only be touched on the UI thread, so the webview setup is posted
				// there.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						WebView webview = (WebView) activity.findViewById(R.id.webview);
						webview.setWebViewClient(new WebViewClient() {
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// Other pages of the sign-in flow load normally inside the
								// webview.
								if (!url.startsWith(CALLBACK))
									return false;
								// When the reader refuses access there is no oauth_verifier
								// parameter, so the verifier is null, which concluirAutenticacao
								// reports as a failure.
								concluirAutenticacao(Uri.parse(url).getQueryParameter("oauth_verifier"));
								// Returning true keeps the webview from trying to load the app's
								// own callback scheme.
								return true;
							}
						});
						webview.setVisibility(View.VISIBLE);
						webview.loadUrl(requestToken.getAuthorizationURL());
					}
				});
			}
		}).start();
	}

	private void concluirAutenticacao(final String verifier) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// A null verifier is turned into an exception so it takes the same failure
					// path as a network error.
					if (verifier == null)
						throw new IllegalStateException("autorizacao negada");
					AccessToken token = twitter.getOAuthAccessToken(requestToken, verifier);
					// commit writes synchronously, so autenticado is already true when the success
					// callback runs.
					prefs.edit().putString("token", token.getToken()).putString("secret", token.getTokenSecret()).commit();
				} catch (Exception e) {
					callbacks.onTerminouAutenticacao(false);
					return;
				}
				// Kept outside the try, so an exception thrown by the callback itself is not
				// turned into a second, failed result.
				callbacks.onTerminouAutenticacao(true);
			}
		}).start();
	}

	public void post(final String message, final File image) {
		new Thread(new Runnable() {
			public void run() {
				boolean ok;
				try {
					// The image file is attached as media to the status; any exception from the
					// update is printed and ends as false.
					twitter.updateStatus(new StatusUpdate(message).media(image));
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				// Exactly one result is reported per post call.
				callbacks.onTerminouPostagem(ok);
			}
		}).start();
	}
}
