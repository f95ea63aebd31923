package com.kk.zhubojie.model;

/**
 * An anchor in the followed list (FollowApi) and in the recommended list (AnchorRecommendFragment).
 * pushState is the server's is_accept_push: 1 when the user takes this anchor's pushes.
 */
public class Anchor {
	private int anchorId;
	private int accountId;
	private String name;
	private String logoUrl;
	private String platform;
	private int pushState;
	private boolean followed;

	public int getAnchorId() {
		return anchorId;
	}

	public void setAnchorId(int anchorId) {
		this.anchorId = anchorId;
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getName() {
		return name;
	}

	public void setNickname(String nickname) {
		this.name = nickname;
	}

	public String getIconUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPlatName() {
		return platform;
	}

	public void setPlatformName(String platformName) {
		this.platform = platformName;
	}

	public int getPushState() {
		return pushState;
	}

	public void setPushState(int pushState) {
		this.pushState = pushState;
	}

	public boolean isFollowed() {
		return followed;
	}

	public void setFollowed(boolean followed) {
		this.followed = followed;
	}
}
