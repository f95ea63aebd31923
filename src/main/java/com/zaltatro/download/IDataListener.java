package com.zaltatro.download;

/**
 * 类描述：下载回调. Called on the engine's thread.
 */
public interface IDataListener {

	int STATE_WAITING = 1;
	int STATE_CONNECTING = 2;
	/** Bytes arrived and the size is known. */
	int STATE_DOWNLOADING = 3;
	/** Bytes arrived but the size is unknown, so there is no progress to report. */
	int STATE_NO_PROGRESS = 4;
	int STATE_DONE = 5;
	int STATE_FAILED = 6;

	/** The connection or the file failed on every attempt. */
	int ERROR_IO = 1;
	/** The server answered with a status other than 200 or 206. */
	int ERROR_HTTP = 2;

	void onProgressChanged(DownloadFile file, int state);

	void onError(DownloadFile file, int errorType);

}
