/*
 * Builds every server endpoint as a static string once, when the class is first loaded, by putting
 * a path after the host chosen by getApiHost or getUpdateHost. The host is picked in a fixed
 * order: the zhubojie.api.host system property if it is set, otherwise a test host when Logger
 * reports debug mode, otherwise the production host. Because the strings are fixed at class load,
 * the property or debug mode must be in place before any code touches ApiUrls, and changing either
 * later has no effect on these fields. Paths ending in a slash are bases that callers complete
 * with an id or further segments.
 */
package com.kk.zhubojie.utils;

import com.zaltatro.framework.component.log.Logger;

public class ApiUrls {
	/**
	 * Update checks go through getUpdateHost, so in production they reach a different host than
	 * the other endpoints. The trailing question mark expects the caller to append query
	 * parameters.
	 */
	public static final String appUpdate = getUpdateHost() + "/v0/app/update?";
//------------------------=帐号以及推送相关=----------------------------------
	public static final String deviceQuery = getApiHost() + "/v1/account/device/query";
	public static final String accountPush = getApiHost() + "/v1/account/push";
	/**
	 * Resolves to the same URL as accountPush.
	 */
	public static final String accountPushAlt = getApiHost() + "/v1/account/push";
	
	public static final String deviceBind = getApiHost() + "/v1/account/device/bind";
	public static final String deviceUnbind = getApiHost() + "/v1/account/device/unbind";
// ------------------------=主播信息查询相关=----------------------------------
	public static final String anchorGroup = getApiHost() + "/v1/anchor/";
	public static final String anchorInfo = getApiHost() + "/v1/anchor/";
	public static final String anchorStatus = getApiHost() + "/v1/anchor/";
	public static final String anchorCategory = getApiHost() + "/v1/anchor/";
	
	public static final String latestTime = getApiHost() + "/v1/anchor/time/latest";
	public static final String noticeShow = getApiHost() + "/v1/anchor/notice/show";
	
	public static final String hotLatest =  getApiHost() + "/v1/anchor/hot/latest";
	public static final String anchorDetail = getApiHost() + "/v1/anchor/";
	public static final String anchorCount = getApiHost() + "/v1/anchor/";
	public static final String anchorRoot = getApiHost() + "/v1/anchor/";
	
	public static final String accountAnchor = getApiHost() + "/v1/anchor/account/";
	public static final String anchorTags = getApiHost() + "/v1/anchor/";
	public static final String anchorVideo = getApiHost() + "/v1/anchor/";
	public static final String anchorPlay = getApiHost() + "/v1/anchor/";
	public static final String accountInfo = getApiHost() + "/v1/account/";
	public static final String accountSetting = getApiHost() + "/v1/account/";
	public static final String accountLogo = getApiHost() + "/v1/account/logo";
	public static final String accountExtra = getApiHost() + "/v1/account/";
		
// ------------------------=留言相关=----------------------------------
	
	public static String hotMessage = getApiHost() + "/v1/anchor/message/hot";
	public static String followMessage = getApiHost() + "/v1/anchor/message/follow";
	public static String bannerList = getApiHost() + "/v1/banner/list/";
	public static String anchorMessage = getApiHost() + "/v1/anchor/";
	public static String messageBase = getApiHost() + "/v1/message/" ;
	public static String anchorComment = getApiHost() + "/v1/anchor/" ;
	public static String messageList = getApiHost() + "/v1/message/" ;
	public static String anchorFollowList = getApiHost() + "/v1/anchor/" ;
	public static String anchorStat = getApiHost() + "/v1/anchor/" ;
	public static String accountStat = getApiHost() + "/v1/account/" ;
	public static String commentList = getApiHost() + "/v1/message/comment/list";
	public static String anchorSearch = getApiHost() + "/v1/anchor/search";
	public static String anchorPage = getApiHost() + "/v1/anchor/" ;
	/**
	 * Ends at the page_size parameter, so the caller must append the page size number, for example
	 * "10".
	 */
	public static String recommendLatest = getApiHost() + "/v1/anchor/recommend/latest?page_size=" ;//最新推荐
	public static String followPatch = getApiHost() + "/v1/anchor/follow/patch";
	public static String loginVerify = getApiHost() + "/v1/login/verify";
	public static String loginOauth = getApiHost() + "/v1/login/oauth";
	
	
	
	
	public static final String anchorBase = getApiHost()+"/v1/anchor";
	
	
// ------------------------=协议=----------------------------------
	public static final String userProtocol = getApiHost()+"/anchorStatic/user_protocol.html";
	public static final String anchorProtocol = getApiHost()+"/anchorStatic/anchor_protocol.html";
	
	
// ------------------------=登陆相关=----------------------------------
	public static final String codeTel = getApiHost()+"/v1/checking/code/tel";
	public static final String verificationTel = getApiHost()+"/v1/checking/verification/tel";
	public static final String resetTelSecret = getApiHost()+"/v1/password/reset/tel/secret";
	public static final String registerTelSecret = getApiHost()+"/v1/registration/tel/secret";
	public static final String verifyPasswordSecret = getApiHost()+"/v1/password/verify/secret";
	public static final String localLoginSecret = getApiHost()+"/v1/login/local/secret";
	public static final String platformList = getApiHost()+"/v1/platform/list";
	public static final String categoryList = getApiHost()+"/v1/category/list";
	
	
	/** A base URL such as http://127.0.0.1:PORT in this system property points the app at another server. */
	public static final String HOST_PROPERTY = "zhubojie.api.host";

	/**
	 * The property is returned exactly as given, so it should not end with a slash, or every path
	 * gets a doubled slash such as "//v1/login/verify".
	 */
	public static String getApiHost(){
		if (System.getProperty(HOST_PROPERTY) != null) {
			return System.getProperty(HOST_PROPERTY);
		} else if (Logger.isDebugMode()) {
			return  "http://test-host.example";
		}else{
			return  "http://api-host.example" ;
		}
	}
	
	
	public static String getUpdateHost(){
		if (System.getProperty(HOST_PROPERTY) != null) {
			return System.getProperty(HOST_PROPERTY);
		} else if (Logger.isDebugMode()) {
			return  "http://test-host.example";
		}else{
			return  "http://update-host.example" ;
		}
	}
	
	/**
	 * Unlike the other two getters, this one appends "/msg/" to an overriding property, so callers
	 * always get a base ending in a slash and add a message path to it.
	 */
	public static String getMessageHost(){
		if (System.getProperty(HOST_PROPERTY) != null) {
			return System.getProperty(HOST_PROPERTY) + "/msg/";
		} else if (Logger.isDebugMode()) {
			return  "http://message-host.example/test/";
		}else{
			return  "http://message-host.example/msg/" ;
		}
	}
}
