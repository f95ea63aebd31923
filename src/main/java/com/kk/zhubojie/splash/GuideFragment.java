/*
 * Runs a swipeable introduction of three inflated pages with a row of dot indicators, then opens
 * the next screen and finishes the host activity. Page changes from swipes or dot taps flow
 * through onPageSelected into updateIndicator, which keeps exactly one dot disabled to mark the
 * current page. The last page starts a frame animation and has an enter button. Both that button
 * and a drag past the last page call openNextScreen, which starts the Intent supplied to
 * newInstance.
 */
package com.kk.zhubojie.splash;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.base.BaseWorkerFragment;

import java.util.ArrayList;

public class GuideFragment extends BaseWorkerFragment implements
		ViewPager.OnPageChangeListener, View.OnClickListener {
	
	/**
	 * The length of this array drives the page count, the indicator count and every "last page"
	 * check.
	 */
	private final static int[] pageLayouts = new int[] { R.layout.guide_page_1,
			R.layout.guide_page_2, R.layout.guide_page_3};

	private ViewPager viewPager;
	private GuideAdapter adapter;
	private ArrayList<View> pageViews;
	private ImageView[] indicators;
	private int currentIndex;
	private Intent nextIntent;
	
	/**
	 * -1 means no page-selected or scroll-state event has arrived yet, so the last-page exit check
	 * cannot fire early.
	 */
	private int selectedPage = -1;
	private int scrollState = -1;

	private AnimationDrawable scrollAnimation;
	private TranslateAnimation arrowAnimation;
	/**
	 * The Intent is kept both in a field and in the arguments bundle; the field is lost if the
	 * fragment is recreated, but the arguments survive, and openNextScreen falls back to them.
	 */
	public static GuideFragment newInstance(int index, Intent intent) {
		GuideFragment f = new GuideFragment();
		f.setIndex(index);
		f.nextIntent = intent;
		Bundle args = f.getArguments();
		if (args == null) {
			args = new Bundle();
			f.setArguments(args);
		}
		args.putParcelable("next_intent", intent);
		return f;
	}

	@Override
	protected void onWorkerMessage(Message msg) {
	}
	
	 private View.OnClickListener enterClickListener = new View.OnClickListener() {
		 
	        @Override
	        public void onClick(View v) {
	            switch (v.getId()) {
	                case R.id.guide_page_enter_btn:
	                    // 进入主页面
	                    openNextScreen();
	                    break;
	            }
	        }
	    };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_guide, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViewPager(getView());
		initPages(getView());
		
		
		arrowAnimation = new TranslateAnimation(0f, -ToolUtils.dpToPx(getActivity(), 50f), 0f, 0f);
		arrowAnimation.setDuration(1000);
		arrowAnimation.setRepeatCount(Animation.INFINITE);
		arrowAnimation.setRepeatMode(Animation.RESTART);
	}

	private void initViewPager(View baseView) {
		pageViews = new ArrayList<View>();
		viewPager = (ViewPager) baseView
				.findViewById(R.id.fragment_guide_viewpager);
		viewPager.setOffscreenPageLimit(1);
		adapter = new GuideAdapter(pageViews);
	}

    private void initPages(View baseView) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < pageLayouts.length; i++) {
            View pageView = View.inflate(getActivity(), pageLayouts[i], null);
            // Index 2 is the last page: it alone gets the enter button listener and supplies the
            // frame animation driven by onPageSelected.
            if (i == 2) {
				pageView.findViewById(R.id.guide_page_enter_btn).setOnClickListener(enterClickListener);
				scrollAnimation = (AnimationDrawable) pageView.findViewById(R.id.guide_page_3_scroll_left).getBackground();
            }
            pageViews.add(pageView);
        }
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        // Indicators are wired after the adapter is set, so viewPager already has pages when a dot
        // tap calls setCurrentItem.
        initIndicators(baseView);
    }

	private void initIndicators(View baseView) {
		LinearLayout ll = (LinearLayout) baseView
				.findViewById(R.id.fragment_guide_ll);
		indicators = new ImageView[pageLayouts.length];
		for (int i = 0; i < pageLayouts.length; i++) {
			// Assumes the indicator layout has at least one ImageView child per page, in page
			// order; the tag stores the page index read back in onClick.
			indicators[i] = (ImageView) ll.getChildAt(i);
			indicators[i].setEnabled(true);
			indicators[i].setOnClickListener(this);
			indicators[i].setTag(i);
		}
		currentIndex = 0;
		// A disabled dot marks the current page; page 0 starts selected.
		indicators[currentIndex].setEnabled(false);
	}

	/**
	 * Opens the next screen when the user drags on the last page and the pager goes straight from
	 * DRAGGING to IDLE, that is, a swipe past the end. A drag that leads to a page change normally
	 * goes through SETTLING first, so it does not match. Example: on page 2, states 1 then 0
	 * trigger the exit.
	 */
	@Override
	public void onPageScrollStateChanged(int state) {
		// 当滑动状态改变时调用
		if (scrollState == ViewPager.SCROLL_STATE_DRAGGING
				&& state == ViewPager.SCROLL_STATE_IDLE
				&& selectedPage == pageLayouts.length - 1) {
			openNextScreen();
		}
		scrollState = state;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// 当前页面滑动至某一位置时的回调
	}

	/**
	 * Records the page for the exit check and runs the frame animation only while the last page is
	 * shown; scrollAnimation stays null if the last page has no such view background.
	 */
	@Override
	public void onPageSelected(int position) {
		// 页面被选中时调用
		selectedPage = position;
		updateIndicator(position);
		if (scrollAnimation != null) {
			if (position == 2)  {
				scrollAnimation.start();
			} else {
				scrollAnimation.stop();
			}
		}
	}

	/**
	 * The tag was set to the dot's page index in initIndicators.
	 */
	@Override
	public void onClick(View v) {
		// 引导页小圆点单击后的响应事件
		int position = (Integer) v.getTag();
		setPage(position);
		updateIndicator(position);
	}

	private void setPage(int position) {
		// 显示索引为position的页面
		if (position >= 0 && position < pageLayouts.length) {
			viewPager.setCurrentItem(position);
		}
	}

	/**
	 * Example: moving from page 0 to 2 disables dot 2, re-enables dot 0 and stores 2. Out-of-range
	 * or unchanged indices leave the dots as they are.
	 */
	private void updateIndicator(int index) {
		// 更新指示器
		if (index < 0 || index > pageLayouts.length - 1
				|| currentIndex == index) {
			return;
		}
		indicators[index].setEnabled(false);
		indicators[currentIndex].setEnabled(true);
		currentIndex = index;
	}

	/**
	 * Called both from the enter button and the drag-past-end check; it finishes the activity, so
	 * the guide is not left on the back stack.
	 */
	private void openNextScreen() {
		if (nextIntent == null && getArguments() != null) {
			nextIntent = getArguments().getParcelable("next_intent");
		}
		startActivity(nextIntent);
		getActivity().finish();
	}

}
