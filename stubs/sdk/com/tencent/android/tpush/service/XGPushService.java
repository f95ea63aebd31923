package com.tencent.android.tpush.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Part of the XG push stand-in (see com.tencent.android.tpush.XGPushManager): the push service
 * that the app starts. With no push server to hold a connection to, it only stays started, in the
 * ":xg_service_v2" process that the manifest gives it (the app's GuardService looks for it).
 */
public class XGPushService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
