/*
 * Shows three anchor-list pages in a swipeable pager, with a row of radio-button tabs and an arrow
 * cursor that follows the scroll. onCreateView only finds the views. onActivityCreated builds the
 * pages, schedules the cursor and then wires the tab clicks. A tab click moves the pager, and
 * selecting a page checks the matching radio and records an analytics event, so tabs and pages
 * stay in step both ways. The cursor is only created after the cursor row's first layout, so pager
 * callbacks can arrive while it is still null.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.kk.component.adapter.ZhuBoViewPager;
import com.kk.component.views.ArrowView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.base.BaseWorkerFragment;

import java.util.ArrayList;
import java.util.List;

public class AnchorsFragment extends BaseWorkerFragment implements View.OnClickListener {

	public ZhuBoViewPager viewPager;
	private RadioButton newestRadio;
	private RadioButton popularityRadio;
	private RadioButton todayRadio;
	/**
	 * viewPager need fragmentsList
	 */
	private ArrayList<Fragment> fragments;
	/**
	 * viewPageTitles
	 */
	private ArrayList<String> titles;
	/**
	 * Page fragments. instantiateItem replaces them with the instances the fragment manager
	 * actually holds, so onClick reaches the live pages after a restore.
	 */
	private NewestZhuboFragment newestFragment;
	private RenqiZhuboFragment popularityFragment;
	private TodayBroadFragment todayFragment;

	private LinearLayout cursorLayout;
	/**
	 * Set in the cursor row's layout callback and passed to ArrowView together with tabWidth.
	 */
	private int cursorOffset;
	private ArrowView cursor;
	private int tabWidth;
	/**
	 * Read back from saved state under "leftMargin" when the fragment is recreated.
	 */
	private int savedLeftMargin;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.zhubo_layout, null);
		// find tabs and viewPager
		viewPager = (ZhuBoViewPager) v.findViewById(R.id.vp_find);
		// With three pages, a limit of 2 keeps every page alive next to the current one, so
		// switching tabs never recreates a page.
		viewPager.setOffscreenPageLimit(2);

		newestRadio = (RadioButton) v.findViewById(R.id.new_zhubo);
		popularityRadio = (RadioButton) v.findViewById(R.id.popularity_zhubo);
		todayRadio = (RadioButton) v.findViewById(R.id.today_broad);

		cursorLayout = (LinearLayout) v.findViewById(R.id.ll_find_cursor);

		PagerTabStrip tabStrip = (PagerTabStrip) v.findViewById(R.id.pts);
		tabStrip.setTabIndicatorColor(getResources().getColor(R.color.cursor_line));
		tabStrip.setTextColor(getResources().getColor(R.color.cursor_main));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			savedLeftMargin = savedInstanceState.getInt("leftMargin");
		}
		// initPages must run first: it needs the views found in onCreateView, and bindTabClicks
		// needs getView(), which only exists after onCreateView returns.
		initPages();
		bindTabClicks();
	}

	private void bindTabClicks() {
		getView().findViewById(R.id.hot_action_bar_right_imageView).setOnClickListener(this);
		newestRadio.setOnClickListener(this);
		popularityRadio.setOnClickListener(this);
		todayRadio.setOnClickListener(this);
	}

	// 设置pagerAdapter,并添加viewPagerChangeLisenter监听，同步tab的选择状态
	private void initPages() {
		titles = new ArrayList<String>();
		titles.add("最新主播");
		titles.add("人气主播");
		titles.add("直播间");
		newestFragment = new NewestZhuboFragment();
		popularityFragment = new RenqiZhuboFragment();
		todayFragment = new TodayBroadFragment();

		// List order fixes the page index (0 newest, 1 popularity, 2 live rooms). It must match
		// titles and the indexes tested in onPageSelected, onClick and instantiateItem.
		fragments = new ArrayList<Fragment>();
		fragments.add(newestFragment);
		fragments.add(popularityFragment);
		fragments.add(todayFragment);

		// Only registers a layout listener here; the cursor itself is added once the cursor row
		// has been laid out.
		initCursor();

		viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), fragments, titles));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				// Fires for swipes and for tab clicks alike, so each tab switch counts once in
				// analytics whichever way it happened.
				if (arg0 == 0) {
					newestRadio.setChecked(true);
					AnalyticsHelper.recordEvent(getActivity(), "newest_anchor_tab_open_count");

				} else if (arg0 == 1) {
					popularityRadio.setChecked(true);
					AnalyticsHelper.recordEvent(getActivity(), "popularity_anchor_tab_open_count");
				} else if (arg0 == 2) {
					todayRadio.setChecked(true);
					AnalyticsHelper.recordEvent(getActivity(), "today_broad_tab_open_count");
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Progress is page index plus scroll fraction. For example, page 1 scrolled a
				// quarter of the way gives 1.25, so the cursor moves smoothly between tabs. The
				// pager's first layout reports its position before the cursor exists; the cursor
				// then starts at the current item.
				if (cursor != null) {
					cursor.setProgress((float) arg0 + arg1);
				}
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Serves pages and titles by index from the two shared lists, which must have the same length.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {
		List<Fragment> fragments;
		List<String> titles;

		public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
			super(fm);
			this.fragments = fragments;
			this.titles = titles;
		}

		@Override
		public Fragment getItem(int arg0) {
			return fragments.get(arg0);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// FragmentPagerAdapter reuses a fragment it finds already added under its tag, so
			// after recreation this can differ from the instances built in initPages.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0) {
				newestFragment = (NewestZhuboFragment) f;
			} else if (position == 1) {
				popularityFragment = (RenqiZhuboFragment) f;
			} else if (position == 2) {
				todayFragment = (TodayBroadFragment) f;
			}
			return f;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected page under "currentItem".
		outState.putInt("currentItem", viewPager.getCurrentItem());

	}

	@Override
	protected void onWorkerMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hot_action_bar_right_imageView:
			AnalyticsHelper.recordEvent(getActivity(), "search_anchor_page_count");
			Intent it = new Intent(hostActivity, SearchAnchorActivity.class);
			hostActivity.startActivity(it);
			break;
		case R.id.new_zhubo:
			if (viewPager != null) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.popularity_zhubo:
			if (viewPager != null) {
				if (popularityFragment != null) {
					// The delay is passed before setCurrentItem, so the page already has it when
					// it becomes selected.
					popularityFragment.setLoadDelay(500);
				}
				viewPager.setCurrentItem(1);
			}
			break;
		case R.id.today_broad:
			if (viewPager != null) {
				if (todayFragment != null) {
					todayFragment.setDelayMillis(500);
				}
				viewPager.setCurrentItem(2);
			}
			break;
		default:
			break;
		}
	}

	// 测量tab宽度，布局完成后再添加光标
	private void initCursor() {
		// UNSPECIFIED specs give the radio's natural width even though it has not been laid out
		// yet.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		newestRadio.measure(widthMeasureSpec, heightMeasureSpec);
		final int radioWidth = newestRadio.getMeasuredWidth();
		// One tab's share of the screen; for example, a 1080px screen gives 360.
		tabWidth = ToolUtils.getScreenWidth(hostActivity) / 3;
		cursorLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the callback runs once; otherwise every later layout pass would
				// add another cursor.
				cursorLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Centres the arrow under the first tab. For example, a 1080px row, 24dp
				// converting to 72px and a 120px radio give 360 - 72 - 60 = 228.
				cursorOffset = (cursorLayout.getWidth() / 3) - ToolUtils.dpToPx(hostActivity, 24.0F) - (radioWidth / 2);
				cursor = new ArrowView(hostActivity, cursorOffset, ToolUtils.dpToPx(hostActivity, 45.0F), tabWidth);
				cursorLayout.addView(cursor);
				// Starts at the current page, which may not be 0 once the pager has restored its
				// position.
				cursor.setProgress(viewPager.getCurrentItem());
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause so the page-time statistics cover only the time the
		// fragment is visible.
		com.umeng.analytics.MobclickAgent.onPageStart("AnchorsFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("AnchorsFragment");
	}

}
