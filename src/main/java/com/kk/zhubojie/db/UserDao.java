/*
 * Lazily created singleton that issues ContentResolver calls against the users table URI from
 * UserTable, using the context it inherits from ContextHolder. insertUser maps each User field to
 * a column by name and returns the new row id parsed from the URI the provider gives back.
 * cursorToUsers does the reverse mapping, so the column names in the two methods must stay in step
 * with each other and with the table. The query methods all funnel into queryUsersWithLimit, which
 * passes a positive limit as a "limit" URI query parameter for the provider to apply. updateUser
 * and deleteUser forward the caller's selection unchanged.
 */
package com.kk.zhubojie.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.db.contract.UserTable;
import com.kk.zhubojie.db.entity.User;
import com.zaltatro.framework.component.base.BaseApplication;
import com.zaltatro.framework.component.library.ContextHolder;

import java.util.ArrayList;
import java.util.List;

public class UserDao extends ContextHolder<User>{
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static UserDao instance;

	private UserDao (Context context) {
		super(context);
	}

	/**
	 * Synchronized so that two threads making the first call cannot both build an instance. If the
	 * application singleton is still null, it throws and does not cache a null instance, so a
	 * later call can try again.
	 */
	public static synchronized UserDao getInstance() {
		if (instance == null) {
			BaseApplication context = ZhuBoJieApplication.getInstance();
			if (context == null) {
				throw new IllegalArgumentException(
                        "context is null!");
			}
			instance = new UserDao(context);
		}
		return instance;
	}

	/**
	 * Copies every field, including zero ints and null strings, so the stored row mirrors the
	 * object exactly. Returns -1 when the provider returns no URI.
	 */
	public long insertUser(User user) {
		ContentValues values = new ContentValues();
		values.put("user_id", user.getUserId());
		values.put("contact", user.getContact());
		values.put("nickname", user.getNickname());
		values.put("userHeadUrl", user.getUserHeadUrl());
		values.put("age", user.getAge());
		values.put("gender", user.getGender());
		values.put("createAt", user.getCreateAt());
		values.put("modifiedAt", user.getModifiedAt());
		values.put("session_id", user.getSessionId());
		values.put("sessionExpiresTime", user.getSessionExpiresTime());
		values.put("accessToken", user.getAccessToken());
		values.put("userIp", user.getUserIp());
		values.put("userType", user.getUserType());
		values.put("userDescription", user.getUserDescription());
		values.put("anchorId", user.getAnchorId());
		values.put("anchorPlatName", user.getAnchorPlatName());
		values.put("thirdOpenId", user.getThirdOpenId());
		values.put("thirdPartnerId", user.getThirdPartnerId());
		values.put("followingAnchorCount", user.getFollowingAnchorCount());
		values.put("noticeCount", user.getNoticeCount());
		values.put("messageCount", user.getMessageCount());
		values.put("inviteCode", user.getInviteCode());
		values.put("likeCount", user.getLikeCount());
		values.put("followerCount", user.getFollowerCount());
		values.put("playNotifyStatus", user.getPlayNotifyStatus());
		values.put("playStartTime", user.getPlayStartTime());

		Uri uri = context.getContentResolver().insert(UserTable.contentUri, values);
		// ContentUris.parseId reads the last path segment of the returned URI as the numeric row
		// id.
		return uri != null ? ContentUris.parseId(uri) : -1;
	}

	/**
	 * The provider returns an int count of affected rows, which is widened to long here; the same
	 * applies to deleteUser.
	 */
	public long updateUser(ContentValues values, String where, String[] whereArgs) {
		return context.getContentResolver().update(UserTable.contentUri, values, where, whereArgs);
	}

	public long deleteUser(String where, String[] whereArgs) {
		return context.getContentResolver().delete(UserTable.contentUri, where, whereArgs);
	}

	/**
	 * Passes a limit of 0, which queryUsersWithLimit treats as "no limit".
	 */
	public List<User> queryUsers(String selection,
                                      String[] selectionArgs, String orderBy) {
		return queryUsersWithLimit(selection, selectionArgs, orderBy, 0);
	}

