/*
 * Fragment base that creates a Handler in onCreate, passes its messages to onMessage only while
 * the fragment is added, and shows text through one reused Toast; sendMessage and postEmptyMessage
 * need that handler, so call them only after onCreate.
 */
package com.zaltatro.framework.component.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

public class BaseFragment extends Fragment {
	protected Handler handler;
	protected View rootView;
	protected Activity hostActivity;
	private Toast toast;

	public void setIndex(int index) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		this.setArguments(bundle);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = getView(); // 获取rootView
		hostActivity = getActivity();

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after the fragment is detached are dropped rather than
				// reaching onMessage.
				if (isAdded()) {
					super.handleMessage(msg);
					onMessage(msg);
				}
			}
		};
	}

	protected void onMessage(Message msg) {
	}

	protected void sendMessage(Message msg) {
		handler.sendMessage(msg);
	}

	protected void postEmptyMessage(int what) {
		handler.sendEmptyMessage(what);
	}

	public void showToast(final String text) {
		if (getActivity() != null) {
			// Posted to the UI thread so any thread may call this; one reused Toast means each
			// call replaces the visible text rather than queuing another toast.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toast == null) {
						toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
					}
					toast.setText(text);
					toast.show();
				}
			});
		}
	}

	/**
	 * 以资源id显示toast
	 */
	public void showToastResId(final int resId) {
		// Unlike showToast, this runs on the calling thread.
		if (getActivity() != null) {
			if (toast == null) {
				toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
			}
			toast.setText(resId);
			toast.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
}
