/*
 * Keeps one named platform's account and last share in memory. authorize takes the account set for
 * that name through ShareSDK.setAccount, or reports an error if none is set. share only records
 * the params and reports completion, sending nothing anywhere.
 */
package cn.sharesdk.framework;

import android.util.Log;

import java.util.HashMap;

/** Part of the ShareSDK stand-in (see ShareSDK): one platform, its account and its actions. */
public abstract class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;
	public static final int SHARE_WEBPAGE = 4;
	public static final int SHARE_MUSIC = 5;
	public static final int SHARE_VIDEO = 6;

	/** What a share sends, kept as it was set. */
	public static class ShareParams extends HashMap<String, Object> {
		public void setTitle(String title) {
			put("title", title);
		}

		public void setTitleUrl(String titleUrl) {
			put("titleUrl", titleUrl);
		}

		public void setText(String text) {
			put("text", text);
		}

		public void setUrl(String url) {
			put("url", url);
		}

		public void setImageUrl(String imageUrl) {
			put("imageUrl", imageUrl);
		}

		public void setMusicUrl(String musicUrl) {
			put("musicUrl", musicUrl);
		}

		public void setSite(String site) {
			put("site", site);
		}

		public void setSiteUrl(String siteUrl) {
			put("siteUrl", siteUrl);
		}

		public void setShareType(int shareType) {
			put("shareType", shareType);
		}
	}

	private final String name;
	private PlatformActionListener listener;
	private PlatformDb db;
	private ShareParams lastShare;

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void SSOSetting(boolean disableSSO) {
	}

	public boolean isValid() {
		return db != null;
	}

	public void removeAccount() {
		db = null;
	}

	/** The signed-in account; empty until an authorize succeeds. */
	public PlatformDb getDb() {
		return db != null ? db : new PlatformDb(null, null, null, null, null);
	}

	public void authorize() {
		PlatformDb account = ShareSDK.getAccount(name);
		if (account == null) {
			if (listener != null) {
				listener.onError(this, ACTION_AUTHORIZING, new IllegalStateException("no " + name + " account signs in here"));
			}
			return;
		}
		db = account;
		if (listener != null) {
			HashMap<String, Object> res = new HashMap<String, Object>();
			res.put("id", account.getUserId());
			res.put("nickname", account.getUserName());
			listener.onComplete(this, ACTION_AUTHORIZING, res);
		}
	}

	/** The params of the last share, as the platform received them. Not in the real SDK. */
	public ShareParams getLastShare() {
		return lastShare;
	}

	public void share(ShareParams params) {
		lastShare = params;
		Log.i("ShareSDK", name + " share " + params);
		if (listener != null) {
			listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}
}
