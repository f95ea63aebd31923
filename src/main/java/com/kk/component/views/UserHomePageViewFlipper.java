package com.kk.component.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The tab bar in a home page's header. The page reads its place on screen to decide when to show
 * the floating copy of the bar.
 */
public class UserHomePageViewFlipper extends ViewFlipper {

	public UserHomePageViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
