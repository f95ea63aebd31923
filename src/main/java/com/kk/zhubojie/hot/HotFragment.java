/*
 * Shows a paged feed of hot messages in a list, with a banner header and a two-tab filter bar that
 * chooses between two feeds through tabMode. tabMode is sent as the hot query parameter. Network
 * and cache work runs in handleWorkerMessage under codes 1 (first load, cache first), 3 (refresh
 * or tab switch) and 4 (next page). Results go to handleUiMessage as codes 2, 5 and 6, which carry
 * parsed lists, or as 7, 8 and 403 for failures. Parsed first-page JSON is kept in a
 * content-provider row of type hot, so the next first load can show it before the network answers.
 */
package com.kk.zhubojie.hot;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.fragment.BaseLazyLoadingFragment;
import com.kk.component.views.OnListLoadListener;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.b.LoadingDialog;
import com.kk.zhubojie.c.HttpClient;
import com.kk.zhubojie.d.EventTracker;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.db.entity.HttpResponse;
import com.kk.zhubojie.model.HotMessage;
import com.kk.zhubojie.model.MessagePicture;
import com.kk.zhubojie.utils.ApiConfig;
import com.kk.zhubojie.utils.RequestHeaders;
import com.kk.zhubojie.utils.ToastUtils;
import com.zaltatro.framework.component.base.RequestException;
import com.zaltatro.framework.component.b.AppLogger;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotFragment extends BaseLazyLoadingFragment implements
		View.OnClickListener, OnListLoadListener {
	/**
	 * Set to 1 for the first tab and 0 for the second. It is the only state that decides which
	 * feed the refresh and first-load requests fetch.
	 */
	private int tabMode = 1;
	private HotAdapter adapter;
	/**
	 * Set by onClick before a tab-switch refresh. It marks the tab change as pending until a
	 * result or an error clears it.
	 */
	private boolean needsReload = false;
	/**
	 * Shared by both handlers. Cases 5 and 6 change it in place so the adapter built in case 2
	 * sees the new rows. The worker also checks whether it is empty before reporting an error.
	 */
	List items;
	private TextView headerLabel;
	private TextView floatingLabel;

	ZhibojieListView listView;
	SlideScrollListener slideListener;

	private Handler handler;

	private static int unusedCounter = 0;

	/**
	 * Builds a new dialog on each call instead of reusing loadingDialog. It shows nothing while
	 * the activity is finishing.
	 */
	private void showMessageDialog(int resid) {
		if (!getActivity().isFinishing()) {
			LoadingDialog dialog = new LoadingDialog(context);
			dialog.setMessage(resid);
			dialog.show();
		}
	}

	private TextView emptyText;
	View emptyView;
	private ImageView emptyImage;

	private LoadingDialog loadingDialog;

	/**
	 * Replaces the list with the empty view. emptyText is looked up again if unset, but emptyImage
	 * must already come from onCreateView.
	 */
	private void showEmptyState(int textRes, int imageRes) {
		if (emptyText == null) {
			emptyText = ((TextView) emptyView
					.findViewById(R.id.lvw_empty_text_view));
		}
		emptyText.setText(textRes);
		emptyImage.setImageResource(imageRes);
		emptyView.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}

	/**
	 * Reuses a single dialog and makes it non-closable, so it stays up during a tab switch until
	 * dismissDialog runs on a result or an error.
	 */
	private void showProgressDialog(int resid) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context);
		}
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setClosable(false);
		loadingDialog.initProgressStyle();
		loadingDialog.resetViews();
		loadingDialog.setMessage(resid);
		loadingDialog.show();
	}

	/**
	 * A 403 keeps its own code so the UI can show a toast. Any other non-200 status, for example
	 * 500, maps to 8, the same code as a parse failure.
	 */
	private void handleErrorCode(int errorCode) {
		if (errorCode == 403) {
			sendMessage(403);
		} else {
			sendMessage(8);
		}
	}

	private View headerFilterView;
	private View floatingFilterView;

	/**
	 * Restyles the tabs in both filter bars, skipping any floating buttons that are null, and sets
	 * tabMode and both labels for the first feed.
	 */
	private void selectFirstTab() {
		headerFirstTab.setBackgroundResource(2130837566);
		if (floatingFirstTab != null) {
			floatingFirstTab.setBackgroundResource(2130837566);
		}
		headerSecondTab.setBackgroundResource(2130837833);
		if (floatingSecondTab != null) {
			floatingSecondTab.setBackgroundResource(2130837833);
		}
		tabMode = 1;
		headerLabel.setText(2131034262);
		floatingLabel.setText(2131034262);
	}

	/**
	 * Mirror of selectFirstTab for the second feed, setting tabMode to 0.
	 */
	private void selectSecondTab() {
		headerFirstTab.setBackgroundResource(2130837832);
		if (floatingFirstTab != null) {
			floatingFirstTab.setBackgroundResource(2130837832);
		}
		headerSecondTab.setBackgroundResource(2130837568);
		if (floatingSecondTab != null) {
			floatingSecondTab.setBackgroundResource(2130837568);
		}
		tabMode = 0;
		headerLabel.setText(2131034263);
		floatingLabel.setText(2131034263);
	}

	private Button headerFirstTab;
	private Button headerSecondTab;
	private Button floatingFirstTab;
	private Button floatingSecondTab;

	/**
	 * A list shorter than 10 is treated as complete. For example, 7 items disable load-more and 10
	 * items enable it.
	 */
	private void updateLoadMoreState() {
		if (items == null || items.isEmpty() || items.size() < 10) {
			listView.setLoadMoreEnabled(false);
		} else {
			listView.setLoadMoreEnabled(true);
		}
	}

	/**
	 * onClick has already set tabMode, so this only repaints the buttons, and only when a switch
	 * is pending.
	 */
	private void applyPendingTab() {
		if (needsReload) {
			needsReload = false;
			if (tabMode == 1) {
				selectFirstTab();
			}
			if (tabMode == 0) {
				selectSecondTab();
			}
		}
	}

	/**
	 * Undoes the tabMode change made in onClick so it matches the tab still highlighted. For
	 * example, a failed switch to the second tab sets tabMode from 0 back to 1.
	 */
	private void flipTabMode() {
		if (needsReload) {
			needsReload = false;
			if (tabMode == 1) {
				tabMode = 0;
			} else if (tabMode == 0) {
				tabMode = 1;
			}
		}
	}

	private void hideLoading() {
		// Checking visibility first means the animation is only stopped when the view actually
		// changes state.
		if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
			loadingView.setVisibility(View.GONE);
			loadingAnimation.stop();
		}
	}

	final void showLoading() {
		if (loadingView != null && loadingView.getVisibility() == View.GONE) {
			loadingView.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}

	private void dismissDialog() {
		if ((loadingDialog != null) && (loadingDialog.isShowing())) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Any missing key makes the whole page fail with JSONException. Parsing also overwrites
	 * nextPageUrl, including when the input comes from the cache, so the next load-more follows
	 * the most recently parsed page.
	 */
	public List parseHotList(String response) throws JSONException {
		List hots = new ArrayList();
		JSONObject json = new JSONObject(response);
		JSONArray array = json.getJSONArray("objects");
		nextPageUrl = json.getString("next_page_url");
		for (int i = 0; i < array.length(); ++i) {
			JSONObject hotJson = array.getJSONObject(i);
			HotMessage message = new HotMessage();
			message.headerUrl = hotJson.getString("anchor_logo_url");
			message.authorId = hotJson.getInt("anchor_id");
			message.platform = hotJson.getString("platform");
			message.title = hotJson.getString("message_title");
			message.createdAt = hotJson.getString("message_created_at");
			message.modifiedAt = hotJson.getString("message_modify_at");
			message.likeCount = hotJson.getInt("message_like_count");
			message.commentCount = hotJson.getInt("comment_count");
			message.author = hotJson.getString("nick_name");
			message.messageId = hotJson.getInt("message_id");
			message.liked = hotJson.getInt("is_like");
			message.userId = hotJson.getInt("account_id");

			// Each picture entry must have picHeight and picWidth. Its url is optional and stays
			// unset when the picture key is absent.
			JSONArray pictures = hotJson.getJSONArray("message_logo_urls");
			if ((pictures != null) || (pictures.length() > 0)) {
				List urls = new ArrayList();
				for (int j = 0; j < pictures.length(); ++j) {
					MessagePicture picture = new MessagePicture();
					picture.setHeight(pictures.getJSONObject(j).getDouble("picHeight"));
					picture.setWidth(pictures.getJSONObject(j).getDouble("picWidth"));
					if (pictures.getJSONObject(j).has("picture")) {
						picture.setUrl(pictures.getJSONObject(j).getString(
								"picture"));
					}
					urls.add(picture);
				}
				message.pictureUrls = urls;
			}
			hots.add(message);
		}
		return hots;
	}

	/**
	 * Performs the HTTP and cache work for codes 1, 3 and 4 and sends the outcome to uiHandler
	 * through sendMessage.
	 */
	@Override
	protected void handleWorkerMessage(Message msg) {
		HttpResponse response;
		String body;
		int status = 0;
		Message message = null;
		List hots = null;
		JSONObject json = null;

		switch (msg.what) {
		case 1:
			// Reading the cache first may fill items and post code 2 before the network answers.
			// Errors below are therefore only reported when the cache produced nothing.
			loadFromCache();
			try {
				response = HttpClient.get(ApiConfig.baseUrl + "?hot="
						+ tabMode, RequestHeaders.build(true, true));

				if ((status = response.getStatusCode()) == 200) {
					body = response.getBody();
					hots = parseHotList(body);
					// The parsed list is posted first, then the raw body is parsed again as JSON
					// so it can be cached.
					sendMessage(uiHandler.obtainMessage(2, hots));
					json = new JSONObject(body);
					saveToCache(json);
				} else if ((items == null) || (items.isEmpty())) {
					handleErrorCode(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if ((items == null) || (items.isEmpty())) {
					sendMessage(8);
				}
			} catch (RequestException e) {
				if ((items == null) || (items.isEmpty())) {
					sendMessage(7);
				}
			}
			break;
		case 3:
			try {
				response = HttpClient.get(ApiConfig.baseUrl + "?hot="
						+ tabMode, RequestHeaders.build(true, true));

				if (response.getStatusCode() == 200) {
					// Counts a switch to the second tab only. tabSwitched is reset after the
					// request whether it succeeded or failed.
					if ((tabMode == 0) && (tabSwitched == 1)) {
						EventTracker.track(getActivity(),
								"dynamic_square_change_latest_count");
					}
					body = response.getBody();
					message = uiHandler.obtainMessage(5, parseHotList(body));
					json = new JSONObject(body);
					saveToCache(json);
					sendMessage(message);
				} else {
					status = response.getStatusCode();
					handleErrorCode(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendMessage(8);
			} catch (RequestException e) {
				sendMessage(7);
			}
			tabSwitched = 0;
			break;
		case 4:
			try {
				// Follows the URL saved by the last parse. Later pages are not cached, so the
				// cached row only ever holds a first page.
				response = HttpClient.get(nextPageUrl, RequestHeaders.build(
						true, true));
				if (response.getStatusCode() == 200) {
					message = uiHandler.obtainMessage(6,
							parseHotList(response.getBody()));
					sendMessage(message);
				} else {
					status = response.getStatusCode();
					handleErrorCode(status);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				sendMessage(8);
			} catch (RequestException localRequestException2) {
				sendMessage(7);
			}
			break;
		}

	}

	private String nextPageUrl;
	ImageCycleView bannerView;

	/**
	 * cachedCount, set by loadFromCache, tells whether a hot row already exists. A successful
	 * insert sets it to 1 so later saves update that row instead of adding another.
	 */
	public void saveToCache(JSONObject contents) {
		Uri uriOfDataRequest = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		ContentValues values = new ContentValues();
		values.put("dynamic_content", contents.toString());
		values.put("type", "hot");
		if (cachedCount > 0) {
			context.getContentResolver().update(uriOfDataRequest, values,
					"type=? ", new String[] { "hot" });
		} else if (context.getContentResolver().insert(uriOfDataRequest, values) != null)
			cachedCount = 1;
	}

	@Override
	public void onRefresh() {
		// The banner reloads together with the list, and code 3 fetches the first page again for
		// the current tabMode.
		bannerView.reload();
		loadData(3);
	}

	@Override
	protected void handleUiMessage(Message msg) {
		super.handleUiMessage(msg);
		switch (msg.what) {
		// Replaces items with the new list and creates a new adapter for it. An empty result shows
		// the empty state instead.
		case 2:
			hideLoading();
			items = (List) msg.obj;
			if (items != null && !items.isEmpty()) {
				adapter = new HotAdapter(getActivity(), items);
				listView.setAdapter(adapter);
				updateLoadMoreState();
				break;
			}
			showEmptyState(2131034216, 2130837656);
			break;
		// The list is cleared and refilled in place because the adapter holds this same list
		// object.
		case 5: {
			dismissDialog();
			applyPendingTab();
			listView.onRefreshComplete();
			List refreshed = (List) msg.obj;
			items.clear();
			items.addAll(refreshed);
			adapter.notifyDataSetChanged();
			updateLoadMoreState();
			needsReload = false;
			break;
		}
		// Appends the new page. A page shorter than 10, for example 4 rows, is taken as the last
		// page and turns load-more off.
		case 6: {
			listView.onLoadMoreComplete();
			List more = (List) msg.obj;
			if (more == null || more.size() < 10) {
				listView.setLoadMoreEnabled(false);
			}
			items.addAll(more);
			adapter.notifyDataSetChanged();
			EventTracker.track(getActivity(), "dynamic_load_more_count");
			break;
		}
		// Code 7 comes from request exceptions and code 8 from parse errors or non-403 statuses.
		// When rows are already listed they stay visible and a dialog is shown; otherwise the
		// empty state is shown.
		case 7:
			flipTabMode();
			dismissDialog();
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items != null && !items.isEmpty()) {
				showMessageDialog(2131034211);
				break;
			}
			showEmptyState(2131034303, 2130837913);
			break;
		case 8:
			flipTabMode();
			dismissDialog();
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items != null && !items.isEmpty()) {
				showMessageDialog(2131034215);
				break;
			}
			showEmptyState(2131034304, 2130837914);
			break;
		// The toast always appears, but the empty state only appears when nothing is listed.
		case 403:
			flipTabMode();
			dismissDialog();
			hideLoading();
			applyPendingTab();
			if (items == null || items.isEmpty()) {
				showEmptyState(2131034304, 2130837914);
			}
			ToastUtils.show(getActivity());
			break;
		default:
			break;
		}
	}

	@Override
	public void onLoadMore() {
		loadData(4);
	}

	/**
	 * Moves floatingFilterView into the container only while the container is hidden. Clearing the
	 * container first leaves it with a single child across repeated calls.
	 */
	public void showFilterBar() {
		if ((filterContainer == null)
				|| (filterContainer.getVisibility() != View.GONE))
			return;
		filterContainer.removeAllViews();
		filterContainer.addView(floatingFilterView);
		filterContainer.setVisibility(View.VISIBLE);
	}

	public void hideFilterBar() {
		if ((filterContainer == null)
				|| (filterContainer.getVisibility() != View.VISIBLE))
			return;
		filterContainer.setVisibility(View.GONE);
	}

	private LinearLayout filterContainer;
	private int offset = 0;
	private int tabSwitched = 0;

	/**
	 * The header is only reset when there are items.
	 */
	public void scrollToTop() {
		if (listView == null) {
			return;
		}
		listView.setSelection(0);
		if ((items == null) || (items.isEmpty())) {
			return;
		}
		listView.resetHeader();
	}

	/**
	 * Runs after onCreateView's setOnListLoadListener(this), so the RefreshListener set here is
	 * the listener that stays in place.
	 */
	public void bindListeners() {
		listView.setOnItemClickListener(new ItemClickListener(this));

		listView.setOnListLoadListener(new RefreshListener(this));

		listView.setOnScrollListener(new ScrollListener(this));

		emptyView.setOnClickListener(new EmptyClickListener(this));
	}

	private int cachedCount;

	/**
	 * Stores the row count for saveToCache. Content shorter than 2 characters is skipped. A parse
	 * failure is only printed, so the network fetch still runs. The cursor is closed on every path
	 * after a non-null query.
	 */
	public void loadFromCache() {
		Uri uriOfDataRequest = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		Cursor data = context.getContentResolver().query(uriOfDataRequest,
				null, "type=? ", new String[] { "hot" }, null);
		if (data == null) {
			return;
		}
		cachedCount = data.getCount();
		String cachedData;
		if ((data.moveToFirst())
				&& ((cachedData = data.getString(data
						.getColumnIndex("dynamic_content"))) != null)
				&& (cachedData.length() > 1)) {
			try {
				Message message;
				List feeds = parseHotList(cachedData);
				items = feeds;
				if ((feeds != null) && (!feeds.isEmpty())) {
					message = uiHandler.obtainMessage(2, feeds);
					sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		data.close();
	}

	/**
	 * For request 10000, the returned position extra is used as an index into items, and that row
	 * is removed before the adapter refreshes.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int messageId;
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10000:
			if (data != null) {
				messageId = data.getIntExtra("position", -1);
				items.remove(messageId);
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	private static final Field childFragmentManagerField;

	// Reflective handle used to clear the support library's child fragment manager on detach.
	static {
		Field f = null;
		try {
			f = Fragment.class.getDeclaredField("mChildFragmentManager");
			f.setAccessible(true);
		} catch (NoSuchFieldException e) {
			Log.e("hot", "Error getting mChildFragmentManager field", e);
		}
		childFragmentManagerField = f;
	}

	/**
	 * The host activity must implement SlideScrollListener, otherwise attaching fails with a
	 * ClassCastException that names the activity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		AppLogger.log("hot", "onAttach");
		try {
			slideListener = ((SlideScrollListener) activity);
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement ISlideScrollListener");
		}
	}

	/**
	 * The header and floating bars come from the same layout and share button ids, so one case
	 * handles each tab in both bars. tabMode changes before the fetch, but the buttons are
	 * restyled only when applyPendingTab runs.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case 2131099943:
			tabMode = 1;
			needsReload = true;
			showProgressDialog(2131034257);
			loadData(3);
			break;
		case 2131099944:
			tabMode = 0;
			needsReload = true;
			tabSwitched = 1;
			showProgressDialog(2131034258);
			loadData(3);
			break;
		}
	}

	private AnimationDrawable loadingAnimation;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLogger.log("hot", "onCreate");
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLogger.log("hot", "onCreateView");
		// The banner is added before the filter bar, so it sits above it in the list header.
		View rootView = inflater.inflate(2130903102, null);

		// items starts as an empty list before loadData(1), so the worker's emptiness checks never
		// see null.
		items = new ArrayList();

		listView = ((ZhibojieListView) rootView.findViewById(R.id.hots_list));

		filterContainer = ((LinearLayout) rootView
				.findViewById(R.id.container));

		listView.setLoadMoreEnabled(true);

		bannerView = new ImageCycleView(getActivity(), 0);

		listView.addHeaderView(bannerView, null, false);

		headerFilterView = inflater.inflate(2130903101, null);

		headerFirstTab = ((Button) headerFilterView
				.findViewById(R.id.hot_tab_first));
		headerSecondTab = ((Button) headerFilterView
				.findViewById(R.id.hot_tab_second));
		headerLabel = ((TextView) headerFilterView
				.findViewById(R.id.hot_category_label));
		headerFirstTab.setOnClickListener(this);
		headerSecondTab.setOnClickListener(this);

		// A second copy of the filter bar is inflated so it can be shown in filterContainer while
		// the header copy stays inside the list.
		floatingFilterView = LayoutInflater.from(context).inflate(
				2130903101, null);

		floatingFirstTab = ((Button) floatingFilterView
				.findViewById(R.id.hot_tab_first));
		floatingSecondTab = ((Button) floatingFilterView
				.findViewById(R.id.hot_tab_second));

		floatingLabel = ((TextView) floatingFilterView
				.findViewById(R.id.hot_category_label));

		floatingFirstTab.setOnClickListener(this);

		floatingSecondTab.setOnClickListener(this);

		listView.addHeaderView(headerFilterView, null, false);

		loadingView = rootView.findViewById(R.id.progress_bar_layout);
		loadingAnimation = ((AnimationDrawable) loadingView.findViewById(
				R.id.logo).getBackground());

		emptyView = rootView.findViewById(R.id.empty);
		emptyText = ((TextView) emptyView.findViewById(R.id.lvw_empty_text_view));
		emptyImage = ((ImageView) emptyView.findViewById(R.id.lvw_empty_logo));

		listView.setOnListLoadListener(this);

		handler = new Handler();
		bindListeners();

		loadData(1);
		return rootView;
	}

	private View loadingView;

	/**
	 * Clears the support library's child fragment manager through the reflected field. Failures
	 * are only logged.
	 */
	public void onDetach() {
		super.onDetach();
		AppLogger.log("hot", "onDetach");
		if (childFragmentManagerField != null)
			try {
				childFragmentManagerField.set(this, null);
			} catch (Exception e) {
				Log.e("hot", "Error setting mChildFragmentManager field", e);
			}
	}

	public void onPause() {
		super.onPause();
		// Ends the page-timing session that onResume starts.
		MobclickAgent.onPageEnd("HotFragment");
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("HotFragment");
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}
}
