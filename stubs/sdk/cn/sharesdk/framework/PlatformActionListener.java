package cn.sharesdk.framework;

import java.util.HashMap;

/** Part of the ShareSDK stand-in (see ShareSDK): the result of a platform action. */
public interface PlatformActionListener {
	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable throwable);

	void onCancel(Platform platform, int action);
}
