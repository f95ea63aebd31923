/*
 * Sends custom analytics events to MobclickAgent and writes each event id, plus the optional
 * value, to the debug log. The two onEvent overloads do the work; logEvent, recordEvent and
 * trackEvent each forward to the one-argument onEvent, so they report and log the same way.
 */
package com.kk.zhubojie.analytics;

import android.content.Context;

import com.zaltatro.framework.component.log.Logger;
import com.umeng.analytics.MobclickAgent;

public class AnalyticsHelper {
    /**
     * 直接上报友盟event
     * @param eventId 自定义事件id
     */
    public static void onEvent(Context context, String eventId) {
        MobclickAgent.onEvent(context, eventId);
        // The log line is written after the report, so it appears only if MobclickAgent.onEvent
        // returned without throwing.
        Logger.debug("umengEvent", "eventId = "
                + eventId );
    }

    public static void onEvent(Context context, String eventId,
                                 String value) {
        MobclickAgent.onEvent(context, eventId, value);
        Logger.debug("umengEvent", "eventId = "
                + eventId + " ,value = " + value);
    }

    /** The screens report under these names too: each is onEvent. */
    public static void logEvent(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public static void recordEvent(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public static void trackEvent(Context context, String eventId) {
        onEvent(context, eventId);
    }
}
