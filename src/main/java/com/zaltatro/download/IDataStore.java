package com.zaltatro.download;

import java.util.List;

/**
 * 类描述：下载任务的存储 (where the engine keeps its task rows, so a download resumes after a restart).
 */
public interface IDataStore {

	/** Returns the new row id, or -1. */
	long insert(StreamSession session);

	/** Rows are matched by the session's key. */
	boolean update(StreamSession session);

	/** May return null when nothing could be read. */
	List<StreamSession> query(String clause, String[] params);

}
