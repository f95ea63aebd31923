package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;

/**
 * Stand-in for the Tencent XG push SDK (an outside SDK that no registry serves), with only the
 * members the app calls. It reaches no push server. Registering answers with the device's token,
 * made once and kept on the device. XG speaks to the app's receiver through broadcasts to the app's
 * own package: ACTION_FEEDBACK carries the token (EXTRA_TOKEN) after a registration, and
 * ACTION_PUSH_MESSAGE carries a pushed message (EXTRA_TITLE, EXTRA_CONTENT and EXTRA_CUSTOM_CONTENT,
 * a JSON object of the sender's own keys), which is how a message reaches the device here.
 */
public class XGPushManager {
	public static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
	public static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	public static void registerPush(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("xg_push", Context.MODE_PRIVATE);
		String token = prefs.getString("token", null);
		if (token == null) {
			byte[] bytes = new byte[20];
			new SecureRandom().nextBytes(bytes);
			StringBuilder hex = new StringBuilder();
			for (byte b : bytes) {
				hex.append(String.format("%02x", b));
			}
			token = hex.toString();
			prefs.edit().putString("token", token).commit();
		}
		log("registered, token " + token);
		context.sendBroadcast(new Intent(ACTION_FEEDBACK).setPackage(context.getPackageName()).putExtra(EXTRA_TOKEN, token));
	}

	/** With no push server to tell, only the log knows. */
	public static void unregisterPush(Context context) {
		log("unregistered");
	}

	/** Tags choose the devices a server pushes to; with no push server, only the log knows. */
	public static void setTag(Context context, String tag) {
		log("tag " + tag);
	}

	private static void log(String line) {
		if (XGPushConfig.debug) {
			Log.d("XGPush", line);
		}
	}
}
