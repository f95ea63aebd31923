package com.kk.zhubojie.model;

/**
 * A broadcast notice (NoticeApi): the anchor's show with its start and end time. text is the
 * notice text of the anchor's own notice (getNotices), contentText the same text as the follow
 * list shows it; picUrl is the notice picture, anchorLogoUrl the anchor's head image, playStatus
 * "standby" before the show. roomNumber is what the user copies before going to the platform app.
 */
public class LivePreview {
	private int noticeId;
	private int anchorId;
	private int accountId;
	private String text;
	private String contentText;
	private String picUrl;
	private String startTime;
	private String endTime;
	private String createdAt;
	private String modifiedAt;
	private String anchorLogoUrl;
	private String nickName;
	private String platform;
	private String playStatus;
	private String roomNumber;

	public int getId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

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

	public String getContent() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getDescription() {
		return contentText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setModifiedAt(String modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public String getAnchorHeadUrl() {
		return anchorLogoUrl;
	}

	public void setAnchorLogoUrl(String anchorLogoUrl) {
		this.anchorLogoUrl = anchorLogoUrl;
	}

	public String getAnchorName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getStatus() {
		return playStatus;
	}

	public void setPlayStatus(String playStatus) {
		this.playStatus = playStatus;
	}

	public String getCopyText() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}
}
