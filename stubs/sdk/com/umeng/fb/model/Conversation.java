/*
 * Keeps the user's replies in the preferences as a JSON array under "replies". sync hands back
 * those same replies and an empty list of developer replies.
 */
package com.umeng.fb.model;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Part of the Umeng feedback stand-in (see com.umeng.fb.FeedbackAgent): the user's replies, kept on
 * the device. A sync answers with what it holds, as there is no server to send to.
 */
public class Conversation {

	public interface SyncListener {
		void onSendUserReply(List<Reply> replies);

		void onReceiveDevReply(List<DevReply> replies);
	}

	private final SharedPreferences prefs;
	private final List<Reply> replies = new ArrayList<Reply>();

	public Conversation(SharedPreferences prefs) {
		this.prefs = prefs;
		try {
			JSONArray stored = new JSONArray(prefs.getString("replies", "[]"));
			for (int i = 0; i < stored.length(); i++) {
				JSONObject item = stored.getJSONObject(i);
				replies.add(new Reply(item.getString("content"), new Date(item.getLong("time"))));
			}
		} catch (JSONException e) {
			replies.clear();
		}
	}

	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content, new Date()));
		JSONArray stored = new JSONArray();
		try {
			for (Reply reply : replies) {
				stored.put(new JSONObject().put("content", reply.getContent()).put("time", reply.getDatetime().getTime()));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		prefs.edit().putString("replies", stored.toString()).commit();
	}

	public void sync(SyncListener listener) {
		listener.onSendUserReply(replies);
		listener.onReceiveDevReply(new ArrayList<DevReply>());
	}
}
