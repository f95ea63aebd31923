/*
 * Hosts two swipeable tabs, a square feed and an attention feed, in a pager whose child fragments
 * are looked up by the pager adapter's tags, so recreated instances are reused rather than
 * duplicated. The views are found in onCreateView, and onActivityCreated then builds the tabs, the
 * pager adapter and the click handlers on top of them. Page selection keeps the two radio buttons
 * in step, stops playback on the tab being left and points MvActionReceiver's callback at the
 * visible tab. An arrow cursor under the tabs follows the scroll progress once the first layout
 * has given its container a width. A broadcast receiver, registered when the view is created and
 * removed in onDestroy, shows a tip dialog for some push messages and jumps to the square tab
 * after a publish succeeds.
 */
package com.kk.zhubojie.hot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.kk.component.adapter.ZhuBoViewPager;
import com.kk.component.views.ArrowView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.player.MvActionReceiver;
import com.kk.zhubojie.utils.ToolUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.BaseWorkerFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class DynamicFragment extends BaseWorkerFragment implements View.OnClickListener {
	private ZhuBoViewPager viewPager;
	private FragmentTransaction transaction;
	private SquareFragment squareFragment;
	private List<String> titles;
	private List<Fragment> fragments;
	private LinearLayout cursorContainer;
	private ArrowView cursorView;
	private RadioButton hotRadio;
	private RelativeLayout attentionLayout;
	private RadioButton attentionRadio;
	private OnPublishButtonClickListener clickListener;
	private ImageView attentionRedDot;
	/**
	 * Arrow width in pixels: the measured width of the square radio plus 30dp, set in initCursor.
	 */
	private int cursorWidth;
	/**
	 * Arrow offset inside its container, set on the first global layout.
	 */
	private int cursorOffset;
	private AttentionFragment attentionFragment;
	/**
	 * Created lazily and kept for unregisterReceiver; while it is null nothing has been
	 * registered.
	 */
	private NavBroadcastReceiver receiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.debug("squareFragment", "onCreate View");
		View view = inflater.inflate(R.layout.square_layout, null);
		viewPager = (ZhuBoViewPager) view.findViewById(R.id.vp_find);
		viewPager.setOffscreenPageLimit(0);
		hotRadio = (RadioButton) view.findViewById(R.id.hot_dynamic);
		attentionRadio = (RadioButton) view.findViewById(R.id.attention_dynamic);
		attentionLayout = (RelativeLayout) view.findViewById(R.id.attention_relativeLayout);
		attentionRedDot = (ImageView) view.findViewById(R.id.attention_red);
		cursorContainer = (LinearLayout) view.findViewById(R.id.ll_find_cursor);
		PagerTabStrip pagerTabStrip = (PagerTabStrip) view.findViewById(R.id.pts);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.cursor_line));
		pagerTabStrip.setTextColor(getResources().getColor(R.color.cursor_main));
		Logger.debug("squareFragment", "on Create view savedInstanceState is not null");
		registerReceiver();
		return view;
	}
	
	private void registerReceiver() {
		if (receiver == null) {
			receiver = new NavBroadcastReceiver();
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.msg.push.nav");
		filter.addAction("com.kk.zhubojie.publish.dynamic.success");
		// Registered on the host activity, so the same activity has to be used to unregister it.
		hostActivity.registerReceiver(receiver, filter);
	}
	
	private void unregisterReceiver() {
		if (receiver != null) {
			hostActivity.unregisterReceiver(receiver);
		}
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver();
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement OnPublishButtonClickListener, because the action bar's
			// publish button reports to it; on failure the cast error is rethrown with the
			// activity's description so the cause is clear.
			clickListener = (OnPublishButtonClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnPublishButtonClickListener");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentItem", viewPager.getCurrentItem());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initTabs needs the views found in onCreateView, and it must run before
		// bindClickListeners, whose tab handlers use the fragments it sets up.
		initTabs(savedInstanceState);
		bindClickListeners();
	}

	public void refreshAttentionTab() {
		// Null checks cover calls made before initTabs has run; this only shows the attention list
		// and does not reload it.
		if (attentionFragment != null) {
			attentionFragment.showListView();
		}
	}

	public void refreshTabs() {
		if (attentionFragment != null) {
			attentionFragment.scrollToTopAndReload();
		}
		if (squareFragment != null) {
			squareFragment.scrollToTop();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (viewPager != null) {
			switch (requestCode) {
			// Request code 10000 goes only to the child on the page now showing, e.g. page 1
			// forwards it to the attention tab.
			case 10000:
				int currentItem = viewPager.getCurrentItem();
				if (currentItem == 0) {
					squareFragment.onActivityResult(requestCode, resultCode, data);
				}
				if (currentItem == 1) {
					attentionFragment.onActivityResult(requestCode, resultCode, data);
				}
				break;
			}
		}
	}

	public void showRedDot() {
		// Null until onCreateView has run; the visibility check skips a change that would do
		// nothing.
		if (attentionRedDot != null && attentionRedDot.getVisibility() == View.GONE)
			attentionRedDot.setVisibility(View.VISIBLE);
	}

	public void hideRedDot() {
		if (attentionRedDot != null && attentionRedDot.getVisibility() == View.VISIBLE)
			attentionRedDot.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.hot_action_bar_right_imageView:
			if (clickListener != null) {
				clickListener.onClick();
			}
			break;
		case R.id.hot_dynamic:
			// Tapping the tab already shown scrolls it back to the top; tapping the other one only
			// switches pages, and onPageSelected then updates the radios.
			if (viewPager.getCurrentItem() == 0) {
				squareFragment.scrollToTop();
			} else {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.attention_dynamic:
			if (viewPager.getCurrentItem() == 1) {
				// The attention tab also reloads when tapped again, unlike the square tab, which
				// only scrolls.
				attentionFragment.scrollToTopAndReload();
			} else {
				viewPager.setCurrentItem(1);
			}
		}
	}

	private void bindClickListeners() {
		getView().findViewById(R.id.hot_action_bar_right_imageView).setOnClickListener(this);
		hotRadio.setOnClickListener(this);
		attentionRadio.setOnClickListener(this);
		// The whole attention area acts as the tab by replaying the click on its radio, so both
		// paths go through onClick.
		attentionLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				attentionRadio.performClick();
			}
		});
	}

	public Fragment getFragmentAt(int position) {
		// Builds the tag FragmentPagerAdapter gives each page it adds, so after recreation the
		// manager's existing page can be found; returns null before the pager has added that page.
		return getChildFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":" + position);
	}

	private void initTabs(Bundle savedInstanceState) {
		titles = new ArrayList<String>();
		titles.add("广场");
		titles.add("关注");
		if (transaction == null) {
			transaction = getChildFragmentManager().beginTransaction();
		}
		// Restored child fragments are reused, and only missing ones are created, so the adapter's
		// list and the fragments the manager holds are the same instances.
		this.squareFragment = ((SquareFragment) getFragmentAt(0));
		this.attentionFragment = ((AttentionFragment) getFragmentAt(1));
		if (this.squareFragment == null) {
			this.squareFragment = new SquareFragment();
		}
		if (this.attentionFragment == null) {
			this.attentionFragment = new AttentionFragment();
		}
		this.fragments = new ArrayList<Fragment>();
		this.fragments.add(this.squareFragment);
		this.fragments.add(this.attentionFragment);
		// initCursor only schedules the arrow for the first layout, so cursorView stays null until
		// then and the scroll callback checks for it.
		initCursor();
		DynamicFragmentAdapter adapter = new DynamicFragmentAdapter(getChildFragmentManager(), this.fragments, this.titles);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Progress is the page index plus the scroll fraction, e.g. halfway from square to
			// attention gives 0.5. The pager reports its page in its first layout already, before
			// initCursor has made the arrow, which then starts at the current page itself.
			public void onPageScrolled(int i, float v, int i2) {
				if (cursorView != null) {
					cursorView.setProgress(i + v);
				}
			}

			// Stops the tab being left so the two never play at once, and points MvActionReceiver
			// at the visible tab's playback listener.
			public void onPageSelected(int currentPosition) {
				if (currentPosition == 0) {
					hotRadio.setChecked(true);
					attentionRadio.setChecked(false);
					attentionFragment.stopPlayback();
					MvActionReceiver.setCallback(squareFragment.getPlaybackListener());
					AnalyticsHelper.logEvent(getActivity(), "dynamic_square_open_count");
				} else if (currentPosition == 1) {
					attentionRadio.setChecked(true);
					hotRadio.setChecked(false);
					squareFragment.stopPlayback();
					MvActionReceiver.setCallback(attentionFragment.getPlaybackListener());
					AnalyticsHelper.logEvent(getActivity(), "dynamic_attention_open_count");
				}

			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		// No selection event fires for the starting page, so the square tab's listener is
		// installed here directly.
		MvActionReceiver.setCallback(squareFragment.getPlaybackListener());
	}
	
	

	public void refreshAllTabs(){
		// Stops playback in both tabs; the null checks allow calls before initTabs.
		if (attentionFragment != null) {
			attentionFragment.stopPlayback();
		}
		if (squareFragment != null) {
			squareFragment.stopPlayback();
		}
	}
	
	private void initCursor() {
		//compute views paras
		int size = View.MeasureSpec.makeMeasureSpec(0, 0);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
		// Measure specs built from 0 are UNSPECIFIED, so the radio reports its natural width even
		// before layout.
		hotRadio.measure(size, heightSpec);
		final int radioWidth = hotRadio.getMeasuredWidth();
		cursorWidth = radioWidth + ToolUtils.dpToPx(hostActivity, 30.0F);

		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removed first so the arrow is added only once, not on every later layout.
				cursorContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				// Half the container width less 15dp and half the radio, e.g. a 360px container, a
				// 60px radio and density 1 give 180 - 15 - 30 = 135px, with a cursorWidth of 90px.
				cursorOffset = cursorContainer.getWidth() / 2 - ToolUtils.dpToPx(hostActivity, 15.0F) - radioWidth / 2;
				cursorView = new ArrowView(hostActivity, cursorOffset, ToolUtils.dpToPx(hostActivity, 45.0F), cursorWidth);
				cursorContainer.addView(cursorView);
				cursorView.setProgress(viewPager.getCurrentItem());
			}
		};
		cursorContainer.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
	}

	@Override
	protected void onWorkerMessage(Message msg) {
	}

	public void selectSquareTab() {
		if (this.viewPager != null) {
			if (viewPager.getCurrentItem() == 0) {
				// onPageSelected logs the open when the page changes, so the event is logged here
				// only when already on the square tab, where setCurrentItem fires no selection.
				AnalyticsHelper.logEvent(getActivity(), "dynamic_square_open_count");
			}
			viewPager.setCurrentItem(0);
		}
	}

	public void selectAttentionTab() {
		if (this.viewPager != null) {
			if (viewPager.getCurrentItem() == 1) {
				AnalyticsHelper.logEvent(getActivity(), "dynamic_attention_open_count");
			}
			viewPager.setCurrentItem(1);
		}
	}

	public int getCurrentTab() {
		// Reports the square tab, 0, before the pager exists.
		return this.viewPager != null ? viewPager.getCurrentItem() : 0;
	}
	
	private void showTipDialog(String content) {
		final ActionDialog dialog = new ActionDialog(getActivity());
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentText(content);
		dialog.setCancelVisibility(View.GONE);
		// The cancel button is hidden, so the dialog closes by confirming or by a touch outside;
		// confirming also asks MainActivity for its live guide, which requires the host to be a
		// MainActivity.
		dialog.setSureListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				((MainActivity)getActivity()).showLiveGuide();
			}
		});
		dialog.show();
	}

	public static abstract interface OnPublishButtonClickListener {
		public abstract void onClick();
	}

	/**
	 * Serves the fixed tab list built in initTabs, with titles by position; getItem is only asked
	 * for a page the manager holds no fragment for under its tag.
	 */
	class DynamicFragmentAdapter extends FragmentPagerAdapter {
		private final FragmentManager fragmentManager;
		private FragmentTransaction fragmentTransaction = null;

		List<Fragment> fragments;// 每个Fragment对应一个Page
		List<String> titles;

		public DynamicFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
			super(fm);
			Logger.debug("squareFragment", "DynamicFragmentAdapter");
			this.fragments = fragments;
			this.titles = titles;
			this.fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int position) {
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return this.titles.get(position);
		}

		/**
		 * Does nothing, so a page leaving the offscreen range stays attached to the child fragment
		 * manager instead of being detached.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Points the callback at the visible tab again on each resume, so it follows the tab shown
		// after the fragment returns.
		if(viewPager.getCurrentItem() == 0) {
			MvActionReceiver.setCallback(squareFragment.getPlaybackListener());
		}
		if(viewPager.getCurrentItem() == 1) {
			MvActionReceiver.setCallback(attentionFragment.getPlaybackListener());
		}
		// Paired with onPageEnd in onPause for page-time analytics.
		MobclickAgent.onPageStart("SquareFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("SquareFragment");
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	private class NavBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Missing extras default to 0, so the dialog shows only when msg_type and is_passed
			// are both present and equal to 1.
			if (action.equals("com.kk.zhubojie.msg.push.nav")) {
				int msgType = intent.getIntExtra("msg_type", 0);
				int isPassed = intent.getIntExtra("is_passed", 0);
				String msg_content = intent.getStringExtra("msg_content");
				if (msgType == 1 && isPassed == 1) {
					showTipDialog(msg_content);
				}
				
			} else if(action.equals("com.kk.zhubojie.publish.dynamic.success")){
				if(intent != null){
					// A successful publish switches to the square tab and hands the broadcast's
					// intent to it.
					viewPager.setCurrentItem(0);
					squareFragment.handleShareIntent(intent);
				}
			}
		}
		
	}
}
