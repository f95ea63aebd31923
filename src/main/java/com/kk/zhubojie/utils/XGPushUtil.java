/*
 * Registers the device with the XG push service and exchanges push tokens and settings with the
 * app server. initXGPush enables debug output in debug builds, tags the device, starts the push
 * service and arms a timer whose task calls registerPushWithRetry after ten seconds;
 * registerTimer, retryCount and registrationPaused are the static state these calls share. The
 * HTTP helpers each build headers and send one request through HttpHelper; most treat codes 200 to
 * 209 as success, while loadPushSettings needs exactly 200. Caught exceptions are printed and end
 * in false, null or no change.
 */
package com.kk.zhubojie.utils;

import android.content.Context;
import android.content.Intent;

import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.mine.PushMsgSettingActivity;
import com.kk.zhubojie.net.HttpHelper;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.service.XGPushService;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 移动推送服务器
 *
 */
public class XGPushUtil {
	/**
	 * 注册信鸽推送的定时器
	 */
	private static Timer registerTimer;
	
	/**
	 * 信鸽推送次数
	 */
	public static int retryCount = 5;
	
	private static XGIOperateCallback pushCallback = null;
	
	/**
	 * While true, the next timer run does not register; it cancels the timer and resets retryCount
	 * to 5.
	 */
	public static boolean registrationPaused = false;

	/**
	 * 初始化信鸽推送
	 * @param context
	 */
	public static void initXGPush(Context context){
		if(Logger.isDebug()) {
			//信鸽推送测试环境
			XGPushConfig.enableDebug(context, true);
		}
		scheduleRegisterTimer();
		XGPushManager.setTag(context, "ANDROID");
		context.startService(new Intent(context, XGPushService.class));
	}
	
	/**
	 * 注册同步信鸽推送
	 */
	private static void registerPushWithRetry() {
		// A run registers once and uses up one retry, so a count of 5 becomes 4; at 0, or when
		// paused, the timer is cancelled and the count is reset to 5 for a later
		// scheduleRegisterTimer.
		if(retryCount>0 && !registrationPaused){
			Logger.d("TPushReceiver","XGPushUtil.initXGPush");
			XGPushManager.registerPush(ZhuBoJieApplication.getInstance());
			retryCount--;
		}else{
			Logger.d("TPushReceiver","registTimer.cancel()");
			registerTimer.cancel();
			retryCount = 5;
		}
	}
	
	/**
	 * 定时信鸽推送
	 */
	private static void scheduleRegisterTimer() {
		Logger.d("TPushReceiver","XGTimerRegistPush");
		// schedule with a single delay runs the task once, 10000 ms later, on the Timer's
		// background thread.
		registerTimer = new Timer();
		// RegisterTimerTask is a non-static inner class, so an outer XGPushUtil instance is needed
		// to create it.
		XGPushUtil pu = new XGPushUtil();
		registerTimer.schedule(pu.new RegisterTimerTask(), 10000L);
	}
	
	class RegisterTimerTask extends TimerTask {

		@Override
		public void run() {
			registerPushWithRetry();
		}
		
	}
	
	/**
	 * 停止信鸽推送
	 * @param context
	 */
	public static void unregisterPush(Context context){
		XGPushManager.unregisterPush(context);
	}

	/**
	 * 设备的TPush TOKEN
	 */
	private static String deviceToken;
	public static void setDeviceToken(String deviceToken){
		XGPushUtil.deviceToken = deviceToken;
	}
	
	/**
	 * 检查移动设备的TOKEN在服务器端是否存在
	 * @param token token信息
	 * @return false:不存在 true:存在
	 */
	public static Boolean checkTokenExists(String token) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(true, true);
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("device_token", token);
			LookupEntry entry = HttpHelper.put(ApiUrls.deviceQuery, jsonBody.toString(), headers);
			// Success is a non-null entry with a code from 200 to 209 inclusive, so 204 passes and
			// 210 does not; the body must then be JSON holding a boolean is_exist.
			if (entry!=null && entry.getCode()>199 && entry.getCode()<210) {
				String respose = entry.getLabel();
				JSONObject jo = new JSONObject(respose);
				return jo.getBoolean("is_exist");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		// false also results from a failed request or an unparsable body, so on its own it does
		// not prove the token is absent.
		return false;
	}
	
