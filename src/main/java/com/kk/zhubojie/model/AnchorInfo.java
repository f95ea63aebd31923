/*
 * Plain holder with no logic: each field is read by a getter and written by a setter, and three
 * setters carry other names than their getters.
 */
package com.kk.zhubojie.model;

/**
 * An anchor in the popular-anchors list (RenqiZhuboFragment): channel is its platform name.
 */
public class AnchorInfo {
	private int accountId;
	private int anchorId;
	private String name;
	private String channel;
	private String avatarUrl;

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

	public String getChannel() {
		return channel;
	}

	/**
	 * Read back through getChannel.
	 */
	public void setPlatformName(String platformName) {
		this.channel = platformName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	/**
	 * Read back through getAvatarUrl.
	 */
	public void setLogoImageUrl(String logoImageUrl) {
		this.avatarUrl = logoImageUrl;
	}
}
