package com.kk.zhubojie.model;

/**
 * A comment on a dynamic (DynamicDetailActivity). commentType 1 is a comment, any other value a
 * reply to toAccountName. fromAnchorId is 0 unless the writer is an anchor, whose platform is
 * fromAnchorPlatformName. headUrl is the writer's head image.
 */
public class Comment {
	public int commentId;
	public String content;
	public String createdAt;
	public int commentType;
	public int fromAccountId;
	public String fromAccountName;
	public String headUrl;
	public int fromAnchorId;
	public String fromAnchorPlatformName;
	public int toAccountId;
	public String toAccountName;
}
