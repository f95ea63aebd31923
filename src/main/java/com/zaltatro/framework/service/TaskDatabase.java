/*
 * Stores download sessions through the content provider at DownloadsContract.CONTENT_URI.
 * StreamSession fields are mapped to named columns on insert and on update by key, and read back
 * into sessions on query. One lazily built singleton, tied to the application context, serves all
 * callers. Insert writes the key column, while updateByKey uses it only in its where clause. The
 * _id column is read back but never written here.
 */
package com.zaltatro.framework.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.zaltatro.download.StreamSession;
import com.zaltatro.framework.component.base.BaseApplication;
import com.zaltatro.framework.component.library.ContextHolder;
import com.zaltatro.framework.component.library.downloads.DownloadsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：下载任务数据库
 */
public class TaskDatabase extends ContextHolder<StreamSession> {
	

	private static TaskDatabase instance;

	private TaskDatabase(Context context) {
		super(context);
	}

	/**
	 * Synchronized, so concurrent first calls build only one instance. It throws
	 * IllegalArgumentException while the application instance is unavailable, and tries to build
	 * the instance again on the next call.
	 */
	public static synchronized  TaskDatabase getInstance() {
		if (instance == null) {
			BaseApplication application = BaseApplication.getInstance();
			if(application != null){
				instance = new TaskDatabase(application);
			}else{
				throw new IllegalArgumentException("context is null!");
			}
			
		}
		return instance;
	}

	public long insert(StreamSession task) {
		ContentValues values = new ContentValues();
		values.put("filePath", task.getFilePath());
		values.put("fileName", task.getFileName());
		values.put("fileSize", task.getFileSize());
		values.put("mimeType", task.getMimeType());
		values.put("haveRead", task.getHaveRead());
		values.put("state", task.getState());
		values.put("key", task.getKey());
		values.put("classid", task.getClassId());
		values.put("ext1", task.getExt1());
		values.put("ext2", task.getExt2());
		values.put("ext3", task.getExt3());
		values.put("ext4", task.getExt4());
		values.put("ext5", task.getExt5());
		Uri uri = context.getContentResolver().insert(DownloadsContract.CONTENT_URI, values);
		// The resolver returns the new row's URI, and the id at its end is returned, or -1 when
		// the insert gave no URI.
		return uri != null ? ContentUris.parseId(uri) : -1;

	}

	public long update(ContentValues values,String whereClause, String[] whereArgs) {
		// Returns the number of rows the provider reports as changed.
		return context.getContentResolver().update(DownloadsContract.CONTENT_URI, values, whereClause, whereArgs);
	} 

	public List<StreamSession> query(String whereClause, String[] whereArgs, String orderBy) {
		return queryWithIndex(whereClause, whereArgs, orderBy, 0);
	}

	public List<StreamSession> queryWithIndex(String whereClause, String[] whereArgs, String orderBy, int top) {
		Uri uri = DownloadsContract.CONTENT_URI;
		// A null projection asks for every column, which fromCursor needs because it looks up each
		// one by name.
		Cursor cursor = context.getContentResolver().query(uri, null, whereClause, whereArgs, orderBy);
		return fromCursor(cursor);
	}



	/**
	 * Closes the cursor it is given, so callers must not use it afterwards. The column names must
	 * match those written by insert, or getColumnIndexOrThrow throws.
	 */
	public static List<StreamSession> fromCursor(Cursor cursor) {
		// A null cursor gives null, not an empty list. A cursor with no rows gives an empty list,
		// because moveToFirst leaves it after the last row and the loop never runs.
		List<StreamSession> downloadTasks = null;
		if (cursor != null) {
			downloadTasks = new ArrayList<StreamSession>(cursor.getCount());
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Each row becomes a new StreamSession filled column by column, including the _id
				// that insert leaves to the provider.
				StreamSession model = new StreamSession();
 
				model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
				model.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow("filePath")));
				model.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("fileName")));
				model.setFileSize(cursor.getLong(cursor.getColumnIndexOrThrow("fileSize")));
				model.setHaveRead(cursor.getLong(cursor.getColumnIndexOrThrow("haveRead")));
				model.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mimeType")));
				model.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
				model.setKey(cursor.getString(cursor.getColumnIndexOrThrow("key")));
				model.setClassId(cursor.getInt(cursor.getColumnIndexOrThrow("classid")));
				model.setExt1(cursor.getString(cursor.getColumnIndexOrThrow("ext1")));
				model.setExt2(cursor.getString(cursor.getColumnIndexOrThrow("ext2")));
				model.setExt3(cursor.getString(cursor.getColumnIndexOrThrow("ext3")));
				model.setExt4(cursor.getString(cursor.getColumnIndexOrThrow("ext4")));
				model.setExt5(cursor.getString(cursor.getColumnIndexOrThrow("ext5")));
				downloadTasks.add(model);
				cursor.moveToNext();
			}
			cursor.close();
		}
		return downloadTasks;
	}




	public long updateByKey(StreamSession model, String key) {
		// Stays -1 when key is null, so no update is tried; otherwise it becomes the provider's
		// count of changed rows.
		long result = -1;
		if(key != null){
			// Matches every row with this key, so all rows with a duplicate key get the same
			// values.
			String whereClause = "key = ? ";
			String[] whereArgs = new String[]{key};
			ContentValues values = new ContentValues();
			values.put("filePath", model.getFilePath());
			values.put("fileName", model.getFileName());
			values.put("fileSize", model.getFileSize());
			values.put("mimeType", model.getMimeType());
			values.put("haveRead", model.getHaveRead());
			values.put("state", model.getState());
			// The key column is left out, so matched rows keep their key.
			values.put("classid", model.getClassId());
			values.put("ext1", model.getExt1());
			values.put("ext2", model.getExt2());
			values.put("ext3", model.getExt3());
			values.put("ext4", model.getExt4());
			values.put("ext5", model.getExt5());
			result = update(values, whereClause, whereArgs);
		}
		return result;
	}

}
