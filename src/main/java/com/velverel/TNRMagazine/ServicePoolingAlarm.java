package com.velverel.TNRMagazine;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

class ServicePoolingAlarm
{
    // Setup a recurring alarm every six hours, first firing after two minutes
    public static void setup(Context contexto)
    {
        // Construct an intent that will execute the PoolingAlarmReceiver
        AlarmManager alarmMgr = (AlarmManager)contexto.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(contexto, PoolingAlarmReceiver.class);
        // Request code 0 and flags 0 give the same PendingIntent on each call, so calling setup
        // again replaces the alarm instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(contexto, 0, intent, 0);

        // ELAPSED_REALTIME does not wake the device. A due alarm fires on the next wake.
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2*60*1000, 6*60*60*1000, alarmIntent);
    }
}
