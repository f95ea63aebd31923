/*
 * Pager that takes every touch away from its children and sorts it itself: horizontal drags page
 * as usual, vertical drags are handed back to the parent, and a release within 2px of the down
 * point on both axes counts as a tap. A tap goes to the OnTapListener and is not passed on to the
 * pager's own handling.
 */
package com.kk.zhubojie.hot;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageCycleViewPager extends ViewPager {
	private PointF downPoint = new PointF();
	private PointF movePoint = new PointF();
	OnTapListener tapListener;

	public ImageCycleViewPager(Context context) {
		super(context);
	}

	public ImageCycleViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting every event means child views get no touches; all of them arrive in
		// onTouchEvent.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		movePoint.x = ev.getX();
		movePoint.y = ev.getY();

		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Get down point
			downPoint.x = ev.getX();
			downPoint.y = ev.getY();

			// Disable parent touch event
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// Compute the move ditance from down point to current move point
			float moveDeltaX = downPoint.x - movePoint.x;
			float moveDeltaY = downPoint.y - movePoint.y;

			// Disable parent touch event
			getParent().requestDisallowInterceptTouchEvent(true);

			// A mostly vertical move, e.g. 3px across and 10px down, lets an enclosing list scroll
			// instead.
			if (Math.abs(moveDeltaY) > Math.abs(moveDeltaX)) {
				// Enable parent touch event to let the parent get the touch
				// event
				getParent().requestDisallowInterceptTouchEvent(false);
			}
		}

		boolean isOnTapAction = false;
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			if ((Math.abs(downPoint.x - movePoint.x) < 2) && (Math.abs(downPoint.y - movePoint.y) < 2)) {
				// 这里简单的通过点击前后位置的差异来判断是否响应点击事件；
				// 原理：当事件是ACTION_DOWN后再抬起ACTION_UP，系统会判断是否响应OnClick事件。
				// 要想实现点击事件，在ACTION_UP前不要产生ACTION_MOVE事件。
				// 我们主要通过该语句来避免手指在点击时的抖动而引发move事件。
				notifyTap();
				isOnTapAction = true;
			}
		}

		// A tap is consumed here and never reaches ViewPager's own touch handling.
		return isOnTapAction ? isOnTapAction : super.onTouchEvent(ev);
	}

	public void notifyTap() {
		if (tapListener != null) {
			tapListener.onTap();
		}
	}

	public void setOnTapListener(OnTapListener listener) {
		this.tapListener = listener;
	}

	public static interface OnTapListener {
		public void onTap();
	}
}
