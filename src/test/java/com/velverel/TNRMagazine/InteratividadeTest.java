/*
 * Opens edition 101 in ViewerActivity through ViewerTest's setup and taps each interactive item at
 * the centre of its box. It then checks what the activity starts or shows: a browser intent, the
 * audio popup and its MediaPlayer, an inline VideoPlayer or a video intent, and the image gallery.
 * The pager and the MediaPlayer are static fields of ViewerActivity, so the helpers read them
 * directly.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/**
 * Each kind of interactive item, tapped on its page.
 */
@RunWith(RobolectricTestRunner.class)
public class InteratividadeTest {
	ViewerActivity v;

	@Before
	public void setUp() throws Exception {
		// ViewerTest's own setUp resets the singletons and downloads edition 101 before abrir
		// opens it.
		ViewerTest t = new ViewerTest();
		t.setUp();
		// Without this, a player left by an earlier test would make audio() non-null before any
		// tap.
		Sandbox.reset(ViewerActivity.class, "mediaPlayer");
		v = t.abrir().get();
	}

	TouchImageView pagina(int posicao) {
		// Smooth scroll is off and the looper idles, so currentPage and its TouchImageView are in
		// place before the lookup by the Pagina's id.
		ViewerActivity.mPager.setCurrentItem(posicao, false);
		Sandbox.idle();
		return (TouchImageView) v.findViewById(ViewerActivity.mPager.currentPage.id);
	}

	/**
	 * posicao is the pager position and item the index in that page's interatividades list.
	 */
	void tocar(int posicao, int item) {
		TouchImageView p = pagina(posicao);
		ViewerTest.tocar(p, ViewerActivity.mPager.currentPage.interatividades.get(item));
		Sandbox.idle();
	}

	Intent iniciada() {
		return shadowOf(v).getNextStartedActivity();
	}

	static MediaPlayer audio() {
		return (MediaPlayer) Sandbox.get(ViewerActivity.class, "mediaPlayer");
	}

	@Test
	public void linkAbreONavegador() throws Exception {
		tocar(0, 1);
		Intent i = iniciada();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://www.revistas.example/materia", i.getDataString());
		// The target is changed in place to check that an https link also goes to ACTION_VIEW
		// unchanged.
		ViewerActivity.mPager.currentPage.interatividades.get(1).irpara = "https://www.revistas.example/materia";
		Thread.sleep(350); // not a double tap
		tocar(0, 1);
		assertEquals("https://www.revistas.example/materia", iniciada().getDataString());
	}

	@Test
	public void audioTocaComOPopup() {
		tocar(0, 2);
		assertTrue(audio().isPlaying());
		assertEquals(View.VISIBLE, v.findViewById(R.id.popup_audio).getVisibility());
		v.findViewById(R.id.playpause).performClick();
		assertFalse(audio().isPlaying());
		MediaPlayer primeiro = audio();
		pagina(3); // its audio starts by itself and the first player is let go
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(primeiro).getState());
	}

	@Test
	public void audioIlegivelNaoAbreOPopup() {
		// With no media info for any source the player cannot be set up, so the viewer leaves
		// mediaPlayer null and keeps the popup gone.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> null);
		tocar(0, 2);
		assertNull(audio());
		assertEquals(View.GONE, v.findViewById(R.id.popup_audio).getVisibility());
	}

	@Test
	public void videoTocaNaPaginaOuEmTelaCheia() throws Exception {
		tocar(1, 0);
		VideoPlayer vp = (VideoPlayer) v.findViewById(21);
		assertEquals(View.VISIBLE, vp.getVisibility());
		// Playback starts later on the looper, so the test waits until the VideoView reaches START
		// before reading its URI.
		Sandbox.ate(() -> shadowOf((VideoView) vp.findViewById(R.id.video)).getCurrentVideoState() == ShadowVideoView.START);
		assertTrue(shadowOf((VideoView) vp.findViewById(R.id.video)).getVideoURIString().endsWith("/101/002/files/video.mp4"));

		tocar(3, 1);
		Intent i = iniciada();
		assertEquals("video/*", i.getType());
		assertTrue(i.getDataString().endsWith("/101/003/files/video.mp4"));
	}

	@Test
	public void imagemAbreAGaleria() {
		tocar(1, 1);
		Intent i = iniciada();
		assertEquals(ImagesActivity.class.getName(), i.getComponent().getClassName());
		// The started intent is fed to a real ImagesActivity to check that it carries both image
		// files of this item.
		ImagesActivity galeria = Robolectric.buildActivity(ImagesActivity.class, i).setup().visible().get();
		Sandbox.idle();
		assertEquals(2, galeria.mPager.getAdapter().getCount());
	}

	@Test
	public void audioAutomaticoTocaAoMostrarAPagina() {
		assertNull(audio()); // page 1's audio waits for a tap
		// Showing position 3 starts its audio with no tap.
		pagina(3);
		assertTrue(audio().isPlaying());
	}
}
