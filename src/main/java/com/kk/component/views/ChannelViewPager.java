/*
 * A ViewPager whose swiping can be turned off: after setScrollable(false), both touch handling and
 * interception return false, so the pager neither changes pages nor takes touches from its
 * children.
 */
package com.kk.component.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ChannelViewPager extends ViewPager {

    private boolean swipeEnabled = true;

    public ChannelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        swipeEnabled = scrollable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
}
