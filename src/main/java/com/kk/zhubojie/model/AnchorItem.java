/*
 * Plain holder with no logic: every field is filled through a setter, and values, including null
 * strings and zero ids, are kept as given.
 */
package com.kk.zhubojie.model;

/**
 * An anchor in the newest-anchors list (NewestZhuboFragment). following is the server's
 * is_my_following.
 */
public class AnchorItem {
	private int accountId;
	private int anchorId;
	private String name;
	private String description;
	private String platform;
	private boolean following;
	private String imageUrl;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public int getAnchorId() {
		return anchorId;
	}

	public void setAnchorId(int anchorId) {
		this.anchorId = anchorId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Read back through getName.
	 */
	public void setNickname(String nickname) {
		this.name = nickname;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPlatform() {
		return platform;
	}

	/**
	 * Read back through getPlatform.
	 */
	public void setPlatformName(String platformName) {
		this.platform = platformName;
	}

	/**
	 * Holds whatever setFollowing last stored; false until then.
	 */
	public boolean isFollowing() {
		return following;
	}

	public void setFollowing(boolean following) {
		this.following = following;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Read back through getImageUrl.
	 */
	public void setLogoImageUrl(String logoImageUrl) {
		this.imageUrl = logoImageUrl;
	}
}
