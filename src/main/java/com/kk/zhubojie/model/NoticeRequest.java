package com.kk.zhubojie.model;

/**
 * A notice the anchor creates or edits (BroadcastNotifyActivity), sent by NoticeApi: start and
 * end as "yyyy-MM-dd HH:mm:ss", the uploaded picture's URL, the text, and for an edit the id.
 */
public class NoticeRequest {
	private int noticeId;
	private String startTime;
	private String endTime;
	private String pic;
	private String text;

	public int getNoticeId() {
		return noticeId;
	}

	public void setId(int id) {
		this.noticeId = id;
	}

	public String getStartAt() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndAt() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getPic() {
		return pic;
	}

	public void setPicPath(String picPath) {
		this.pic = picPath;
	}

	public String getText() {
		return text;
	}

	public void setContent(String content) {
		this.text = content;
	}
}
