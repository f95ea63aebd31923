package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the Umeng feedback SDK (an outside SDK that no registry serves), with only the
 * members the app calls. It sends nothing: the conversation and the user's contact info are kept
 * on the device, in the preferences file "umeng_feedback".
 */
public class FeedbackAgent {
	private final SharedPreferences prefs;

	public FeedbackAgent(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("umeng_feedback", Context.MODE_PRIVATE);
	}

	public Conversation getDefaultConversation() {
		return new Conversation(prefs);
	}

	/** Returns null until contact info has been set. */
	public UserInfo getUserInfo() {
		String stored = prefs.getString("contact", null);
		if (stored == null) {
			return null;
		}
		Map<String, String> contact = new HashMap<String, String>();
		try {
			JSONObject json = new JSONObject(stored);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				contact.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			return null;
		}
		UserInfo info = new UserInfo();
		info.setContact(contact);
		return info;
	}

	public void setUserInfo(UserInfo info) {
		Map<String, String> contact = info.getContact();
		String stored = new JSONObject(contact == null ? new HashMap<String, String>() : contact).toString();
		prefs.edit().putString("contact", stored).commit();
	}
}
