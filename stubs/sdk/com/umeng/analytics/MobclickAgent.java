package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng analytics SDK (an outside SDK that no registry serves), with only the
 * members the app calls. It sends nothing anywhere: each event it is given is kept as a log line
 * (tag "MobclickAgent"), and so are the page times and the sessions in debug mode.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static final Map<String, Long> pageStarts = new HashMap<String, Long>();
	private static long sessionContinueMillis = 30000L;
	private static long lastPause;
	private static boolean debugMode;

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	/** A resume after a pause longer than this starts a new session. */
	public static void setSessionContinueMillis(long millis) {
		sessionContinueMillis = millis;
	}

	public static void onResume(Context context) {
		long now = System.currentTimeMillis();
		if (now - lastPause > sessionContinueMillis) {
			debugLog("session start in " + context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		lastPause = System.currentTimeMillis();
	}

	public static void onKillProcess(Context context) {
		debugLog("session end");
		lastPause = 0;
	}

	public static synchronized void onPageStart(String page) {
		pageStarts.put(page, System.currentTimeMillis());
	}

	public static synchronized void onPageEnd(String page) {
		Long start = pageStarts.remove(page);
		if (start != null) {
			debugLog("page " + page + " " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	public static void onEvent(Context context, String eventId) {
		Log.i(TAG, "event " + eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.i(TAG, "event " + eventId + " " + label);
	}

	private static void debugLog(String line) {
		if (debugMode) {
			Log.d(TAG, line);
		}
	}
}
