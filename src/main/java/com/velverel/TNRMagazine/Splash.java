/*
 * Keeps splash duration and version in static fields, loaded by init from the "splash" preferences
 * with defaults 2000 and 4. setDuracaoAndVersao updates the duration in memory and, when the
 * version changes, downloads a new splash.png into private storage on a background thread, saving
 * both values only after the download returns. init must run first, since that thread uses the
 * stored context and preferences.
 */
package com.velverel.TNRMagazine;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileOutputStream;

public class Splash {

	public static String SETTINGS = "splash";
	private static final int VERSAO_INICIAL_SPLASH = 4;
	
	public static int duracao;
	public static int versao;
	
	private static SharedPreferences shared;
	private static Context context;
	
	public static void init(Context context) {
		Splash.context = context;
		Splash.shared = context.getSharedPreferences(Splash.SETTINGS, Context.MODE_PRIVATE);
		Splash.duracao = Splash.shared.getInt("duracao", 2000);
		Splash.versao = Splash.shared.getInt("versao", VERSAO_INICIAL_SPLASH);
	}
	
	public static void setDuracaoAndVersao(int duracao, int versao) {
		// A duration change alone is not saved; it is stored only together with a version change.
		Splash.duracao = duracao;
		// An equal version keeps the current splash.png: stored 4 and incoming 4 skip the
		// download.
		if (Splash.versao != versao) {
			Splash.versao = versao;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// If the download throws, the preferences keep the old version, so the
						// next init reloads it and a later call downloads again; in this process
						// the new version is already in memory and won't retry.
						FileOutputStream out = context.openFileOutput("splash.png", Context.MODE_PRIVATE);
						Downloader.downloadFile(out, "https://media.revistas.example/media/splashs/splash_"+Integer.toString(Constants.TITULO_ID)+".png");		
						SharedPreferences.Editor editor = shared.edit();
						editor.putInt("duracao",  Splash.duracao);
						editor.putInt("versao",  Splash.versao);
						editor.commit();
					} catch (Exception e) {
						
					}
				}
			});
			t.start();			
		}
	}
	
	
}
