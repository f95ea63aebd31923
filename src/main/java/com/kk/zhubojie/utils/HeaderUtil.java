package com.kk.zhubojie.utils;

import com.zaltatro.framework.component.log.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The request headers of every API call.
 */
public class HeaderUtil {

	/**
	 * @param jsonBody    the request sends a JSON body (Content-Type application/json)
	 * @param withSession the call needs the signed-in account: the session id from SessionPrefs
	 *                    goes in X-Session-ID
	 */
	public static Map<String, Object> buildHeaders(boolean jsonBody, boolean withSession) {
		Map<String, Object> headers = new HashMap<String, Object>();
		if (jsonBody) {
			headers.put("Content-Type", "application/json");
		}
		if (withSession) {
			headers.put("X-Session-ID", SessionPrefs.getPreferences().getSessionId());
		}
		headers.put("X-API-ID", Logger.isDebug() ? "android/1.0.0.0.0/360/debug" : "android/1.0.0.0.0/360/release");
		return headers;
	}
}
