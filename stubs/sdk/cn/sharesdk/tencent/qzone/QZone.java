package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

/** Part of the ShareSDK stand-in (see cn.sharesdk.framework.ShareSDK): the QZone platform. */
public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone() {
		super(NAME);
	}
}
