/*
 * SeekBar that filters where a press may begin: on ACTION_DOWN it refuses touches in the left or
 * right padding strips and, while touchEnabled is true, any touch away from the thumb. It returns
 * false for these, so the gesture is not consumed here and can reach other views. Accepted
 * gestures go to SeekBar's own handling, and the pressed state follows its result.
 */
package com.kk.zhubojie.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**为这个SeekBar添加的避免系统默认响应点击事件的功能，从而将点击事件交由对应的View处理*/
public class KGSeekBar extends SeekBar {

	/**
	 * Captured in setThumb because the hit tests need its bounds; while null, both edge offsets
	 * are 0 and isOnThumb returns false.
	 */
	private Drawable thumb;
    private boolean touchEnabled=false;


	public KGSeekBar(Context context,AttributeSet attrs,int defStyle){
		super(context,attrs,defStyle);
	}
	
	public KGSeekBar(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	public KGSeekBar(Context context){
		super(context);
	}
	
	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		this.thumb = thumb;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			
			// Returning false on ACTION_DOWN means this view gets no further events from that
			// gesture.
			if (isOnLeftEdge(x, y) || isOnRightEdge(x, y)) {
				return result;
			}
			
			if (!isOnThumb(x, y)&&isTouchEnabled()) {  //没来成功触发点击事件，直接返回result
				return result;
			}
		}
		
		result = super.onTouchEvent(event);//正常分发事件
		
		if (result) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setPressed(true);
			} else if (event.getAction() == MotionEvent.ACTION_UP||event.getAction() == MotionEvent.ACTION_CANCEL) {
				setPressed(false);
			}
		}

		return result;
	}

    /**
     * 判断seekbar是否能走点击触发
     */
    public boolean isTouchEnabled() {
        return touchEnabled;
    }

    final boolean isOnThumb(int x, int y) {
		boolean result = false;
		
		if (thumb != null) {
			Rect thumbRect = thumb.getBounds();
						
			x -= this.getPaddingLeft();
			y -= this.getPaddingTop();
			
			// The hit area is the thumb bounds widened by half the thumb size on each side, after
			// shifting the touch into padded content space; bounds 100 to 120 (width 20) accept x
			// from 90 to 130.
			if (x >= thumbRect.left - thumbRect.width() / 2 && x <= thumbRect.right + thumbRect.width() / 2 &&
				y >= thumbRect.top - thumbRect.height() / 2 && y <= thumbRect.bottom + thumbRect.height() / 2) {
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Whether the touch lies in the left padding, before half a thumb's width from the progress start.
	 */
	final boolean isOnLeftEdge(int x, int y) {
		int offset = 0;
		
		if (thumb != null) {
			Rect thumbRect = thumb.getBounds();
			offset = thumbRect.width() / 2;
		}
		
		// With paddingLeft 30 and a 20 px thumb the left strip is x 0 to 19; with width 400 and
		// paddingRight 30 the right strip is x 381 to 400.
		return y >= 0 && y <= this.getHeight() &&
				x >= 0 && x < this.getPaddingLeft() - offset;
	}
	
	/**
	 * Whether the touch lies in the right padding, beyond half a thumb's width from the progress end.
	 */
	final boolean isOnRightEdge(int x, int y) {
		int offset = 0;
		
		if (thumb != null) {
			Rect thumbRect = thumb.getBounds();
			offset = thumbRect.width() / 2;
		}
		
		return y >= 0 && y <= this.getHeight() &&
				x > this.getWidth() - (this.getPaddingRight() - offset) && x <= this.getWidth();
	}
}
