package com.kk.component.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home page's list: a ZhibojieListView that also calls its Callback each time the list or its
 * header moves, so the page can place its floating tab bar.
 */
public class HomePageListView extends ZhibojieListView {

	private Callback callback;

	public HomePageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected void onScrolling() {
		if (callback != null) {
			callback.onTrigger();
		}
	}

}
