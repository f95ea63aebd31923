package com.zaltatro.download;

import java.util.Hashtable;

/**
 * 类描述：下载引擎的网络配置
 */
public interface INetworkConfig {

	NetworkType getCurrentNetworkType();

	/** Bytes read per chunk. */
	int getBufferSize();

	/** Further attempts after a failed one. */
	int getMaxRetries();

	boolean useCmwapProxy();

	/** Milliseconds between attempts. */
	long getRetryInterval();

	/** Whether a partly written file is continued with a Range request. */
	boolean isResumeSupported();

	boolean isMultiThread();

	/** Downloads that run at once. */
	int getMaxConcurrent();

	boolean isNetworkConnected();

	/** Sent with every request. */
	Hashtable<String, String> getExtraHeaders();

	boolean isLogEnabled();

}
