package com.kk.zhubojie.model;

import java.util.List;

/**
 * One page of followed anchors from FollowApi.getFollowingList: the anchors, the next page URL
 * (empty on the last page) and the status code as a string ("200", or the error code).
 */
public class ApiResult {
	private List<Anchor> data;
	private String nextCursor;
	private String code;

	public List<Anchor> getData() {
		return data;
	}

	public void setAnchors(List<Anchor> anchors) {
		this.data = anchors;
	}

	public String getNextCursor() {
		return nextCursor;
	}

	public void setNextPageUrl(String nextPageUrl) {
		this.nextCursor = nextPageUrl;
	}

	public String getCode() {
		return code;
	}

	public void setStatus(String status) {
		this.code = status;
	}
}
