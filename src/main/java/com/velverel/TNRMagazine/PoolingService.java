/*
 * Runs one check for new editions per start command. PoolingUtils is first initialised with the
 * application context. The check then runs on its own thread, and the service stops when the check
 * returns or throws.
 */
package com.velverel.TNRMagazine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by PoolingAlarmReceiver: checks the server for new editions off the UI thread, then
 * stops.
 */
public class PoolingService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so no binder is offered.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// PoolingUtils must be initialised before the check runs, so this happens on the calling
		// thread before the worker starts.
		PoolingUtils.init(getApplicationContext());
		new Thread(new Runnable() {
			public void run() {
				try {
					PoolingUtils.checarNovasEdicoesIfPeriodo();
				} finally {
					// Placed in finally so the service stops even when the check throws.
					stopSelf();
				}
			}
		}).start();
		// If the process is killed, the system does not recreate the service to finish this start.
		return START_NOT_STICKY;
	}
}
