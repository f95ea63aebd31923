/*
 * Supplies the download engine's network settings. Connection type and proxy state are read live
 * from NetworkUtils through the application context, and retries, concurrency and resume support
 * are fixed values.
 */
package com.zaltatro.framework.service;

import com.zaltatro.download.BaseNetworkConfig;
import com.zaltatro.download.NetworkType;
import com.zaltatro.framework.component.base.BaseApplication;
import com.zaltatro.framework.net.NetworkUtils;

import java.util.Hashtable;

/**
 * 类描述：网络配置
 */
public class NetworkConfig extends BaseNetworkConfig {

	
	@Override
	public NetworkType getCurrentNetworkType() {
		String type = NetworkUtils.getNetworkType(BaseApplication.getInstance());
		// Only the wifi, 3G and 2G labels are mapped, so "4G" and "unknown" both become
		// NetworkType.UNKNOWN.
		return "wifi".equals(type) ? NetworkType.WIFI :  "3G".equals(type) ? NetworkType.G3 : "2G".equals(type) ? NetworkType.G2 :  NetworkType.UNKNOWN;
	}

	@Override
	public int getBufferSize() {
		// 8 * 1024 = 8192 bytes on 2G, and 32768 otherwise, including when the type is unknown.
		return is2G() ? 8 * 1024 : 32 * 1024;
	}

	@Override
	public int getMaxRetries() {
		return 2;
	}

	@Override
	public boolean useCmwapProxy() {
		return NetworkUtils.isCmwapProxy(BaseApplication.getInstance());
	}

	@Override
	public long getRetryInterval() {
		return 500;
	}
	
	@Override
	public boolean isResumeSupported() {
		return true;
	}
	
	@Override
	public boolean isMultiThread() {
		return false;
	}	
	
	@Override
	public int getMaxConcurrent() {
		return 2;
	}
	
	@Override
	public boolean isNetworkConnected() {
		return NetworkUtils.isNetworkAvailable(BaseApplication.getInstance());
	}
	
	private boolean is2G(){
		return getCurrentNetworkType() == NetworkType.G2;
	}

	@Override
	public Hashtable<String, String> getExtraHeaders() {
		// A new empty table is built on each call, so a caller that adds to it changes no other
		// caller's table.
		return new Hashtable<String,String>();
	}

	@Override
	public boolean isLogEnabled() {
		return false;
	}


}
