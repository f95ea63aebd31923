/*
 * Keeps one cache record per media URL in the content provider's "audiovideo" table, holding the
 * cached byte count, a status, the total size, a type and a local file path. saveCache is an
 * upsert: it looks the URL up and then hands off to updateCache when a row exists, or to
 * insertCache when none does. The three readers run the same URL query and read only the first
 * matching row. getCachedFilePath and isCached accept a row only when its status is 0, its path is
 * non-empty and that path exists on disk, while getCacheInfo returns the stored columns
 * unfiltered.
 */
package com.kk.zhubojie.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;

import java.io.File;

public class AudioVideoDbHelper {
	/**
	 * Built once from the provider prefix plus "audiovideo"; every query, update and insert in
	 * this class targets this single table.
	 */
	private static Uri audioVideoUri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "audiovideo");
	
	/**
	 * The lookup and the write are two separate provider calls, so the choice between update and
	 * insert rests on what the query saw at that moment.
	 */
	public static void saveCache(Context context, AudioInfo audioInfo, int cacheSize, int status) {
		String where = "url = ?";
		String[] selectionArgs = {String.valueOf(audioInfo.getUrl())};
		Cursor cursor = context.getContentResolver().query(audioVideoUri, null, where, selectionArgs, null);

	     try {
	         // A fresh cursor sits before the first row, so moveToNext here moves onto the first
	         // match; only that row is considered even if the URL appears more than once.
	         if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
	             // Only cacheSize and status are rewritten on this path; url, totalSize, type and
	             // filePath keep the values stored when the row was inserted.
	             updateCache(context, audioInfo, cacheSize, status);
	         } else {
	             insertCache(context, audioInfo, cacheSize, status);
	         }
	     } finally {
	         if (cursor != null) {
	             cursor.close();
	         }
	     }
	}
	
	/**
	 * Returns "" whenever no usable file exists: no row, a status other than 0, an empty path, or
	 * a path whose file is gone. Example: a row with status 0 and a filePath whose file was
	 * deleted still yields "".
	 */
	public static String getCachedFilePath(Context context, String url) {
		String filePath = "";
		String where = "url = ?";
		String[] selectionArgs = {String.valueOf(url)};
		Cursor cursor = context.getContentResolver().query(audioVideoUri, null, where, selectionArgs, null);

	     try {
	         if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
	        	 int status = cursor.getInt(cursor.getColumnIndex("status"));
	        	 // Any status other than 0 skips this block and leaves filePath at its initial "".
	        	 if (status == 0) {
	        		 filePath = cursor.getString(cursor.getColumnIndex("filePath"));
	        		 if (!ToolUtils.isEmpty(filePath)) {
	        			 File file = new File(filePath);
	        			 // The table row can outlive the file it points to, so the path is checked
	        			 // on disk before it is handed out.
	        			 if (!file.exists()) {
	        				 filePath = "";
	        			 }
	        		 } else {
	        			 filePath = "";
	        		 }
	        	 }
	         }
	     } finally {
	         if (cursor != null) {
	             cursor.close();
	         }
	     }
	     
	     return filePath;
	}
	
	/**
	 * Applies the same status, path and existence tests as getCachedFilePath but reports a
	 * boolean; the returns inside try still run the finally block, so the cursor is closed.
	 */
	public static boolean isCached(Context context, String url) {
		String where = "url = ?";
		String[] selectionArgs = {String.valueOf(url)};
		Cursor cursor = context.getContentResolver().query(audioVideoUri, null, where, selectionArgs, null);

	     try {
	         if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
	        	 int status = cursor.getInt(cursor.getColumnIndex("status"));
	        	 if (status == 0) {
	        		 String filePath = cursor.getString(cursor.getColumnIndex("filePath"));
	        		 if (!ToolUtils.isEmpty(filePath)) {
	        			 File file = new File(filePath);
	        			 return file.exists();
	        		 } else {
	        			 return false;
	        		 }
	        	 }
	         }
	     } finally {
	         if (cursor != null) {
	             cursor.close();
	         }
	     }
	     
	     return false;
	}
	
	/**
	 * The defaults of cacheSize -1 and cachePath "" stay in place when no row matches, letting
	 * callers tell "no record" apart from a record with size 0; fileSize is then left at whatever
	 * AudioInfo starts with.
	 */
	public static AudioInfo getCacheInfo(Context context, String url) {
		AudioInfo info = new AudioInfo();
		info.setCacheSize(-1L);
		info.setCachePath("");
		
		String where = "url = ?";
		String[] selectionArgs = {String.valueOf(url)};
		Cursor cursor = context.getContentResolver().query(audioVideoUri, null, where, selectionArgs, null);

	     try {
	         if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
	        	 info.setCacheSize(cursor.getInt(cursor.getColumnIndex("cacheSize")));
	        	 info.setCachePath(cursor.getString(cursor.getColumnIndex("filePath")));
	        	 info.setFileSize(cursor.getLong(cursor.getColumnIndex("totalSize")));
	         }
	     } finally {
	         if (cursor != null) {
	             cursor.close();
	         }
	     }
	     
	     return info;
	}
	
	/**
	 * Matches rows by the exact URL and returns how many the provider updated, which is 0 when
	 * none exist.
	 */
	public static int updateCache(Context context, AudioInfo audioInfo, int cacheSize, int status) {
		ContentValues values = new ContentValues();
		values.put("cacheSize", cacheSize);
		values.put("status", status);
		String where = "url = ?";
		String[] selectionArgs = {audioInfo.getUrl()};
		int ret = context.getContentResolver().update(audioVideoUri, values, where, selectionArgs);
		
		Logger.log("update", "update AudioVideo nums = " + ret);
		return ret;
	}
	
	/**
	 * Writes the full row, taking url, totalSize, type and filePath from audioInfo and cacheSize
	 * and status from the arguments; the resulting row URI is only logged, not returned.
	 */
	public static void insertCache(Context context, AudioInfo audioInfo, int cacheSize, int status) {
		ContentValues values = new ContentValues();
		values.put("cacheSize", cacheSize);
		values.put("status", status);
		values.put("url", audioInfo.getUrl());
		values.put("totalSize", audioInfo.getFileSize());
		values.put("type", audioInfo.getType());
		values.put("status", status);
		values.put("filePath", audioInfo.getCachePath());
		Uri uri = context.getContentResolver().insert(audioVideoUri, values);
		
		Logger.log("insert", "insert AudioVideo uri = " + uri);
	}
}
