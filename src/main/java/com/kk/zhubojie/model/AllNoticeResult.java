package com.kk.zhubojie.model;

import java.util.List;

/**
 * The notices of one anchor (NoticeApi.getNotices) with the status code as a string: "200", an
 * HTTP or ApiException code, or "500" for a reply that does not parse.
 */
public class AllNoticeResult {
	protected List<LivePreview> items;
	protected String code;

	public List<LivePreview> getItems() {
		return items;
	}

	public String getErrorCode() {
		return code;
	}
}
