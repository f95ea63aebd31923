package com.kk.zhubojie.model;

/**
 * A show in today's live list (TodayBroadFragment). content is the notice_content JSON string
 * ({"text": ..., "pic": ...}) that AnchorListAdapter parses; startTime reads "dd HH:mm"; status is
 * "standby" before the show. clicked and read record that the user opened the room or the page.
 */
public class AnchorInfo3 {
	private int accountId;
	private int anchorId;
	private int noticeId;
	private String anchorName;
	private String platform;
	private String status;
	private String headImageUrl;
	private String startTime;
	private String content;
	private String roomNumber;
	private boolean clicked;
	private boolean read;

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public void setAnchorId(int anchorId) {
		this.anchorId = anchorId;
	}

	public int getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getAnchorName() {
		return anchorName;
	}

	public void setNickName(String nickName) {
		this.anchorName = nickName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getStatus() {
		return status;
	}

	public void setPlayStatus(String playStatus) {
		this.status = playStatus;
	}

	public String getHeadImageUrl() {
		return headImageUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.headImageUrl = logoUrl;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getContent() {
		return content;
	}

	public void setNoticeContent(String noticeContent) {
		this.content = noticeContent;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public void markClicked() {
		clicked = true;
	}

	public void markRead() {
		read = true;
	}
}
