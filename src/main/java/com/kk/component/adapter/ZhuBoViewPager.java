package com.kk.component.adapter;

import android.content.Context;
import android.util.AttributeSet;

import com.kk.component.views.ChannelViewPager;

/**
 * The main screen's pager: ChannelViewPager under the name the screens use. setScrollable(false)
 * turns swiping off, so pages change only through setCurrentItem.
 */
public class ZhuBoViewPager extends ChannelViewPager {

	public ZhuBoViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
