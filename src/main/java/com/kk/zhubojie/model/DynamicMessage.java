package com.kk.zhubojie.model;

import com.kk.zhubojie.db.entity.User;

import java.io.Serializable;
import java.util.List;

/**
 * A dynamic (an anchor's post) as the feeds, the home page, the detail screen and the publish
 * screens fill it. messageType 0 is text with pictures, 1 audio, 2 video (audio then holds the
 * clip). title is the server's message_title (the text cut to the feed's length), content the full
 * text. isLike is 1 when the user liked it. Serializable, as a new post is broadcast to the feed.
 */
public class DynamicMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	public int messageId;
	public int anchorId;
	public int accountId;
	public int messageType;
	public String title;
	public String content;
	public String platform;
	public String nickName;
	public String anchorLogoUrl;
	public String createdAt;
	public String modifiedAt;
	public String displayTime;
	public int likeCount;
	public int commentCount;
	public int isLike;
	public List<PicInfo> pictures;
	public AudioInfo audio;
	public List<User> likers;
	// Share picture of a post without pictures.
	public String imageUrl;
	// Set by the publish screens from the current user; not shown.
	public int token;
	public int account;
	public int level;
	public String gender;
	// Row state of the feed adapter.
	public boolean displayed;
	public boolean needsRefresh;
}
