/*
 * Connects the download engine's data store to the TaskDatabase singleton, forwarding inserts,
 * updates by key and filtered queries with no ordering.
 */
package com.zaltatro.framework.service;

import com.zaltatro.download.BaseDataStore;
import com.zaltatro.download.StreamSession;

import java.util.List;

/**
 * 类描述：下载数据存取
 */
public class DownloadDataStore extends BaseDataStore {

	@Override
	public long insert(StreamSession session) {
		return TaskDatabase.getInstance().insert(session);
	}

	@Override
	public boolean update(StreamSession session) {
		// True when at least one row matched the session key; a null key gives -1, and so false.
		return TaskDatabase.getInstance().updateByKey(session, session.getKey())  > 0;
	}

	@Override
	public List<StreamSession> query(String clause, String[] params) {
		return TaskDatabase.getInstance().query(clause, params, null);
	}

}
