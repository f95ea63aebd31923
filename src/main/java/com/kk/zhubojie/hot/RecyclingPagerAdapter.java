/*
 * Base ViewPager adapter that reuses page views: destroyItem hands a removed page to a
 * ViewRecycler by view type, and instantiateItem passes a scrap view of that type to the
 * subclass's getView for reuse. Each page's view is itself the key object the pager holds.
 */
package com.kk.zhubojie.hot;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class RecyclingPagerAdapter extends PagerAdapter {

	private final ViewRecycler recycler;

	public RecyclingPagerAdapter() {
		this(new ViewRecycler());
	}
	
	RecyclingPagerAdapter(ViewRecycler viewRecycler) {
		recycler = viewRecycler;
		// Read once during construction, before subclass fields are set, so an override must not
		// depend on them.
		recycler.setViewTypeCount(getViewTypeCount());
	}
	
	@Override
	public void notifyDataSetChanged() {
		recycler.moveActiveViewsToScrap(); // 当数据变化时，移动动态显示的View到回收池
		super.notifyDataSetChanged();
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		final int viewType = getItemViewType(position);
		final View view;
		// A type of -1 turns recycling off for that position: getView gets null and destroyItem
		// drops the view.
		if (viewType != -1) {
			View scrapView = recycler.getScrapView(position, viewType);
			view = getView(position, scrapView, container);
		} else {
			view = getView(position, null, container);
		}

		container.addView(view); // 动态添加新的View加入ViewPager

		return view;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		View view = (View) object;
		container.removeView(view);
		
		final int viewType = getItemViewType(position);
		if (viewType != -1) {
			// 将移除的view添加到回收池
			recycler.addScrapView(view, position, viewType);
		}
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public abstract View getView(int position, View view, ViewGroup container);
}
