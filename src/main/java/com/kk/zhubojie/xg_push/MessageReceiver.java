package com.kk.zhubojie.xg_push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.kk.zhubojie.R;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.mine.CommentActivity;
import com.kk.zhubojie.mine.ShowPreviewActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.tencent.android.tpush.XGPushManager;
import com.zaltatro.framework.component.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The XG push receiver that the manifest declares. It stores the device token that XG answers a
 * registration with, and shows each pushed message as a notification that opens the screen the
 * message is about. The keys of the message's custom content become that screen's extras: a
 * "notice_id" opens the show previews, a "come_from" the comment messages, and anything else the
 * main screen (nav_page, msg_type, is_passed), with the message text as msg_content.
 */
public class MessageReceiver extends BroadcastReceiver {
	private static final String CHANNEL_ID = "push";

	/** The notifications shown since the last logout. */
	private static final List<Integer> shownIds = new ArrayList<Integer>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (XGPushManager.ACTION_FEEDBACK.equals(intent.getAction())) {
			final String token = intent.getStringExtra(XGPushManager.EXTRA_TOKEN);
			ZhuBoJiePrefs.setDeviceToken(token);
			// The first token comes after the login has bound an empty one: bind it now.
			if (UserManager.isLoggedIn() && ZhuBoJiePrefs.isPushOn()) {
				new Thread() {
					@Override
					public void run() {
						XGPushUtil.registerDeviceToken(token);
					}
				}.start();
			}
		} else if (XGPushManager.ACTION_PUSH_MESSAGE.equals(intent.getAction())) {
			try {
				showNotification(context, intent.getStringExtra(XGPushManager.EXTRA_TITLE),
						intent.getStringExtra(XGPushManager.EXTRA_CONTENT),
						intent.getStringExtra(XGPushManager.EXTRA_CUSTOM_CONTENT));
			} catch (JSONException e) {
				Logger.warn("push message with bad custom content: " + e.getMessage());
			}
		}
	}

	private static void showNotification(Context context, String title, String content, String customContent)
			throws JSONException {
		JSONObject custom = new JSONObject(TextUtils.isEmpty(customContent) ? "{}" : customContent);
		Class<?> screen = custom.has("notice_id") ? ShowPreviewActivity.class
				: custom.has("come_from") ? CommentActivity.class : MainActivity.class;
		Intent intent = new Intent(context, screen);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("msg_content", content);
		for (Iterator<String> keys = custom.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = custom.get(key);
			if (value instanceof Integer) {
				intent.putExtra(key, (Integer) value);
			} else {
				intent.putExtra(key, String.valueOf(value));
			}
		}

		int id;
		synchronized (shownIds) {
			id = nextId++;
			shownIds.add(id);
		}
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.message_notifaction_layout);
		views.setTextViewText(R.id.notifaction_title, TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title);
		views.setTextViewText(R.id.notifaction_content, content);
		views.setTextViewText(R.id.notifaction_time, new SimpleDateFormat("HH:mm").format(new Date()));

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.umeng_push_notification_default_small_icon)
				.setContent(views)
				.setTicker(content)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		manager.notify(id, builder.build());
	}

	/**
	 * Takes away the notifications shown so far: they were for the user who has logged out.
	 */
	public static void onLogout() {
		NotificationManager manager = (NotificationManager) ZhuBoJieApplication.getInstance2()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		synchronized (shownIds) {
			for (int id : shownIds) {
				manager.cancel(id);
			}
			shownIds.clear();
		}
	}
}
