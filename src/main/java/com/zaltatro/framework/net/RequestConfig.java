/*
 * Describes one request: its target URL, method, retry count, headers, a content body and an open
 * table of extra values.
 */
package com.zaltatro.framework.net;

import java.util.Hashtable;

import org.apache.http.entity.mime.content.ContentBody;

/**
 * 类描述：请求配置
 */
public interface RequestConfig {
	
	public String getUrl();
	
	public String getMethod();
	
	public int getRetryCount();
	
	public Hashtable<String,String> getHeaders();
	
	public ContentBody getPolicy();
	
	public Hashtable<String, Object> getExtras();

}
