package com.zaltatro.download;

/**
 * 类描述：下载中的文件, as the listener sees it: a view of the task row.
 */
public class DownloadFile {
	private final StreamSession session;

	public DownloadFile(StreamSession session) {
		this.session = session;
	}

	public long getDownloadedSize() {
		return session.getHaveRead();
	}

	/** 0 while the size is unknown. */
	public long getFileSize() {
		return session.getFileSize();
	}
}
