/*
 * Opens the viewer on edition 101 and shares the current page through the share dialog's list,
 * where item 0 is Twitter and item 1 is Facebook. entrar plays the browser's part: it fetches the
 * sign-in page without following redirects and hands the redirect target to the webview's client,
 * which must claim it. conferir waits for the success dialog and then compares the newest recorded
 * post with the expected message and the page's tile.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.WebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the current page to Twitter and Facebook, signing in inside the app.
 */
@RunWith(RobolectricTestRunner.class)
public class CompartilharTest {
	ViewerActivity v;

	@Before
	public void setUp() throws Exception {
		ViewerTest t = new ViewerTest();
		t.setUp();
		v = t.abrir().get();
	}

	void compartilhar(int servico) {
		v.findViewById(R.id.share).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d).clickOnItem(servico);
		Sandbox.idle();
	}

	/** What the browser in the webview does: the sign-in page sends it on to the app's address. */
	static void entrar(WebView web) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		con.setInstanceFollowRedirects(false);
		// A 302 means the sign-in page redirected onward to the callback address.
		assertEquals(302, con.getResponseCode());
		// The Location header is the assertion message, so a failure shows where the redirect
		// pointed.
		assertTrue(con.getHeaderField("Location"), shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, con.getHeaderField("Location")));
	}

	static File ultimaPostagem(String servico) {
		File[] posts = new File(Sandbox.STATE, servico).listFiles();
		// Post folders are sorted by name, and the last one is taken as the newest.
		Arrays.sort(posts);
		return posts[posts.length - 1];
	}

	void conferir(String servico) throws Exception {
		Sandbox.ate(() -> ShadowDialog.getLatestDialog() != null && v.getString(R.string.dialog_sucesso).equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
		File post = ultimaPostagem(servico);
		assertTrue(new String(Files.readAllBytes(new File(post, "mensagem.txt").toPath()), "UTF-8").startsWith("Estou lendo a revista TNR Magazine"));
		File tile = new File(ViewerActivity.edicao.pathDirectory(v), "001/101_001_25_1_1.jpg");
		// The shared image must match the page's tile byte for byte.
		assertArrayEquals(Files.readAllBytes(tile.toPath()), Files.readAllBytes(new File(post, "imagem.jpg").toPath()));
	}

	@Test
	public void twitter() throws Exception {
		// the insert beside page 2 has been made, and the sign-in still goes through the activity's webview
		ViewerActivity.mPager.setCurrentItem(1, false);
		ViewerActivity.mPager.setCurrentItem(0, false);
		Sandbox.idle();
		compartilhar(0);
		WebView web = (WebView) v.findViewById(R.id.webview);
		// Sign-in starts on a background thread, so the test waits for the authorisation page to
		// load.
		Sandbox.ate(() -> shadowOf(web).getLastLoadedUrl() != null);
		entrar(web);
		conferir("twitter");
		// The webview is hidden again once sign-in finishes.
		assertEquals(android.view.View.GONE, web.getVisibility());
	}

	@Test
	public void facebook() throws Exception {
		compartilhar(1);
		Dialog login = ShadowDialog.getLatestDialog();
		entrar((WebView) login.findViewById(R.id.webview));
		Sandbox.idle();
		// Facebook signs in inside a separate dialog, which closes once the redirect is caught.
		assertFalse(login.isShowing());
		conferir("facebook");
	}

	@Test
	public void postagemRecusadaMostraOErro() throws Exception {
		// A stored token that the server refuses skips sign-in, so it is the post itself that
		// fails.
		v.getSharedPreferences("facebook", 0).edit().putString("access_token", "vencido").commit();
		// A second viewer is opened so it reads the token written above; the instance initialiser
		// sets the fields that setUp would.
		ViewerActivity v2 = new ViewerTest() {{ app = Sandbox.app(); e = Sandbox.edicao(101); }}.abrir().get();
		v = v2;
		compartilhar(1);
		Sandbox.ate(() -> "Erro ao enviar para o Facebook".equals(ShadowToast.getTextOfLatestToast()));
	}
}
