package com.umeng.fb.model;

import java.util.Date;

/**
 * Part of the Umeng feedback stand-in (see com.umeng.fb.FeedbackAgent): a reply from the
 * developers. The stand-in has no server, so none arrives.
 */
public class DevReply extends Reply {

	public DevReply(String content, Date datetime) {
		super(content, datetime);
	}
}
