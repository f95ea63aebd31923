package com.kk.component.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;

import com.kk.zhubojie.R;

/**
 * A ListView with a pull-down header that refreshes and a footer that loads more.
 * <p>
 * The header is always the list's first header view; pulling it down past its full height and
 * letting go calls onRefresh, and it stays open showing progress until stopRefresh. With loading
 * more enabled, the footer is shown after the items: pulling the list up past the footer, or
 * tapping it, calls onLoadMore (not while refreshing), and it shows progress until stopLoadMore.
 * Some screens use the other names of the same calls (onRefreshComplete, setPullLoadEnable, ...).
 */
public class ZhibojieListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener extends OnListLoadListener {
	}

	/**
	 * The finger moves the content up (towards the end of the list) or down.
	 */
	public interface ListSlideListener {
		void onSlideUp();

		void onSlideDown();
	}

	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;
	/** The header and footer move at 1/1.8 of the finger's travel. */
	private static final float PULL_RATIO = 1.8f;
	/** How far past the footer the list must be pulled up to load more. */
	private static final int PULL_LOAD_MORE_DELTA = 50;
	private static final int SCROLL_DURATION = 400;

	private OnListLoadListener listener;
	private ListSlideListener slideListener;
	private OnScrollListener scrollListener;
	private final Scroller scroller = new Scroller(getContext(), new DecelerateInterpolator());
	private boolean scrollingBackHeader;
	private final int touchSlop;

	private final LinearLayout headerView;
	private final View headerContent;
	private final View headerArrow;
	private final View headerProgress;
	private final TextView headerHint;
	private final TextView headerTime;
	private final int headerHeight;
	private int headerState = STATE_NORMAL;

	private final LinearLayout footerView;
	private final View footerContent;
	private final View footerProgress;
	private final TextView footerHint;
	private int footerState = STATE_NORMAL;
	private boolean footerAdded;

	private boolean refreshEnabled = true;
	private boolean loadMoreEnabled;
	private boolean refreshing;
	private boolean loadingMore;
	private float lastY = -1;
	private float slideStartY;
	private int totalItemCount;

	public ZhibojieListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		headerView = (LinearLayout) inflater.inflate(R.layout.zhibojie_listview_header, this, false);
		headerContent = headerView.findViewById(R.id.xlistview_header_content);
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) headerView.findViewById(R.id.xlistview_header_time);
		headerHeight = headerContent.getLayoutParams().height;
		setHeaderVisibleHeight(0);
		addHeaderView(headerView, null, false);

		footerView = (LinearLayout) inflater.inflate(R.layout.zhibojie_listview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setVisibility(GONE);
		footerView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Added here, once, so that it comes after the screen's own footers.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footerView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setOnSlideListener(ListSlideListener listener) {
		slideListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	public void setRefreshEnabled(boolean enabled) {
		refreshEnabled = enabled;
		headerContent.setVisibility(enabled ? VISIBLE : INVISIBLE);
	}

	public void setPullRefreshEnable(boolean enabled) {
		setRefreshEnabled(enabled);
	}

	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
		loadingMore = false;
		if (enabled) {
			footerContent.setVisibility(VISIBLE);
			setFooterState(STATE_NORMAL);
		} else {
			footerContent.setVisibility(GONE);
		}
	}

	public void setPullLoadEnable(boolean enabled) {
		setLoadMoreEnabled(enabled);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void onRefreshComplete() {
		stopRefresh();
	}

	public void stopLoadMore() {
		if (loadingMore) {
			loadingMore = false;
			setFooterState(STATE_NORMAL);
		}
	}

	public void onLoadMoreComplete() {
		stopLoadMore();
	}

	/**
	 * The line under the header's hint, e.g. when the list was last refreshed.
	 */
	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	public void setHeaderHint(String time) {
		setRefreshTime(time);
	}

	/**
	 * Called whenever the list or its header moves.
	 */
	protected void onScrolling() {
	}

	/**
	 * Opens the header showing progress and asks for a refresh, as a pull would.
	 */
	public void startRefresh() {
		if (refreshing) {
			return;
		}
		refreshing = true;
		setHeaderState(STATE_LOADING);
		if (getHeaderVisibleHeight() < headerHeight) {
			setHeaderVisibleHeight(headerHeight);
		}
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (!loadMoreEnabled || loadingMore || refreshing) {
			return;
		}
		loadingMore = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setHeaderState(int state) {
		if (state == headerState) {
			return;
		}
		headerArrow.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
		headerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
		headerArrow.setRotation(state == STATE_READY ? 180 : 0);
		headerHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
				: state == STATE_LOADING ? R.string.xlistview_header_hint_loading : R.string.xlistview_header_hint_normal);
		headerState = state;
	}

	private void setFooterState(int state) {
		footerProgress.setVisibility(state == STATE_LOADING ? VISIBLE : INVISIBLE);
		footerHint.setVisibility(state == STATE_LOADING ? INVISIBLE : VISIBLE);
		footerHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
		footerState = state;
	}

	/**
	 * The header shows as much of itself as its top padding leaves: a list measures a header of height 0 by
	 * its content, so the height itself can't hide it.
	 */
	private int getHeaderVisibleHeight() {
		return headerHeight + headerView.getPaddingTop();
	}

	private void setHeaderVisibleHeight(int height) {
		headerView.setPadding(0, Math.max(0, height) - headerHeight, 0, 0);
	}

	private int getFooterBottomMargin() {
		return ((LinearLayout.LayoutParams) footerContent.getLayoutParams()).bottomMargin;
	}

	private void setFooterBottomMargin(int margin) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) footerContent.getLayoutParams();
		lp.bottomMargin = Math.max(0, margin);
		footerContent.setLayoutParams(lp);
	}

	private void updateHeaderHeight(float delta) {
		setHeaderVisibleHeight((int) delta + getHeaderVisibleHeight());
		if (refreshEnabled && !refreshing) {
			setHeaderState(getHeaderVisibleHeight() > headerHeight ? STATE_READY : STATE_NORMAL);
		}
		setSelection(0);
		onScrolling();
	}

	/**
	 * Slides the header back: fully closed, or open at its full height while refreshing.
	 */
	private void resetHeaderHeight() {
		int height = getHeaderVisibleHeight();
		int finalHeight = refreshing && height > headerHeight ? headerHeight : refreshing ? height : 0;
		if (height != finalHeight) {
			scrollingBackHeader = true;
			scroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
			invalidate();
		}
	}

	private void resetFooterHeight() {
		int margin = getFooterBottomMargin();
		if (margin > 0) {
			scrollingBackHeader = false;
			scroller.startScroll(0, margin, 0, -margin, SCROLL_DURATION);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			if (scrollingBackHeader) {
				setHeaderVisibleHeight(scroller.getCurrY());
			} else {
				setFooterBottomMargin(scroller.getCurrY());
			}
			postInvalidate();
			onScrolling();
		}
		super.computeScroll();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			slideStartY = lastY;
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
				slideStartY = lastY;
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (slideListener != null && Math.abs(lastY - slideStartY) > touchSlop) {
				if (lastY > slideStartY) {
					slideListener.onSlideDown();
				} else {
					slideListener.onSlideUp();
				}
				slideStartY = lastY;
			}
			if (refreshEnabled && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / PULL_RATIO);
			} else if (loadMoreEnabled && !loadingMore && getLastVisiblePosition() == totalItemCount - 1
					&& (getFooterBottomMargin() > 0 || deltaY < 0)) {
				setFooterBottomMargin(getFooterBottomMargin() - (int) (deltaY / PULL_RATIO));
				setFooterState(getFooterBottomMargin() > PULL_LOAD_MORE_DELTA ? STATE_READY : STATE_NORMAL);
			}
			break;
		default:
			lastY = -1;
			if (getFirstVisiblePosition() == 0 && getHeaderVisibleHeight() > 0) {
				if (refreshEnabled && getHeaderVisibleHeight() > headerHeight) {
					startRefresh();
				}
				resetHeaderHeight();
			} else if (getFooterBottomMargin() > 0) {
				if (footerState == STATE_READY) {
					startLoadMore();
				}
				resetFooterHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		this.totalItemCount = totalItemCount;
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		onScrolling();
	}

}
