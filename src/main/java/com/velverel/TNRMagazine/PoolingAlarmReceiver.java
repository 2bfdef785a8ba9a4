/*
 * On each alarm broadcast, sets up PoolingUtils with the receiver's context and preferences and
 * then starts PoolingService to do the polling.
 */
package com.velverel.TNRMagazine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PoolingAlarmReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		PoolingUtils.init(context);
		Intent iservice = new Intent(context, PoolingService.class);
		context.startService(iservice);
	}
	

	
}