	public List<User> queryUsersWithLimit(String selection,
                                               String[] selectionArgs, String orderBy, int limit) {
		Uri uri = UserTable.contentUri;
		// Only positive limits are attached; for example, limit 5 adds the query string "limit=5",
		// while 0 or any negative value leaves the URI unchanged.
		if (limit > 0) {
			uri = uri.buildUpon().appendQueryParameter("limit", ""+ limit).build();
		}
		Cursor cursor = context.getContentResolver().query(uri,
				null, selection, selectionArgs, orderBy);
		return cursorToUsers(cursor);
	}

	/**
	 * Returns null when the cursor is null or no rows match; otherwise it returns the first row in
	 * the provider's default order, after reading every match into the list.
	 */
	public User queryUser(String selection, String[] selectionArgs) {
		List<User> list = queryUsers(selection, selectionArgs, null);
		return (list != null && list.size() > 0 ) ? list.get(0) : null;
	}

	/**
	 * Consumes and closes the cursor, so the caller must not touch it afterwards. A null cursor
	 * gives null, and an empty cursor gives an empty list, because isAfterLast is already true
	 * when there are no rows.
	 */
	public static List<User> cursorToUsers(Cursor cursor) {
		if (cursor != null) {
			List<User> list = new ArrayList<User>(cursor.getCount());

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				User user = new User();
				// getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so
				// a schema that lacks any of these names fails here instead of yielding default
				// values.
				user.setUserId(cursor.getInt(cursor.getColumnIndexOrThrow("user_id")));
				user.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("nickname")));
				user.setContact(cursor.getString(cursor.getColumnIndexOrThrow("contact")));
				user.setGender(cursor.getString(cursor.getColumnIndexOrThrow("gender")));
				user.setAge(cursor.getInt(cursor.getColumnIndexOrThrow("age")));
				user.setUserHeadUrl(cursor.getString(cursor.getColumnIndexOrThrow("userHeadUrl")));
				user.setSessionId(cursor.getString(cursor.getColumnIndexOrThrow("session_id")));
				user.setSessionExpiresTime(cursor.getString(cursor.getColumnIndexOrThrow("sessionExpiresTime")));
				user.setCreateAt(cursor.getString(cursor.getColumnIndexOrThrow("createAt")));
				user.setModifiedAt(cursor.getString(cursor.getColumnIndexOrThrow("modifiedAt")));
				user.setAccessToken(cursor.getString(cursor.getColumnIndexOrThrow("accessToken")));
				user.setUserIp(cursor.getString(cursor.getColumnIndexOrThrow("userIp")));
				user.setUserType(cursor.getInt(cursor.getColumnIndexOrThrow("userType")));
				user.setUserDescription(cursor.getString(cursor.getColumnIndexOrThrow("userDescription")));
				user.setAnchorId(cursor.getInt(cursor.getColumnIndexOrThrow("anchorId")));
				user.setAnchorPlatName(cursor.getString(cursor.getColumnIndexOrThrow("anchorPlatName")));
				user.setThirdOpenId(cursor.getString(cursor.getColumnIndexOrThrow("thirdOpenId")));
				user.setThirdPartnerId(cursor.getString(cursor.getColumnIndexOrThrow("thirdPartnerId")));
				user.setFollowingAnchorCount(cursor.getInt(cursor.getColumnIndexOrThrow("followingAnchorCount")));
				user.setNoticeCount(cursor.getInt(cursor.getColumnIndexOrThrow("noticeCount")));
				user.setMessageCount(cursor.getInt(cursor.getColumnIndexOrThrow("messageCount")));
				user.setInviteCode(cursor.getString(cursor.getColumnIndexOrThrow("inviteCode")));
				user.setLikeCount(cursor.getInt(cursor.getColumnIndexOrThrow("likeCount")));
				user.setFollowerCount(cursor.getInt(cursor.getColumnIndexOrThrow("followerCount")));
				user.setPlayNotifyStatus(cursor.getString(cursor.getColumnIndexOrThrow("playNotifyStatus")));
				user.setPlayStartTime(cursor.getString(cursor.getColumnIndexOrThrow("playStartTime")));
				list.add(user);
				cursor.moveToNext();
			}
			cursor.close();
			return list;
		}
		return null;
	}
}
