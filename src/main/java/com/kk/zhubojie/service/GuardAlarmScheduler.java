/*
 * Registers a repeating alarm that starts GuardService with the given action every interval
 * milliseconds, firing first at once.
 */
package com.kk.zhubojie.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class GuardAlarmScheduler {
	public static void scheduleGuard(Context context, int interval, String action) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	Intent intent = new Intent(context, GuardService.class);
    	intent.setAction(action);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later call with the same action matches
		// this PendingIntent, so its alarm replaces the earlier one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
        		SystemClock.elapsedRealtime(),
        		interval, pendingIntent);
	}
}
