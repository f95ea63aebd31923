package com.kk.zhubojie.model;

import java.util.List;

/**
 * One page of notices from NoticeApi, with the URL of the next page (pageToken). The list and the
 * status code are those of AllNoticeResult, as which BroadcastNotifyActivity reads them.
 */
public class NoticeListResult extends AllNoticeResult {
	private String pageToken;

	public List<LivePreview> getPreviews() {
		return items;
	}

	public void setNotices(List<LivePreview> notices) {
		this.items = notices;
	}

	public String getPageToken() {
		return pageToken;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.pageToken = nextPageUrl;
	}

	public String getCode() {
		return code;
	}

	public void setStatus(String status) {
		this.code = status;
	}
}
