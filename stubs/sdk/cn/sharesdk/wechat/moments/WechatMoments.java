package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/** Part of the ShareSDK stand-in (see cn.sharesdk.framework.ShareSDK): the WechatMoments platform. */
public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public static class ShareParams extends Platform.ShareParams {
	}

	public WechatMoments() {
		super(NAME);
	}
}
