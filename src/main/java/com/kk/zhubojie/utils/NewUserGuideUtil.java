package com.kk.zhubojie.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kk.zhubojie.R;

/**
 * The first-run hints over the main screen: "praise", "publish" and "broadcast notice". One hint
 * shows at a time, over the whole window; a tap anywhere closes it and calls the listener.
 */
public class NewUserGuideUtil {
	private static NewUserGuideUtil instance;
	private Activity activity;
	private View guideView;

	public interface OnGuideClickListener {
		void onClick(View v);
	}

	public static synchronized NewUserGuideUtil getInstance() {
		if (instance == null) {
			instance = new NewUserGuideUtil();
		}
		return instance;
	}

	/**
	 * Binds the hints to the activity that shows them.
	 */
	public void init(Activity activity) {
		this.activity = activity;
		guideView = null;
	}

	public boolean isShowing() {
		return guideView != null && guideView.getParent() != null;
	}

	public void dismiss() {
		if (isShowing()) {
			((ViewGroup) guideView.getParent()).removeView(guideView);
		}
		guideView = null;
	}

	public void showPraiseGuide(OnGuideClickListener listener) {
		show(R.layout.new_user_guide_container, listener);
	}

	public void showPublishGuide(OnGuideClickListener listener) {
		show(R.layout.new_user_guide_publish_layout, listener);
	}

	public void showBroadcastNotifyGuide(OnGuideClickListener listener) {
		show(R.layout.new_user_guide_broadcast_notify_layout, listener);
	}

	private void show(int layoutId, final OnGuideClickListener listener) {
		dismiss();
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		guideView = LayoutInflater.from(activity).inflate(layoutId, content, false);
		guideView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		content.addView(guideView);
	}
}
