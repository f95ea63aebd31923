/*
 * Shows the featured square feed: a list under a banner and a sort header, filled from a cached
 * row and the server, with pull-to-refresh and load-more. UI events post numbers to
 * onWorkerMessage (1 first load, 3 reload in the current sort, 4 next page), which fetches, parses
 * and sends back a number handled by onMessage (2 first list, 5 reloaded list, 6 added page; 7, 8
 * and 403 errors). sortMode picks the hot or latest query, and sortChanged marks a switch whose
 * button styling is kept on success and undone on failure. A floating copy of the sort header
 * appears once the list headers scroll away.
 */
package com.kk.zhubojie.hot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：主播号精选广场
 * <p>
 * 类名称：SquareFragment
 */
@SuppressLint({ "ValidFragment", "CutPasteId" })
public class SquareFragment extends BaseDynamicFragment implements
		ZhibojieListView.OnRefreshListener {

	// Host activity cast in onAttach; slide gestures on the list are passed straight to it.
	private SlideScrollListener listener;

	private TextView tipTextView;
	private ImageView tipImageView;
	private View tipLayout;

	// Banner carousel added as the first list header; reloadBanners is called on refresh and on
	// retry.
	private ImageCycleView bannerView;

	private View loadingLayout;
	private AnimationDrawable loadingAnimation;

	private View hotHeader;
	private Button hotButton;
	private Button latestButton;
	private TextView sortTextView;

	// Container that shows recentsFloatView pinned above the list while the list's own sort header
	// is out of view.
	private LinearLayout recentsLayout;
	private View recentsFloatView;
	private Button secondHotButton;
	private Button secondLatestButton;
	private TextView secondSortTextView;

	private int currentPage = 0;
	// 0 means latest and 1 means hot; the value is sent as the hot query parameter, so a click
	// sets it before the request goes out.
	private int sortMode = 0;
	// 用于判断用户是否点击了“时间最新”按钮
	private int latestSwitched = 0;
	// True between a sort switch and its result: applySortIfChanged restyles the buttons on
	// success, revertSortIfChanged flips back on failure, and each clears it.
	private boolean sortChanged = false;
	private NoNetDialog loadingDialog;

	private static int counter = 0;
	// Number of cached rows found by loadCachedDynamics; above zero cacheDynamics updates the row,
	// otherwise it inserts one.
	private int cachedCount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.log("hot", "onCreateView");
		View view = inflater.inflate(R.layout.hot_layout, null);

		actionName = "square_action";

		items = new ArrayList<DynamicMessage>();
		listView = (ZhibojieListView) view.findViewById(R.id.hot_listview);
		recentsLayout = (LinearLayout) view.findViewById(R.id.hot_anchor_recents);

		listView.setLoadMoreEnabled(true);

		// adds the banner view
		bannerView = new ImageCycleView(getActivity(), 0);
		// Headers shift list positions, so the click and playback code subtract
		// getHeaderViewsCount.
		listView.addHeaderView(bannerView, null, false);

		// 广场排序头部
		hotHeader = inflater.inflate(R.layout.hot_header_recents, null);
		hotButton = (Button) hotHeader.findViewById(R.id.hot_button);
		latestButton = (Button) hotHeader.findViewById(R.id.latest_button);
		sortTextView = (TextView) hotHeader.findViewById(R.id.sort_textview);
		hotButton.setOnClickListener(this);
		latestButton.setOnClickListener(this);

		// 另一个排序头，同上
		recentsFloatView = LayoutInflater.from(hostActivity).inflate(R.layout.hot_header_recents, null);
		secondHotButton = (Button) recentsFloatView.findViewById(R.id.hot_button);
		secondLatestButton = (Button) recentsFloatView.findViewById(R.id.latest_button);
		secondSortTextView = (TextView) recentsFloatView.findViewById(R.id.sort_textview);
		secondHotButton.setOnClickListener(this);
		secondLatestButton.setOnClickListener(this);

		// Added after the banner, making the banner and sort header the two header rows that
		// onScroll's threshold of 2 counts.
		listView.addHeaderView(hotHeader, null, false);

		loadingLayout = view.findViewById(R.id.hot_loading_layout);
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar).getBackground();
		
		tipLayout = view.findViewById(R.id.hot_tip_layout);
		tipTextView = (TextView) tipLayout.findViewById(R.id.tip_textview);
		tipImageView = (ImageView) tipLayout.findViewById(R.id.tip_imageview);

		listView.setOnRefreshListener(this);

		setupListeners();

		// Starts the first load: cached list first, then the server.
		postEmptyToWorker(1);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("hot", "onCreate");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		Logger.log("hot", "onDetach");

		// When the reflective lookup failed the handle is null and this is skipped; a failure to
		// set the field is only logged.
		if (childFragmentManagerField != null) {
			try {
				childFragmentManagerField.set(this, null);
			} catch (Exception e) {
				Log.e("hot", "Error setting mChildFragmentManager field", e);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Logger.log("hot", "onAttach");
		try {
			// Fails attachment at once with a ClassCastException naming the activity if it does
			// not implement SlideScrollListener.
			listener = (SlideScrollListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement ISlideScrollListener");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Result of the detail screen opened with request code 10000 from the item click; its data
		// carries the list index of the item to drop from items.
		case 10000:
			if (data != null) {
				int position = data.getIntExtra("position", -1);
				items.remove(position);
				adapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/*---------------------------------- Interfaces & Classes ----------------------------------*/
	public static interface SlideScrollListener {
		public void onSlideUp();

		public void onSlideDown();
	}

	/*---------------------------------- UI utilies -----------------------------------*/
	public void showRecents() {
		// Guarded on GONE because onScroll calls this on every scroll event; removeAllViews
		// detaches the float view from this layout so addView does not get a view that already has
		// this parent.
		if (recentsLayout != null && recentsLayout.getVisibility() == View.GONE) {
			recentsLayout.removeAllViews();
			recentsLayout.addView(recentsFloatView);
			recentsLayout.setVisibility(View.VISIBLE);
		}
	}

	public void hideRecents() {
		if (recentsLayout != null && recentsLayout.getVisibility() == View.VISIBLE) {
			recentsLayout.setVisibility(View.GONE);
		}
	}

	// Jumps to the first row and starts a pull refresh only when there is content; an empty list
	// is left as is.
	public void scrollToTop() {
		if (listView != null) {
			listView.setSelection(0);

			if (items == null || items.isEmpty()) {
			} else {
				listView.startRefresh();
			}
		}
	}

	public void handleShareIntent(Intent shareIntent) {
		if (shareIntent == null || hostActivity == null) {
			return;
		}

		// A share always reloads in the latest sort; from hot it switches sortMode, marks the
		// change and restyles the buttons right away, so a failed reload reverts to hot.
		if (sortMode == 0) {
			postEmptyToWorker(3);
		} else {
			sortMode = 0;
			sortChanged = true;
			postEmptyToWorker(3);
			showLatestSort();
		}
		listView.setSelection(0);

		DynamicMessage dynamicMessage = (DynamicMessage) shareIntent.getSerializableExtra("dynamicInfo");
		ShareDialogHelper.getInstance().showShareDialog(hostActivity,
				dynamicMessage, true);
	}

	/*---------------------------------- Message handling -----------------------------------*/
	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);

		switch (msg.what) {
		// Can arrive twice on a first load, once from the cached row and once from the server;
		// each time items is replaced and a new adapter is set. An empty result shows the empty
		// tip instead.
		case 2:
			hideLoading();
			items = (List<DynamicMessage>) msg.obj;
			if (items != null && !items.isEmpty()) {
				adapter = new HotListAdapter(getActivity(), items);
				adapter.setClickListener(this);
				listView.setAdapter(adapter);
				updateLoadMoreState();
			} else {
				showTip(R.string.no_dynamic, R.drawable.dynamic_empty);
			}
			break;

		// Refilled in place rather than replaced, so an adapter already bound to items sees the
		// new rows through notifyDataSetChanged. The adapter is null here only when the first load
		// set none, as after an empty or failed first load.
		case 5:
			dismissLoadingDialog();
			applySortIfChanged();
			listView.onRefreshComplete();
			List<DynamicMessage> data = (List<DynamicMessage>) msg.obj;
			items.clear();
			items.addAll(data);
			if (adapter == null) {
				adapter = new HotListAdapter(getActivity(), items);
				adapter.setClickListener(this);
				listView.setAdapter(adapter);
				if (!items.isEmpty()) {
					tipLayout.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				}
			} else {
				adapter.notifyDataSetChanged();
			}
			updateLoadMoreState();
			listView.setSelection(0);
			break;

		case 6:
			listView.onLoadMoreComplete();
			List<DynamicMessage> temp = (List<DynamicMessage>) msg.obj;
			// A page of fewer than 10 rows is taken as the last: with 7 rows load-more turns off.
			if (temp == null || temp.size() < 10) {
				listView.setLoadMoreEnabled(false);
			}
			items.addAll(temp);
			adapter.notifyDataSetChanged();
			Logger.log("SquareFragment", "mDynamicInfoList'size = " + items.size());
			AnalyticsHelper.onEvent(getActivity(), "dynamic_load_more_count");
			break;

		// Network failure: a full-screen tip when nothing is listed, otherwise only a toast so the
		// shown rows stay.
		case 7:
			revertSortIfChanged();
			dismissLoadingDialog();
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_net_error,
						R.drawable.tips_layout_network_error_icon);
			} else {
				showToastResId(R.string.unite_net_error);
			}
			break;

		// Server or parse failure, handled like 7 with the server-error texts.
		case 8:
			revertSortIfChanged();
			dismissLoadingDialog();
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_server_error,
						R.drawable.tips_layout_server_error_icon);
			} else {
				showToastResId(R.string.server_error);
			}
			break;
			
		// Sent for HTTP 403; after the usual cleanup it opens UiUtil's loading dialog rather than
		// a toast.
		case 403:
			revertSortIfChanged();
			dismissLoadingDialog();
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_server_error,
						R.drawable.tips_layout_server_error_icon);
			}
			UiUtil.showLoadingDialog(getActivity());
			break;

		default:
			break;
		}
	}

	// Same 10-row threshold as a loaded page: 9 items turn load-more off, 10 or more turn it on.
	private void updateLoadMoreState() {
		if (items == null || items.isEmpty()
				|| items.size() < 10) {
			listView.setLoadMoreEnabled(false);
		} else {
			listView.setLoadMoreEnabled(true);
		}
	}

	// sortMode already holds the new mode, set by the click; this only restyles both headers to
	// match it after a successful reload.
	private void applySortIfChanged() {
		if (sortChanged) {
			sortChanged = false;
			if (sortMode == 1) {
				showHotSort();
			}
			if (sortMode == 0) {
				showLatestSort();
			}
		}
	}

	// Called on failure. Flips sortMode back and restyles the buttons to match it.
	private void revertSortIfChanged() {
		// For example a failed switch to hot leaves sortMode 1, so showLatestSort restyles and
		// sets it back to 0.
		if (sortChanged) {
			sortChanged = false;
			if (sortMode == 1) {
				showLatestSort();
			} else if (sortMode == 0) {
				showHotSort();
			}
		}
	}

	private void showTip(int stringId, int resId) {
		if (tipTextView == null) {
			tipTextView = (TextView) tipLayout.findViewById(R.id.tip_textview);
		}
		tipTextView.setText(stringId);
		tipImageView.setImageResource(resId);
		tipLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	// The visibility guards make the animation stop once per hide even when called repeatedly;
	// showLoading below works the same way.
	private void hideLoading() {
		if (loadingLayout != null
				&& loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
			loadingAnimation.stop();
		}
	}

	private void showLoading() {
		if (loadingLayout != null
				&& loadingLayout.getVisibility() == View.GONE) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}
	
	private void showLoadingDialog(int stringId) {
		// Created once and reused, with its settings reapplied on each show; touches outside do
		// not cancel it, and the result handlers close it.
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(hostActivity);
		}
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setAutoDismiss(false);
		loadingDialog.hideFace();
		loadingDialog.showLoading();
		loadingDialog.setNoNetTextRes(stringId);
		loadingDialog.show();
	}
	
	private void dismissLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/*---------------------------------- Life cycle ----------------------------------*/
	@Override
	public void onStart() {
		super.onStart();
	}

	/*---------------------------------- Listeners ----------------------------------*/
	public void setupListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						DynamicDetailActivity.class);
				// List positions include header rows; with only the banner and sort header,
				// position 2 maps to items index 0. The same index goes out as position and comes
				// back in onActivityResult.
				DynamicMessage item = items.get(position - listView.getHeaderViewsCount());
				intent.putExtra("anchorId", item.anchorId);
				intent.putExtra("accountId", item.accountId);
				intent.putExtra("messageId", item.messageId);
				intent.putExtra("position",	position - listView.getHeaderViewsCount());
				intent.putExtra("nickName", item.nickName);
				intent.putExtra("messageType", item.messageType);
				startActivityForResult(intent, 10000);

				AnalyticsHelper.onEvent(hostActivity, "dynamic_detail_open_count");
			}
		});

		listView.setOnSlideListener(new ZhibojieListView.ListSlideListener() {
			@Override
			public void onSlideUp() {
				listener.onSlideUp();
			}

			@Override
			public void onSlideDown() {
				listener.onSlideDown();
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Index 2 is the first feed row when only the two headers added here sit above, so
				// the floating sort header shows from there and hides above it.
				if (firstVisibleItem >= 2) {
					showRecents();
				}

				if (firstVisibleItem < 2) {
					hideRecents();
				}

				if (playingMessage != null) {
					// Visible-slot index of the playing row: with 2 headers, playingPosition 3 and
					// first visible 4, pos is 3 + 2 - 4 = 1; playback stops when pos falls outside
					// 0 to visibleItemCount - 1.
					int pos = playingPosition + listView.getHeaderViewsCount()
							- listView.getFirstVisiblePosition();
					if (pos >= 0 && pos < visibleItemCount) {
					} else {
						stopPlaybackInBackground();
					}
				}
			}

		});

		// Retry from the error or empty tip: shows the list and loader again and repeats the first
		// load along with the banners.
		tipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tipLayout.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				showLoading();
				bannerView.reloadBanners();
				postEmptyToWorker(1);
			}
		});

	}

	@Override
	public void onRefresh() {
		// Playback state is cleared first since the rows it points at are replaced by the reload.
		MediaPlayerFacade.stop();
		playingPosition = -1;
		playingMessage = null;
		bannerView.reloadBanners();
		postEmptyToWorker(3);
	}

	@Override
	public void onLoadMore() {
		Logger.log("SquareFragment", "load more ");
		postEmptyToWorker(4);
	}

	// 403 gets its own UI message; every other non-200 code is reported as 8.
	private void handleErrorCode(int code) {
		if (code == 403) {
			postEmptyMessage(403);
		} else {
			postEmptyMessage(8);
		}
	}

	/* -------------------------------- 网      络 --------------------------------*/
	@Override
	protected void onWorkerMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Cached rows are posted before the request so something shows while it runs; a server
			// reply then posts a second list.
			loadCachedDynamics();
			try {
				LookupEntry result = HttpHelper.get(ApiUrls.hotMessage+"?hot="+sortMode, HeaderUtil.buildHeaders(true, true));
				int code = result.getCode();
				Logger.log("SquareFragment", "resultCode=" + code);
				if (code == 200) {
					String response = result.getLabel();
					Logger.log("SquareFragment", "result=" + response);
					List<DynamicMessage> data = parseDynamics(response);
					// The fresh reply is posted before being saved, and it is cached only when the
					// JSON parsed.
					sendMessage(handler.obtainMessage(
							2, data));
					cacheDynamics(new JSONObject(response));
				} else {
					// On the first load, errors are reported only while items is still
					// empty.
					if (items == null || items.isEmpty()) {
						handleErrorCode(code);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (items == null || items.isEmpty()) {
					postEmptyMessage(8);
				}
			} catch (ApiException e) {
				if (items == null || items.isEmpty()) {
					postEmptyMessage(7);
				}
			}
			break;

		case 3:
			try {
				// Reloads the first page in the current sortMode, which a sort click or share has
				// already set.
				LookupEntry result = HttpHelper.get(ApiUrls.hotMessage+"?hot="+sortMode, HeaderUtil.buildHeaders(true, true));
				if (result.getCode() == 200) {
					// Counts the event only for a successful reload started by the latest button.
					if (sortMode == 0 && latestSwitched == 1) {
						AnalyticsHelper.onEvent(getActivity(), "dynamic_square_change_latest_count");
					}
					String response = result.getLabel();
					Message newMsg = handler.obtainMessage(
							5,
							parseDynamics(response));
					cacheDynamics(new JSONObject(response));
					sendMessage(newMsg);
				} else {
					handleErrorCode(result.getCode());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				postEmptyMessage(8);
			} catch (ApiException e) {
				postEmptyMessage(7);
			}
			// Reset whatever the outcome, so the flag covers one reload only.
			latestSwitched = 0;
			break;

		case 4:
			try {
				// The next page uses nextPageUrl, not the sort URL.
				LookupEntry result = HttpHelper.get(nextPageUrl,
						HeaderUtil.buildHeaders(true, true));
				if (result.getCode() == 200) {
					List<DynamicMessage> data = parseDynamics(result.getLabel());
					sendMessage(handler.obtainMessage(
							6, data));
				} else {
					handleErrorCode(result.getCode());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				postEmptyMessage(8);
			} catch (ApiException e) {
				postEmptyMessage(7);
			}
			break;

		default:
			break;
		}
	}
	
	// Reads rows of type hot and uses the first; cachedCount is set here and decides whether
	// cacheDynamics updates or inserts. Content of length 1 or less is ignored, and a parse
	// failure is only printed.
	public void loadCachedDynamics() {
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		Cursor cursor = hostActivity.getContentResolver().query(uri, null, "type=? ",
				new String[] { "hot" }, null);
		if (cursor != null) {
			cachedCount = cursor.getCount();
			if (cursor.moveToFirst()) {
				String cachedDynamic = cursor.getString(cursor
						.getColumnIndex("dynamic_content"));
				if (cachedDynamic != null && cachedDynamic.length() > 1) {
					try {
						List<DynamicMessage> data = parseDynamics(cachedDynamic);
						if (data != null && !data.isEmpty()) {
							sendMessage(handler.obtainMessage(
									2, data));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			cursor.close();
		}
	}
	
	public void cacheDynamics(JSONObject jo) {
		// Stores the whole reply as one hot row; after a successful insert cachedCount becomes 1,
		// so later saves update that row.
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		ContentValues values = new ContentValues();
		values.put("dynamic_content", jo.toString());
		values.put("type", "hot");
		if (cachedCount > 0) {
			hostActivity.getContentResolver().update(uri, values, "type=? ",
					new String[] { "hot" });
		} else {
			Uri insertUri = hostActivity.getContentResolver().insert(uri, values);
			if (insertUri != null) {
				cachedCount = 1;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page tracking is named HotFragment in analytics.
		MobclickAgent.onPageStart("HotFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("HotFragment");
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.latest_button:
			// Acts only on a real change, so tapping the current sort does nothing; playback stops
			// because the list is about to be replaced.
			if (sortMode != 0) {
				MediaPlayerFacade.stop();
				sortMode = 0;
				sortChanged = true;
				latestSwitched = 1;
				showLoadingDialog(R.string.latest_dynamic_loading);
				postEmptyToWorker(3);
			}
			break;

		case R.id.hot_button:
			if (sortMode != 1) {
				MediaPlayerFacade.stop();
				sortMode = 1;
				sortChanged = true;
				showLoadingDialog(R.string.hot_dynamic_loading);
				postEmptyToWorker(3);
			}
			break;

		default:
			break;
		}
	}
	
	// Also sets sortMode to 0, which is what lets revertSortIfChanged flip the mode back; both
	// header copies are restyled.
	private void showLatestSort() {
		hotButton.setBackgroundResource(R.drawable.radio_hot_dynamic);
		if (secondHotButton != null) {
			secondHotButton.setBackgroundResource(R.drawable.radio_hot_dynamic);
		}

		latestButton.setBackgroundResource(R.drawable.btn_latest_sel);
		if (secondLatestButton != null) {
			secondLatestButton
					.setBackgroundResource(R.drawable.btn_latest_sel);
		}

		sortMode = 0;
		sortTextView.setText(R.string.sort_latest);
		secondSortTextView.setText(R.string.sort_latest);
	}

	// Mirror of showLatestSort for hot, setting sortMode to 1.
	private void showHotSort() {
		hotButton.setBackgroundResource(R.drawable.btn_hot_sel);
		if (secondHotButton != null) {
			secondHotButton.setBackgroundResource(R.drawable.btn_hot_sel);
		}

		latestButton.setBackgroundResource(R.drawable.radio_latest_dynamic);
		if (secondLatestButton != null) {
			secondLatestButton.setBackgroundResource(R.drawable.radio_latest_dynamic);
		}
		sortMode = 1;
		sortTextView.setText(R.string.sort_hot);
		secondSortTextView.setText(R.string.sort_hot);
	}
	
	/*
	 * Reflective handle on the support Fragment's child fragment manager,
	 * cleared in onDetach.
	 */
	private final static Field childFragmentManagerField;

	static {
		// Looked up once when the class loads; if the field is missing the handle stays null and
		// onDetach does nothing with it.
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Log.e("hot", "Error getting mChildFragmentManager field", e);
		}
		childFragmentManagerField = f;
	}
	
}
