/*
 * ViewPager whose touch handling runs only while swipeEnabled is true; otherwise both touch
 * methods return false, so the pager neither consumes nor intercepts touches.
 */
package com.zaltatro.framework.component.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPager extends android.support.v4.view.ViewPager {
	private boolean swipeEnabled = true;

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		return swipeEnabled ? super.onTouchEvent(arg0) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		return swipeEnabled ? super.onInterceptTouchEvent(arg0) : false;
	}
	
}
