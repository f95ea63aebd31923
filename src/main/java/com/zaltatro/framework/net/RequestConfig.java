package com.zaltatro.framework.net;

import java.util.Hashtable;

import org.a.a.a.c.j;

/**
 * 类描述：请求配置
 */
public interface RequestConfig {
	
	/**
	 * Describes one request: url, method, retry count, headers, policy and extra values.
	 */
	public String getUrl();
	
	public String getMethod();
	
	public int getRetryCount();
	
	public Hashtable<String,String> getHeaders();
	
	public j getPolicy();
	
	public Hashtable<String, Object> getExtras();

}
