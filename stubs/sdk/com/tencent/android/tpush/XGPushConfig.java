package com.tencent.android.tpush;

import android.content.Context;

/** Part of the XG push stand-in (see XGPushManager): debug mode logs what the stand-in does. */
public class XGPushConfig {
	static boolean debug;

	public static void enableDebug(Context context, boolean debug) {
		XGPushConfig.debug = debug;
	}
}
