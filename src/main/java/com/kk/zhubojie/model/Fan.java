package com.kk.zhubojie.model;

/**
 * A follower of the user (FansListActivity). platformName is set when the fan is an anchor.
 */
public class Fan {
	public int accountId;
	public int anchorId;
	public String createdAt;
	public String nickname;
	public String logoImageUrl;
	public String platformName;
}
