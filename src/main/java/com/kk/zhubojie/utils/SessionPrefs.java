package com.kk.zhubojie.utils;

import android.content.Context;

import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.zaltatro.framework.component.prefs.PreferenceStore;

/**
 * The signed-in account and the per-user screen state: login, session, the first-run guides, the
 * start tab, mobile-data reminders and each list's last refresh time.
 */
public class SessionPrefs extends PreferenceStore {
	private static SessionPrefs instance;
	public static String PREFERENCE_NAME = "ZHU_BO_JIE_SESSION";

	public static String USER_LOGGED_IN_KEY = "PREF_USER_LOGGED_IN";
	public static String LOGIN_ID_KEY = "PREF_LOGIN_ID";
	public static String LOGIN_PHONE_KEY = "PREF_LOGIN_PHONE";
	public static String LOGIN_PASSWORD_KEY = "PREF_LOGIN_PASSWORD";
	public static String SESSION_ID_KEY = "PREF_SESSION_ID";
	public static String REMEMBER_PASSWORD_KEY = "PREF_REMEMBER_PASSWORD";
	public static String THIRD_LOGIN_KEY = "PREF_THIRD_LOGIN";
	public static String FIRST_LOGIN_KEY = "PREF_FIRST_LOGIN";
	public static String WIFI_FLOW_ON_KEY = "PREF_WIFI_FLOW_ON";
	public static String WIFI_FLOW_ON_SETTING_KEY = "PREF_WIFI_FLOW_ON_SETTING";
	public static String FIRST_SHOW_PRAISE_GUIDE_KEY = "PREF_FIRST_SHOW_PRAISE_GUIDE";
	public static String FIRST_SHOW_PUBLISH_GUIDE_KEY = "PREF_FIRST_SHOW_PUBLISH_GUIDE";
	public static String FIRST_SHOW_BROADCAST_NOTIFY_GUIDE_KEY = "PREF_FIRST_SHOW_BROADCAST_NOTIFY_GUIDE";
	public static String FIRST_PAGE_KEY = "PREF_FIRST_PAGE";
	/** Prefix of each list's last refresh time; the list's own key follows it. */
	public static String DATE_MILLIS_KEY = "PREF_DATE_MILLIS_";

	private SessionPrefs(Context context) {
		super(context, PREFERENCE_NAME);
	}

	public static SessionPrefs getPreferences() {
		if (instance == null) {
			instance = new SessionPrefs(ZhuBoJieApplication.getInstance2());
		}
		return instance;
	}

	public boolean isUserLoggedIn() {
		return getBoolean(USER_LOGGED_IN_KEY, false);
	}

	public void setUserLoggedIn(boolean loggedIn) {
		putBoolean(USER_LOGGED_IN_KEY, loggedIn);
	}

	public int getLoginId() {
		return getInt(LOGIN_ID_KEY, 0);
	}

	public void setLoginId(int loginId) {
		putInt(LOGIN_ID_KEY, loginId);
	}

	public String getLoginPhone() {
		return getString(LOGIN_PHONE_KEY, "");
	}

	public void setLoginPhone(String phone) {
		putString(LOGIN_PHONE_KEY, phone);
	}

	/**
	 * The MD5 of the password, which auto-login sends again.
	 */
	public String getLoginPassword() {
		return getString(LOGIN_PASSWORD_KEY, "");
	}

	public void setLoginPassword(String password) {
		putString(LOGIN_PASSWORD_KEY, password);
	}

	public String getSessionId() {
		return getString(SESSION_ID_KEY, "");
	}

	public void setSessionId(String sessionId) {
		putString(SESSION_ID_KEY, sessionId);
	}

	public boolean isRememberPassword() {
		return getBoolean(REMEMBER_PASSWORD_KEY, false);
	}

	public void setRememberPassword(boolean remember) {
		putBoolean(REMEMBER_PASSWORD_KEY, remember);
	}

	public boolean isThirdLogin() {
		return getBoolean(THIRD_LOGIN_KEY, false);
	}

	public void setThirdLogin(boolean thirdLogin) {
		putBoolean(THIRD_LOGIN_KEY, thirdLogin);
	}

	public void setFirstLogin(boolean firstLogin) {
		putBoolean(FIRST_LOGIN_KEY, firstLogin);
	}

	/**
	 * Whether the next play on mobile data still asks first: cleared once the user accepts, set
	 * again when the app quits.
	 */
	public boolean isWifiFlowOn() {
		return getBoolean(WIFI_FLOW_ON_KEY, true);
	}

	public void setWifiFlowOn(boolean on) {
		putBoolean(WIFI_FLOW_ON_KEY, on);
	}

	/**
	 * The settings switch "remind me before playing on mobile data"; on by default.
	 */
	public boolean isWifiFlowOnSetting() {
		return getBoolean(WIFI_FLOW_ON_SETTING_KEY, true);
	}

	public void setWifiFlowOnSetting(boolean on) {
		putBoolean(WIFI_FLOW_ON_SETTING_KEY, on);
	}

	public boolean isFirstShowPraiseGuide() {
		return getBoolean(FIRST_SHOW_PRAISE_GUIDE_KEY, true);
	}

	public void setFirstShowPraiseGuide(boolean first) {
		putBoolean(FIRST_SHOW_PRAISE_GUIDE_KEY, first);
	}

	public boolean isFirstShowPublishGuide() {
		return getBoolean(FIRST_SHOW_PUBLISH_GUIDE_KEY, true);
	}

	public void setFirstShowPublishGuide(boolean first) {
		putBoolean(FIRST_SHOW_PUBLISH_GUIDE_KEY, first);
	}

	public boolean isFirstShowBroadcastNotifyGuide() {
		return getBoolean(FIRST_SHOW_BROADCAST_NOTIFY_GUIDE_KEY, true);
	}

	public void setFirstShowBroadcastNotifyGuide(boolean first) {
		putBoolean(FIRST_SHOW_BROADCAST_NOTIFY_GUIDE_KEY, first);
	}

	/**
	 * The main tab shown at start: the one open when the app was last left.
	 */
	public int getFirstPage() {
		return getInt(FIRST_PAGE_KEY, 0);
	}

	public void setFirstPage(int page) {
		putInt(FIRST_PAGE_KEY, page);
	}

	/**
	 * The time a list was last refreshed. A list never refreshed counts as refreshed now.
	 */
	public long getDateMillis(String key) {
		return getLong(DATE_MILLIS_KEY + key, System.currentTimeMillis());
	}

	public void setDateMillis(String key, long millis) {
		putLong(DATE_MILLIS_KEY + key, millis);
	}
}
