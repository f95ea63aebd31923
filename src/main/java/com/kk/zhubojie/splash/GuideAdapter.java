/*
 * Serves a fixed list of already-inflated page views to a ViewPager: each page's key object is the
 * view itself, added to the pager when instantiated and removed when destroyed, so
 * isViewFromObject only needs an identity check.
 */
package com.kk.zhubojie.splash;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;

public class GuideAdapter extends PagerAdapter {
   
	private ArrayList<View> views;
	public GuideAdapter(ArrayList<View> views) {
		this.views=views;
	}
	@Override
	public int getCount() {
		 // A null list yields zero pages instead of throwing.
		 return views != null ? views.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(views.get(position), 0);
		return views.get(position);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(views.get(position));
	}

}
