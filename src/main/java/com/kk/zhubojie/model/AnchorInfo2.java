/*
 * Plain holder with no logic: each field is written by a setter and read by a getter, and five
 * setters carry other names than the getters that return their fields, so trace a value by its
 * field.
 */
package com.kk.zhubojie.model;

/**
 * An anchor found by name (SearchAnchorActivity): its fan count and whether the user follows it.
 */
public class AnchorInfo2 {
	private int accountId;
	private int anchorId;
	private int fansCount;
	private String name;
	private String platform;
	private boolean attention;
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

	public int getFansCount() {
		return fansCount;
	}

	/**
	 * Read back through getFansCount.
	 */
	public void setFans(int fans) {
		this.fansCount = fans;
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

	public String getPlatform() {
		return platform;
	}

	public void setPlatformName(String platformName) {
		this.platform = platformName;
	}

	public boolean isAttention() {
		return attention;
	}

	/**
	 * Read back through isAttention.
	 */
	public void setFollowing(boolean following) {
		this.attention = following;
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
