/*
 * Implements both listener methods as no-ops, so a caller overrides only the events it needs.
 */
package com.zaltatro.download;

/**
 * 类描述：下载回调的空实现; override what is needed.
 */
public class DownloadCallback implements IDataListener {

	@Override
	public void onProgressChanged(DownloadFile file, int state) {
	}

	@Override
	public void onError(DownloadFile file, int errorType) {
	}

}
