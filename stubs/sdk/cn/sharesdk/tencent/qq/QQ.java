package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/** Part of the ShareSDK stand-in (see cn.sharesdk.framework.ShareSDK): the QQ platform. */
public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ() {
		super(NAME);
	}
}
