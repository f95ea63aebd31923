/*
 * Labels the device's active connection as "wifi", "2G", "3G", "4G" or "unknown", using Android's
 * connectivity and telephony services, and builds two checks on that label. The availability check
 * only asks whether the label is unknown. The carrier-proxy check looks further only when the
 * label is 2G. Each call queries the system services again, so nothing is cached between calls.
 */
package com.zaltatro.framework.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * 类描述：
 * 检测网络
 */
public class NetworkUtils {


	/**
	 * Returns false only when the label ends with "unknown"; of the labels getNetworkType
	 * produces, only "unknown" itself does.
	 */
	public static boolean isNetworkAvailable(Context context) {
		return !"unknown".endsWith(getNetworkType(context));
	}

	/**
	 * 检测网络类的类型
	 * @param context 上下文
	 * @return 网络类型
	 */
	public static String getNetworkType(Context context) {
		String netType = "unknown";
		ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connectMgr == null){
			return netType;
		}

		NetworkInfo activeNet = null;
		// A failure while reading the active network is reported as "unknown" instead of being
		// thrown.
		try {
			activeNet = connectMgr.getActiveNetworkInfo();
		} catch (Exception e) {
			return netType;
		}

		if (null == activeNet)
			return netType;

		int nType = activeNet.getType();
		if (nType == ConnectivityManager.TYPE_WIFI) {
			netType = "wifi";
		} 
		else 
		{
			// A connection that is not wifi is graded by the telephony radio type, and a missing
			// telephony service gives "unknown".
			TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if(mTelephony == null){
				netType = "unknown";
				return netType;
			}

			// 判断网络的类型，未列出的类型按3G处理
			switch (mTelephony.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				netType = "2G";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
			case 17:netType = "3G";break;
			case TelephonyManager.NETWORK_TYPE_LTE:netType = "4G";break;
			default:
				netType = "3G";break;
			}
		}
		return netType;
	}

	/**
	 * 是否是cmwap网络
	 */
	public static boolean isCmwapProxy(Context context) {
		// Only a 2G label leads to the check. The mobile network must be connected and report
		// extra info equal to "cmwap", ignoring case, and any exception gives false.
		if ("2G".equals(getNetworkType(context))) {
			try {
				ConnectivityManager cm = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null) {
					NetworkInfo net = cm
							.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
					if (net != null && net.isConnected()) {
						if ("cmwap".equalsIgnoreCase(net.getExtraInfo())) {
							return true;
						}
					}
				}
			} catch (Exception e) {}
		}
		return false;
	}

}
