/*
 * Stores the app's push settings, device token, notice window, update-dismissal time and a few
 * flags in one named preference file through PreferenceStore. Every static accessor goes through
 * getPreferences, which creates the single instance on first use from the application object, so
 * the application must exist before any call. When a key is absent, readers return fixed defaults:
 * false for flags, an empty string for text, 0 for days and -1 for the cancel-update time.
 */
package com.kk.zhubojie.utils;

import android.content.Context;

import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.zaltatro.framework.component.prefs.PreferenceStore;

public class ZhuBoJiePrefs extends PreferenceStore {
	/**
	 * Created lazily on the first call and never replaced afterwards.
	 */
	private static ZhuBoJiePrefs instance;
	/**
	 * The key strings are public and not final; renaming any of them makes values saved under the
	 * old name unreachable.
	 */
	public static String PREFERENCE_NAME = "ZHU_BO_JIE_PREFERENCE";
	
	public static String PUSH_SETTING_KEY = "PREF_PUSH_SETTING"; 
	
	public static String DEVICE_TOKEN_KEY = "PREF_DEVICE_TOCKEN";
	public static String NOTICE_START_DAY_KEY = "PREF_NOTICE_START_DAY";
	public static String NOTICE_END_DAY_KEY = "PREF_NOTICE_END_DAY";
	
	public static String NOTICE_START_TIME_KEY = "PREF_NOTICE_START_TIME";
	public static String NOTICE_END_TIME_KEY = "PREF_NOTICE_END_TIME";
	public static String CANCEL_UPDATE_TIME_KEY = "PREF_CANCEL_UPDATE_TIME";
	/**
	 * The trailing space is part of the stored key, so it must be kept for existing values to be
	 * found.
	 */
	public static String MAIN_ACTIVITY_RUNNING_KEY = "PREF_MAIN_ACTIVITY_IS_RUNNING ";
	public static String COMMENT_PUSH_SETTING_KEY = "PREF_COMMENT_PUSH_SETTING";
	public static String BROAD_PUSH_SETTING_KEY = "PREF_BROAD_PUSH_SETTING";
	public static String GUIDE_SHOWN_KEY = "PREF_GUIDE_SHOWN";
	
	
	private ZhuBoJiePrefs(Context context) {
		super(context, PREFERENCE_NAME);
	}
	
	public static ZhuBoJiePrefs getPreferences(){
		if(instance == null){
			instance = new ZhuBoJiePrefs(ZhuBoJieApplication.getInstance2());
		}
		return instance;
	}
	
	
	/**
	 * isPushOn, isCommentPushOn and isBroadPushOn read separate keys, so enabling one leaves the
	 * others unchanged.
	 */
	public static boolean isPushOn(){
		return getPreferences().getBoolean(PUSH_SETTING_KEY, false);
	}
	
	/**
	 * 是否打开评论推送
	 */
	public static boolean isCommentPushOn(){
		return getPreferences().getBoolean(COMMENT_PUSH_SETTING_KEY,false);
	}
	
	/** 
	 * 是否打开广播推送
	 */
	public static boolean isBroadPushOn() {
		return getPreferences().getBoolean(BROAD_PUSH_SETTING_KEY,false);
	}

	public static void enableBroadPush() {
		getPreferences().putBoolean(BROAD_PUSH_SETTING_KEY, true);
	}
	
	public static void disableBroadPush() {
		getPreferences().putBoolean(BROAD_PUSH_SETTING_KEY, false);
	}
	
	public static void enablePush(){
		getPreferences().putBoolean(PUSH_SETTING_KEY, true);
	}
	
	public static void enableCommentPush(){
		getPreferences().putBoolean(COMMENT_PUSH_SETTING_KEY, true);
	}
	
	public static void disableCommentPush(){
		getPreferences().putBoolean(COMMENT_PUSH_SETTING_KEY, false);
	}
	
	/**
	 * The flag is persisted, so if the process ends without setMainActivityRunning(false), it
	 * still reads true at the next start.
	 */
	public static boolean isMainActivityRunning() {
		return getPreferences().getBoolean(MAIN_ACTIVITY_RUNNING_KEY, false);
	}
	
	public static void setMainActivityRunning(boolean state) {
		getPreferences().putBoolean(MAIN_ACTIVITY_RUNNING_KEY, state);
	}
	
	/**
	 * 首次启动时显示引导页
	 */
	public static boolean isGuideShown() {
		return getPreferences().getBoolean(GUIDE_SHOWN_KEY, false);
	}

	/**
	 * Only ever writes true, so once this is called, isGuideShown keeps returning true.
	 */
	public static void setGuideShown() {
		getPreferences().putBoolean(GUIDE_SHOWN_KEY, true);
	}
	
	public static void disablePush(){
		getPreferences().putBoolean(PUSH_SETTING_KEY, false);
	}

	public static void setDeviceToken(String deviceToken) {
		getPreferences().putString(DEVICE_TOKEN_KEY,deviceToken);
	}

	public static String getDeviceToken(){
		return getPreferences().getString(DEVICE_TOKEN_KEY,"");
	}
	
	public static int getNoticeStartDay() {
		return getPreferences().getInt(NOTICE_START_DAY_KEY, 0);
	}
	
	public static void setNoticeStartDay(int startDay) {
		getPreferences().putInt(NOTICE_START_DAY_KEY, startDay);
	}
	
	
	public static int getNoticeEndDay() {
		return getPreferences().getInt(NOTICE_END_DAY_KEY, 0);
	}
	
	public static void setNoticeEndDay(int endDay) {
		getPreferences().putInt(NOTICE_END_DAY_KEY, endDay);
	}
	
	public static String getNoticeStartTime() {
		return getPreferences().getString(NOTICE_START_TIME_KEY, "");
	}
	
	public static void setNoticeStartTime(String startTime) {
		getPreferences().putString(NOTICE_START_TIME_KEY, startTime);
	}
	
	public static String getNoticeEndTime() {
		return getPreferences().getString(NOTICE_END_TIME_KEY, "");
	}
	
	public static void setNoticeEndTime(String endTime) {
		getPreferences().putString(NOTICE_END_TIME_KEY, endTime);
	}
	
	
	/**
	 * -1 means nothing has been stored yet, which a caller can tell apart from a real saved time.
	 */
	public static long getCancelUpdateTime() {
		return getPreferences().getLong(CANCEL_UPDATE_TIME_KEY, -1L);
	}
	
	public static void setCancelUpdateTime(long cancelUpdateTime) {
		getPreferences().putLong(CANCEL_UPDATE_TIME_KEY, cancelUpdateTime);
	}
}
