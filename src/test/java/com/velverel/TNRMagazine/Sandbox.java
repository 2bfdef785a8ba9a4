/*
 * Shared setup for the Robolectric tests. app() puts the process in a known state: it nulls the
 * PublicacaoManager and LoginManager singletons, empties PaginasManager's instance map and
 * DownloadService's listener lists, and hands the Application to each manager, so it must run
 * before any of them is used. ate drives the main looper while other threads finish, and reset and
 * get reach private static fields by reflection.
 */
package com.velverel.TNRMagazine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Test helpers: the app's static singletons cleared between tests, the stand-in's data and state
 * folders, and waiting for background work.
 */
class Sandbox {
	/**
	 * Folder of the served files: Titulo.json and the edition folders such as 101/Edicao.json.
	 */
	static final File DATA = new File("stubs/data/bucket/12/34");
	/**
	 * Files written on the server side during tests, such as the subscriber list and the queued
	 * messages.
	 */
	static final File STATE = new File("stubs/state");

	static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		// Storage is marked mounted because edition files and videos resolve under
		// getExternalFilesDir.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		reset(PublicacaoManager.class, "instance");
		reset(LoginManager.class, "instance");
		((Map<?, ?>) get(PaginasManager.class, "instances")).clear();
		PublicacaoManager.setContext(app);
		PaginasManager.setContext(app);
		LoginManager.init(app);
		Splash.init(app);
		Estatisticas.context = app;
		DownloadService.listeners.clear();
		// Every source gets media info of 3000 ms so ShadowMediaPlayer can prepare audio; a test
		// may replace the provider, and the next app() call restores this one.
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3000, 0));
		DownloadService.pageListeners.clear();
		return app;
	}

	/** Puts a JSON file of the stand-in's bucket in the app's cache, as a past start left it. */
	static void cache(String nome, String arquivo) throws Exception {
		Files.copy(new File(DATA, arquivo).toPath(), RuntimeEnvironment.getApplication().getFileStreamPath(nome).toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}

	static Edicao edicao(int id) {
		return PublicacaoManager.getInstance(false).findEdicao(id);
	}

	/** Downloads the edition through DownloadService, as the newsstand starts it. */
	static Edicao baixar(int id) throws Exception {
		Edicao e = edicao(id);
		// The edition's PaginasManager is made to exist before DownloadService starts on it.
		PaginasManager.getInstance(e, false);
		org.robolectric.Robolectric.buildService(DownloadService.class, new android.content.Intent().putExtra("edicao", e)).create().startCommand(0, 1);
		// The service works on other threads; this returns once the edition is marked downloaded.
		ate(() -> e.jaBaixado(RuntimeEnvironment.getApplication()));
		return e;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	static void ate(Callable<Boolean> condicao) throws Exception {
		// 400 rounds of 100 ms looper time and a 50 ms real sleep each: up to 40 s on the looper
		// clock and about 20 s of real time, so other threads get time to post back to the main
		// thread.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (condicao.call())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("a condicao nao chegou");
	}

	/** Replaces a file of the stand-in's data (null removes it) until the returned restorer runs. */
	static AutoCloseable trocar(File f, String conteudo) throws Exception {
		final byte[] antes = Files.readAllBytes(f.toPath());
		if (conteudo == null)
			f.delete();
		else
			Files.write(f.toPath(), conteudo.getBytes("UTF-8"));
		// The restorer writes the saved bytes back, recreating the file if it was deleted.
		return () -> Files.write(f.toPath(), antes);
	}

	static void reset(Class<?> c, String campo) {
		try {
			Field f = c.getDeclaredField(campo);
			f.setAccessible(true);
			// Only static fields work here, since the receiver passed is null.
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object get(Class<?> c, String campo) {
		try {
			Field f = c.getDeclaredField(campo);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
