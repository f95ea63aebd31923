/*
 * Helpers around the User entity: checks for phone numbers and alphanumeric text, copying a server
 * JSON profile into a User, turning a User into ContentValues for database writes, and finding the
 * device's IP address. fillUserFromJson and toContentValues are independent of each other. A User
 * filled only from JSON has no ids, tokens or session fields unless they were set elsewhere before
 * toContentValues saves it.
 */
package com.kk.zhubojie.utils;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.kk.zhubojie.db.entity.User;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {
	/**
	 * 手机号验证
	 */
	public static boolean isPhoneNumber(String phoneNumber) {
		// Matches exactly eleven digits, the first of which is 1. Spaces, a plus sign or a country
		// prefix make the match fail, and a null argument throws.
		Pattern pattern = Pattern.compile("^(1)\\d{10}$");
		Matcher matcher = pattern.matcher(phoneNumber);
		return matcher.matches();
	}
	
	/**
	 * 字母和数字验证
	 */
	public static boolean isAlphanumeric(String alphanumeric) {
		// The star quantifier lets an empty string pass as well.
		Pattern pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher matcher = pattern.matcher(alphanumeric);
		return matcher.matches();
	}
	
	/**
	 * Fills the given user in place and returns that same object. A missing key read with getInt
	 * or getString throws JSONException, which is caught and logged, so the setters that already
	 * ran keep their values and the rest are left untouched.
	 */
	public static User fillUserFromJson(String jsonInfo,User user){
		
		try {
			JSONObject jsonObj = new JSONObject(jsonInfo);
			// Optional keys are guarded with isNull and fall back to 0, an empty string, or the
			// user's existing value.
			int age = 0;
			if(!jsonObj.isNull("age"))
				age = jsonObj.getInt("age");
			String logoUrl = "";
			if(!jsonObj.isNull("logo_image_url")){
				logoUrl = jsonObj.getString("logo_image_url");
			}
			int isAnchor = jsonObj.getInt("is_anchor");
			user.setNickname(jsonObj.getString("nickname"));
			user.setGender(jsonObj.getString("gender"));
			user.setAge(age);
			user.setUserHeadUrl(logoUrl);
			user.setUserType(isAnchor);
			user.setUserDescription(jsonObj.getString("description"));
			if(!jsonObj.isNull("following_anchor_count")){
				user.setFollowingAnchorCount(jsonObj.getInt("following_anchor_count"));
			}
			user.setNoticeCount(jsonObj.getInt("notice_count"));
			user.setMessageCount(jsonObj.getInt("message_count"));
			if(!jsonObj.isNull("invication_code")){
				user.setInviteCode(jsonObj.getString("invication_code"));
			}
			// Anchor-only fields are read only when is_anchor is 1, so for ordinary users they
			// keep their previous values.
			if(isAnchor==1){
				user.setAnchorId(jsonObj.getInt("anchor_id"));
				user.setAnchorPlatName(jsonObj.getString("platform_name"));
				user.setLikeCount(jsonObj.getInt("like_count"));
				user.setFollowerCount(jsonObj.getInt("follower_count"));
				if(!jsonObj.isNull("play_status")){
					user.setPlayNotifyStatus(jsonObj.getString("play_status"));
				}
				if(!jsonObj.isNull("start_time")){
					user.setPlayStartTime(jsonObj.getString("start_time"));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return user;
	}
	
	/**
	 * The keys are the database column names and must match the table. Each getter's value is put
	 * as it is, including nulls.
	 */
	public static ContentValues toContentValues(User user){
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("contact", user.getContact());
		values.put("nickname", user.getNickname());
		values.put("userHeadUrl", user.getUserHeadUrl());
		values.put("age", user.getAge());
		values.put("gender", user.getGender());
		values.put("createAt", user.getCreateAt());
		values.put("modifiedAt", user.getModifiedAt());
		values.put("session_id", user.getSessionId());
		values.put("sessionExpiresTime", user.getSessionExpiresTime());
		values.put("accessToken", user.getAccessToken());
		values.put("userIp", user.getUserIp());
		values.put("userType", user.getUserType());
		values.put("userDescription", user.getUserDescription());
		values.put("anchorId", user.getAnchorId());
		values.put("anchorPlatName", user.getAnchorPlatName());
		values.put("thirdOpenId", user.getThirdOpenId());
		values.put("thirdPartnerId", user.getThirdPartnerId());
		values.put("followingAnchorCount", user.getFollowingAnchorCount());
		values.put("noticeCount", user.getNoticeCount());
		values.put("messageCount", user.getMessageCount());
		values.put("inviteCode", user.getInviteCode());
		values.put("likeCount", user.getLikeCount());
		values.put("followerCount", user.getFollowerCount());
		values.put("playNotifyStatus", user.getPlayNotifyStatus());
		values.put("playStartTime", user.getPlayStartTime());
		
		return values;
	}
	
	public static InetAddress getLocalIpAddress(Context context) {
		InetAddress address = null;
        // 获取本地设备的所有网络接口
		if(Build.VERSION.SDK_INT<=7){
			try {
				Enumeration<NetworkInterface> enumerationNi = NetworkInterface
						.getNetworkInterfaces();
				while (enumerationNi.hasMoreElements()) {
					NetworkInterface networkInterface = enumerationNi
							.nextElement();
					Enumeration<InetAddress> enumerationAddress = networkInterface
							.getInetAddresses();
					while (enumerationAddress.hasMoreElements()) {
						address = enumerationAddress
								.nextElement();
						// 如果不是回路地址
						if (!address.isLoopbackAddress()) {
							return address;
						}
					}
				}

			} catch (SocketException e) {
				e.printStackTrace();
			}
			// Reached only when no non-loopback address was found or the enumeration failed, so a
			// leftover loopback address is discarded and null is returned.
			address = null;
		}else{
		
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		     // WifiInfo holds the IPv4 address with the first octet in the lowest byte, so the
		     // shifts read it back to front: 0x0100A8C0 gives 192.168.0.1. A value of 0 gives
		     // 0.0.0.0.
		     int ipAddress = wifiInfo.getIpAddress();
		     try {
				return InetAddress.getByName(String.format(Locale.ENGLISH,
				          "%d.%d.%d.%d",
				          (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
				          (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));
			} catch (UnknownHostException e) {
				// getByName parses a dotted literal without a lookup; if it still fails, null is
				// returned.
				e.printStackTrace();
			}
			
		}
        return address;
    }
}
