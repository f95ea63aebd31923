/*
 * Grid view whose measure always asks for an AT_MOST height of Integer.MAX_VALUE >> 2, the largest
 * size a measure spec can carry beside its mode bits, so it reports the full height of all its
 * rows. Touch handling can be turned off with setScrollable, and an optional OnBlankTouchListener
 * receives finger-up events that land outside every cell.
 */
package com.kk.zhubojie.hot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * 不可滚动的定制化的gridview
 * 
 */
public class GrapeGridview extends GridView {

	/**
	 * 是否可以滚动，默认为true
	 */
	private boolean scrollable = true;

	/**
	 * 触摸空区域监听接口
	 */
	private OnBlankTouchListener touchInterceptor;

	public GrapeGridview(Context context) {
		super(context);
	}

	public GrapeGridview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GrapeGridview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度测量，使所有行完全展开
		super.onMeasure(
				widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
						MeasureSpec.AT_MOST));
	}

	/**
	 * 设置是否可以滚动
	 * 
	 * @param scrollable
	 *            默认为true可滚动
	 */
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * 设置触摸空区域监听事件
	 */
	public void setTouchInterceptor(GrapeGridview.OnBlankTouchListener interceptor) {
		this.touchInterceptor = interceptor;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// 当启用了触摸空区域监听接口时监听空区域点击事件
		if (this.touchInterceptor != null) {
			// A disabled grid consumes the event only if it is clickable or long-clickable, and
			// the listener is not called.
			if (!isEnabled()) {
				return isClickable() || isLongClickable();
			}
			if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				int pos = pointToPosition(x, y);
				// INVALID_POSITION means no cell is under the finger; the listener's result is
				// returned and the grid's own handling is skipped.
				if (pos == INVALID_POSITION) {
					return this.touchInterceptor.onBlankTouch();
				}
			}
		}
		// With scrolling off, every other event is refused by returning false, so the grid neither
		// scrolls nor handles its own taps.
		if (!scrollable)
			return scrollable;
		return super.onTouchEvent(ev);
	}

	/**
	 * 触摸空区域监听接口
	 * 
	 */
	public static abstract interface OnBlankTouchListener {

		/**
		 * 触摸空区域回调函数
		 */
		public abstract boolean onBlankTouch();
	}
}
