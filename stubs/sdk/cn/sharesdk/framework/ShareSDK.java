package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for ShareSDK (an outside SDK that no registry serves), with only the members the app
 * calls. It reaches no platform: a share keeps its params and reports completion; a sign-in
 * (authorize) succeeds only with the account that setAccount has put in place of the user signing
 * in on the platform's own screen, and reports an error otherwise.
 */
public class ShareSDK {
	private static final Map<String, Platform> platforms = new HashMap<String, Platform>();
	private static final Map<String, PlatformDb> accounts = new HashMap<String, PlatformDb>();

	public static void initSDK(Context context) {
	}

	public static synchronized Platform getPlatform(String name) {
		Platform platform = platforms.get(name);
		if (platform == null) {
			if (SinaWeibo.NAME.equals(name)) {
				platform = new SinaWeibo();
			} else if (QQ.NAME.equals(name)) {
				platform = new QQ();
			} else if (QZone.NAME.equals(name)) {
				platform = new QZone();
			} else if (Wechat.NAME.equals(name)) {
				platform = new Wechat();
			} else if (WechatMoments.NAME.equals(name)) {
				platform = new WechatMoments();
			} else {
				return null;
			}
			platforms.put(name, platform);
		}
		return platform;
	}

	public static Platform getPlatform(Context context, String name) {
		return getPlatform(name);
	}

	/** The account that signs in on the named platform; null takes it away. Not in the real SDK. */
	public static synchronized void setAccount(String platformName, PlatformDb account) {
		accounts.put(platformName, account);
	}

	static synchronized PlatformDb getAccount(String platformName) {
		return accounts.get(platformName);
	}
}
