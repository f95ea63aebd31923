/*
 * Wraps android.util.Log behind static methods under one shared tag; debug, d and log print only
 * after setDebug(true), while info, warn and error print regardless. A null message is printed as
 * the text "null".
 */
package com.zaltatro.framework.component.log;

import android.util.Log;

/**
 * The app's one logger. Debug lines are written only in debug mode, which also makes ApiUrls choose the test hosts.
 */
public class Logger {
	private static final String TAG = "zhubojie";
	private static final Logger instance = new Logger();
	/**
	 * False until setDebug is called; being static, one switch covers every caller.
	 */
	private static boolean debug;

	public static Logger getInstance() {
		return instance;
	}

	public static void setDebug(boolean isDebug) {
		debug = isDebug;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isDebugMode() {
		return debug;
	}

	public static String getTag() {
		return TAG;
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (debug) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/**
	 * Written under the shared tag whatever the debug switch says.
	 */
	public static void warn(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		error(TAG, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
