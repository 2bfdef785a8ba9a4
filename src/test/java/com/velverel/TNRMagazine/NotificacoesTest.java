/*
 * Exercises the polling path for new editions: an alarm broadcast reaches PoolingAlarmReceiver,
 * which starts PoolingService. The service checks the server's edition list, posts a notification
 * that opens BancaActivity and flushes the statistics buffer into the queue folder under
 * Sandbox.STATE. Other tests cover the six-hour check, the one-time permission question that arms
 * or skips the alarm, the boot receiver, and a new splash image fetched when the title's splash
 * version rises. mensagens and abertos read the results from disk: the queued messages in
 * file-name order, and the open descriptors on the buffer file.
 */
package com.velverel.TNRMagazine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * New-edition notifications, the statistics sent to SQS, and the splash update.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificacoesTest {
	/**
	 * Each queued message is a file in this folder holding Base64 text, which mensagens decodes
	 * back to JSON.
	 */
	static final File FILA = new File(Sandbox.STATE, "sqs/000000000000/estatisticas_" + Constants.TITULO_ID);
	Application app;
	NotificationManager notificacoes;

	@Before
	public void setUp() {
		app = Sandbox.app();
		notificacoes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The alarm fires: the receiver starts PoolingService, which the test runs as the system would. */
	void alarme() throws Exception {
		app.sendBroadcast(new Intent(app, PoolingAlarmReceiver.class));
		Sandbox.idle();
		Intent servico = shadowOf(app).getNextStartedService();
		assertEquals(PoolingService.class.getName(), servico.getComponent().getClassName());
		// startCommand(0, 1) gives no flags and start id 1, and runs onStartCommand on the test
		// thread.
		Robolectric.buildService(PoolingService.class, servico).create().startCommand(0, 1);
	}

	List<String> mensagens() throws Exception {
		List<String> m = new ArrayList<String>();
		File[] arquivos = FILA.listFiles();
		if (arquivos != null) {
			// Sorting by name gives a fixed order, and the test takes the last file as the message
			// just sent.
			Arrays.sort(arquivos);
			for (File f : arquivos)
				m.add(new String(Base64.decode(Files.readAllBytes(f.toPath()), Base64.DEFAULT), "UTF-8"));
		}
		return m;
	}

	/** How many of this process's open file descriptors point at the file. */
	static long abertos(File f) throws Exception {
		// The canonical path is needed because the links under /proc/self/fd point to the real
		// file, and a relative path would never match.
		java.nio.file.Path alvo = f.getCanonicalFile().toPath();
		long n = 0;
		// Each entry is a symbolic link to whatever that descriptor has open.
		for (File fd : new File("/proc/self/fd").listFiles())
			try {
				if (Files.readSymbolicLink(fd.toPath()).equals(alvo))
					n++;
			} catch (java.io.IOException e) {
				// closed while listed
			}
		return n;
	}

	@Test
	public void edicaoNovaNotificaEEnviaAsEstatisticas() throws Exception {
		Estatisticas.saveMessage(Estatisticas.prepareJsonData("teste_notificacao", 101));
		// saveMessage must have closed the buffer file: no descriptor of this process may still
		// point at it.
		assertEquals(0, abertos(app.getFileStreamPath(Estatisticas.NOME_BUFFER)));
		// Sandbox does not clear the queue folder, so messages left by earlier tests are counted
		// first.
		int antes = mensagens().size();
		alarme();
		Sandbox.ate(() -> shadowOf(notificacoes).size() == 1);
		assertEquals(app.getString(R.string.nova_edicao), shadowOf(notificacoes.getActiveNotifications()[0].getNotification()).getContentText());
		Intent abre = shadowOf(shadowOf(notificacoes).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(BancaActivity.class.getName(), abre.getComponent().getClassName());
		// The buffer file is deleted once its contents are sent, so its absence marks the flush;
		// exactly one new message follows.
		Sandbox.ate(() -> !app.getFileStreamPath(Estatisticas.NOME_BUFFER).exists());
		assertEquals(antes + 1, mensagens().size());
		// A message is a JSON array of events, and the one saved above is its first element.
		JSONArray enviado = new JSONArray(mensagens().get(mensagens().size() - 1));
		assertEquals("teste_notificacao", enviado.getJSONObject(0).getString("relatar"));
	}

	@Test
	public void semEdicaoNovaOuDentroDeSeisHorasNadaAcontece() throws Exception {
		// The list just fetched is saved, so comparing the server's list against it finds nothing
		// new and posts nothing.
		PoolingUtils.init(app);
		PoolingUtils.updateEdicoesDoServidor();
		PoolingUtils.salvarEdicoes();
		PoolingUtils.checarNovasEdicoes();
		assertEquals(0, shadowOf(notificacoes).size());
		// a check within six hours asks nothing
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().clear().putLong("ultimaChecagem", System.currentTimeMillis()).commit();
		PoolingUtils.checarNovasEdicoesIfPeriodo();
		assertEquals(0, shadowOf(notificacoes).size());
	}

	AlarmManager alarmes() {
		return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void permissaoSimArmaOAlarmeENaoNao() throws Exception {
		PublicacaoManager.getInstance(false);
		BancaTest.banca();
		// With no notificacoes_permitidas stored, opening the newsstand asks for permission.
		AlertDialog pergunta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.notificacoes_titulo_permitir), shadowOf(pergunta).getTitle());
		pergunta.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Sandbox.idle();
		// The default of true makes this fail if declining stored nothing.
		assertFalse(app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).getBoolean("notificacoes_permitidas", true));
		assertNull(shadowOf(alarmes()).getNextScheduledAlarm());
		// asked only once
		ShadowAlertDialog.reset();
		BancaTest.banca();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Clearing the preferences brings the question back; accepting arms the alarm and sets
		// ja_instalado.
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().clear().commit();
		BancaTest.banca();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Sandbox.ate(() -> shadowOf(alarmes()).getNextScheduledAlarm() != null);
		assertTrue(app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).getBoolean("ja_instalado", false));
	}

	@Test
	public void bootRearmaSoQuandoPermitido() {
		// Called directly with nothing stored, the boot receiver schedules nothing; after the flag
		// is set, a real broadcast limited to this package reaches it and arms the alarm.
		new PoolingBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(alarmes()).getNextScheduledAlarm());
		app.getSharedPreferences(PoolingUtils.PREFS_NAME, 0).edit().putBoolean("notificacoes_permitidas", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		Sandbox.idle();
		assertNotNull(shadowOf(alarmes()).getNextScheduledAlarm());
	}

	@Test
	public void splashNovoBaixadoEMostradoNaProximaVez() throws Exception {
		String titulo = new String(Files.readAllBytes(new File(Sandbox.DATA, "Titulo.json").toPath()), "UTF-8");
		// The cached title JSON is rewritten with versao_splash raised from 4 to 5 before the
		// forced read of the publication.
		Files.write(app.getFileStreamPath("cache_json_34").toPath(), titulo.replace("\"versao_splash\": 4", "\"versao_splash\": 5").getBytes("UTF-8"));
		PublicacaoManager.getInstance(true);
		// The wait ends when Splash's settings record version 5; the saved splash.png must then
		// match the served image byte for byte.
		Sandbox.ate(() -> app.getSharedPreferences(Splash.SETTINGS, 0).getInt("versao", 0) == 5);
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/media/splashs/splash_34.png").toPath()),
				Files.readAllBytes(app.getFileStreamPath("splash.png").toPath()));
		SplashActivity s = Robolectric.buildActivity(SplashActivity.class).create().get();
		// A new SplashActivity shows the saved file, and the asserted bitmap height of 500 checks
		// that it was decoded.
		assertEquals(500, ((BitmapDrawable) s.img.getDrawable()).getBitmap().getHeight());
	}
}