	/**
	 * 取得推送设置
	 */
	public static void loadPushSettings() {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(false, true);
			LookupEntry entry = HttpHelper.get(ApiUrls.accountPush, headers);
			// Any other code leaves both PushMsgSettingActivity flags as they were.
			if(entry.getCode()==200){
				String respose = entry.getLabel();
				JSONObject jo = new JSONObject(respose);
				int isAcceptComment = jo.getInt("is_accept_comment");
				int isAcceptNotice = jo.getInt("is_accept_notice");
				// Only the value 1 turns a flag on; any other integer turns it off.
				if (isAcceptComment==1) {
					PushMsgSettingActivity.commentPushEnabled = true;
				}else{
					PushMsgSettingActivity.commentPushEnabled = false;
				}
				if (isAcceptNotice==1) {
					PushMsgSettingActivity.broadcastPushEnabled = true;
				}else{
					PushMsgSettingActivity.broadcastPushEnabled = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 注册用户设备的TPush TOKEN
	 * @param token token信息
	 * @return false:注册失败 true:注册成功
	 */
	public static Boolean registerDeviceToken(String token) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(true, true);
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("device_token", token);
			jsonBody.put("device_type", "android");
			LookupEntry entry = HttpHelper.post(ApiUrls.deviceBind, headers, jsonBody.toString());
			if (entry!=null && entry.getCode()>199 && entry.getCode()<210) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 去除用户设备的TPush TOKEN
	 * @param token token信息
	 * @return false:去除失败 true:去除成功
	 */
	public static Boolean unregisterDeviceToken(String token) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(true, true);
			JSONObject jsonBody = new JSONObject();
			jsonBody.put("device_token", token);
			LookupEntry entry = HttpHelper.post(ApiUrls.deviceUnbind, headers, jsonBody.toString());
			if (entry!=null && entry.getCode()>199 && entry.getCode()<210) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 更新推送设置
	 * @return 更新结果
	 */
	public static LookupEntry updatePushSetting(String itemName, int value) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(true, true);
			JSONObject jsonBody = new JSONObject();
			// itemName becomes the JSON key as given: itemName is_accept_comment with value 0
			// sends {"is_accept_comment":0}.
			jsonBody.put(itemName, value);
			LookupEntry entry = HttpHelper.put(ApiUrls.accountPushAlt, jsonBody.toString(), headers);
			// The entry itself is returned so the caller can read the response; null stands for
			// both a failure code and an exception.
			if (entry!=null && entry.getCode()>199 && entry.getCode()<210) {
				return entry;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 接受本次推送
	 * @return 接收结果
	 */
	public static LookupEntry acceptPush(int anchorId) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(false, true);
			// No body is sent; the id is appended to ApiUrls.anchorGroup, so id 12 yields
			// anchorGroup + "12/push/accept".
			LookupEntry entry = HttpHelper.put(ApiUrls.anchorGroup + anchorId + "/push/accept", null, headers);
			if (null!=entry && entry.getCode()>199&&entry.getCode()<210) {
				return entry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 取消本次推送
	 * @return 接收结果
	 */
	public static LookupEntry cancelPush(int anchorId) {
		try {
			Map<String, Object> headers = HeaderUtil.buildHeaders(false, true);
			// Same shape as acceptPush, built on ApiUrls.anchorInfo with a /push/cancel suffix.
			LookupEntry entry = HttpHelper.put(ApiUrls.anchorInfo + anchorId + "/push/cancel", null, headers);
			if (null!=entry && entry.getCode()>199&&entry.getCode()<210) {
				return entry;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
		}
		return null;
	}
}
