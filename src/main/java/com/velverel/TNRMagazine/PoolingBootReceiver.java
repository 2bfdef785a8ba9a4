/*
 * Re-arms the polling alarm through ServicePoolingAlarm only when the "notificacoes_permitidas"
 * preference is true; a preference that was never saved reads as false and leaves the alarm off.
 */
package com.velverel.TNRMagazine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class PoolingBootReceiver extends BroadcastReceiver{
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(PoolingUtils.PREFS_NAME, 0);
        boolean permitido = settings.getBoolean("notificacoes_permitidas", false);
        
        // se nao permitido, retorna
        if (!permitido) {
        	return;
        }
		
		ServicePoolingAlarm.setup(context);
	}
	
}
