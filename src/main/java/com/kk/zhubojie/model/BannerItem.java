package com.kk.zhubojie.model;

/**
 * A banner of the square feed (ImageCycleView). urlType picks what a tap opens: the web page at
 * linkUrl, the anchor's home page, or the dynamic messageId.
 */
public class BannerItem {
	public String imageUrl;
	public String linkUrl;
	public String nickName;
	public String follower;
	public String summary;
	public int anchorId;
	public int accountId;
	public int urlType;
	public int messageId;
}
