/*
 * Lists the network kinds that INetworkConfig.getCurrentNetworkType can report.
 */
package com.zaltatro.download;

/**
 * 类描述：网络类型
 */
public enum NetworkType {
	WIFI, G2, G3, UNKNOWN
}
