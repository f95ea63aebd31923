package com.umeng.fb.model;

import java.util.Date;

/** Part of the Umeng feedback stand-in (see com.umeng.fb.FeedbackAgent): one entry of a conversation. */
public class Reply {
	private final String content;
	private final Date datetime;

	public Reply(String content, Date datetime) {
		this.content = content;
		this.datetime = datetime;
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
