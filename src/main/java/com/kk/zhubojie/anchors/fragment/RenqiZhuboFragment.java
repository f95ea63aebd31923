/*
 * Shows a pull-to-refresh list of popular anchors, grouped into pages of five and loaded lazily
 * the first time the fragment becomes visible. Requests run in onWorkerMessage on the worker
 * handler: they fetch JSON with HttpHelper, rebuild or extend anchorPages, store the first page's
 * raw array through the content provider, and post a result code back. onMessage handles that code
 * on the UI side, feeds anchorPages to the adapter and switches between the list, loading, empty
 * and tip layouts. anchorPages, hasMore, nextPageUrl and cachedCount are written by the worker and
 * read by the UI. They rely on initViews having run before the first worker message.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.fragment.BaseLazyLoadingFragment;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.AnchorInfo;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenqiZhuboFragment extends BaseLazyLoadingFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ZhibojieListView.OnRefreshListener {
	
	private ZhibojieListView listView;
	private LinearLayout loadingLayout;
	private AnimationDrawable loadingAnimation;
	private TextView tipText;
	private ImageView tipImage;
	private LinearLayout tipLayout;
	private View emptyLayout;
	private RenqiAnchorAdapter adapter;
	private NoNetDialog dialog;
	
	/**
	 * The worker posts firstPageWhat and nextPageWhat, and onMessage handles them under
	 * refreshWhat and loadMoreWhat, so each pair must keep the same value (1 and 2).
	 */
	private final int refreshWhat = 1;
	private final int firstPageWhat = 1;
	private final int loadMoreWhat = 2;
	private final int nextPageWhat = 2;
	private final int netErrorWhat = 5;
	private final int serverErrorWhat = 3;
	private final int cacheNetErrorWhat = 6;
	private final int cacheServerErrorWhat = 7;
	private final int emptyWhat = 4;
	
	/**
	 * Set in onDestroy; onMessage ignores anything that arrives after it, because the views may be
	 * gone.
	 */
	private boolean destroyed = false;
	/**
	 * True only when the last response held at least PAGE_SIZE objects; onMessage uses it to
	 * enable or disable load-more.
	 */
	private boolean hasMore = false;
	private final int PAGE_SIZE = 15;
	private int renqiId = 1; // 人气主播id
	/**
	 * Row count from loadCache, or 1 after a successful insert; decides update versus insert in
	 * saveCache and whether errors use the dialog variants.
	 */
	private int cachedCount; // 缓存数量
	protected Date lastUpdateTime;
    /**
     * Replaced by next_page_url on every successful response; onLoadMore requests it.
     */
    private String nextPageUrl; // 下一页地址
    /**
     * Cleared after the first worker run, so the cached copy is read only once; a later retry goes
     * straight to the network.
     */
    private boolean needsLoad = true; // 标识是否需要加载数据
    /**
     * Set only after a network page succeeds; once true, onVisible no longer schedules a load.
     */
    private boolean dataLoaded = false; // 标识数据是否已经加载过了
    private boolean viewCreated = false;// 标识View是否已经被创建了
    /**
     * Page index to up to five anchors; keys run contiguously from 0 because each batch starts at
     * the current size.
     */
    private HashMap<Integer, ArrayList<AnchorInfo>> anchorPages;
    /**
     * Applied to the first load that onVisible schedules only, then reset to 0.
     */
    private int loadDelay = 0; // 延迟实现加载数据
	
	public RenqiZhuboFragment(){}
	
	// 设置加载数据延迟
	public void setLoadDelay(int delay) {
		loadDelay = delay;
	}
	
	@Override
	protected void onVisible() {
		super.onVisible();
		Logger.log("devuser", "人气主播页onUserVisible");
		// Requires the view to exist, because initViews creates anchorPages and the adapter; if
		// the first network load fails, needsLoad is already false, so only a tap on the tip
		// layout retries.
		if (!dataLoaded && needsLoad && viewCreated) {
			Logger.log("devuser", "人气主播页onUserVisible-发送加载数据消息");
			workerHandler.sendEmptyMessageDelayed(firstPageWhat, loadDelay);
			loadDelay = 0;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.anchors_fragment, null);
		Logger.log("devuser", "人气主播页oncreateview");

		listView = (ZhibojieListView) rootView.findViewById(R.id.anchors_fragment);
        loadingLayout = (LinearLayout) rootView.findViewById(R.id.loading_progressbar_root);
        loadingAnimation = (AnimationDrawable) loadingLayout
                .findViewById(R.id.loading_progressbar).getBackground();
        tipText = (TextView) rootView.findViewById(R.id.tip_textview);
        tipImage = (ImageView) rootView.findViewById(R.id.tip_imageview);
        tipLayout = (LinearLayout) rootView.findViewById(R.id.tip_layout);
        emptyLayout = rootView.findViewById(R.id.empty_layout);
        // Lets onVisible schedule loading from now on.
        viewCreated = true;
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        Logger.log("devuser", "人气主播页onActivityCreated");
		initViews();
        // The loading layout stays visible until the first result arrives; the cache error cases
        // test that visibility to tell "nothing shown yet" from "list already shown".
        showLoading();
	}
	
	private void initViews() {
		anchorPages = new HashMap<Integer, ArrayList<AnchorInfo>>();
		adapter = new RenqiAnchorAdapter(hostActivity);
		adapter.setItemClickListener(this);
		tipLayout.setOnClickListener(this);
		emptyLayout.setOnClickListener(this);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setLoadMoreEnabled(true);
		lastUpdateTime = getLastUpdateTime();
		// Label text comes from the time stored under getCacheKey by the last refresh.
		listView.setRefreshTime(String.format(getString(R.string.xxlistview_header_last_time), DateUtil.formatRelativeDate(getActivity(), lastUpdateTime, new Date())));
	}
	
	@Override
	protected void onWorkerMessage(Message msg) {
		LookupEntry result;
		int code;
		switch (msg.what) {
			case firstPageWhat: { // 首页
				// loadCache may post the cached pages to the UI before the network request below
				// starts, so the user sees old data while waiting.
				if (needsLoad) {
					// 检查首页是否有缓存数据
					loadCache();
					needsLoad = false;
				}
				// 构造分页URL
				String firstPageUrl = ApiUrls.hotLatest + "?page_size=" + PAGE_SIZE;
				try {
					result = HttpHelper.get(firstPageUrl, HeaderUtil.buildHeaders(false, true));
					code = result.getCode();
					if (code == 200) {
						// Cached or previous pages are dropped here, so a refresh replaces the
						// list rather than appending to it.
						anchorPages.clear();
						JSONObject json= new JSONObject(result.getLabel());
						nextPageUrl = json.getString("next_page_url");
						JSONArray objects = json.getJSONArray("objects");
						saveCache(objects.toString()); // 保存到数据库
						int total = objects.length();
						// Splits into pages of five; for 13 objects, pages 0 and 1 get five each
						// and page 2 gets objects 10 to 12.
						int totalPage = total / 5;
						int remainder = total % 5;
						if (totalPage > 0) {
							for (int i = 0; i < totalPage; i++) {
								ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
								for (int j = 0; j < 5; j++){
									JSONObject object = objects.getJSONObject(i * 5 + j);
									AnchorInfo anchor = parseAnchor(object);
									page.add(anchor);
								}
								anchorPages.put(i, page);
							}
						}
						if (remainder > 0) {
							ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
							for (int i = 0; i < remainder; i++){
								JSONObject object = objects.getJSONObject(total - remainder + i);
								AnchorInfo anchor = parseAnchor(object);
								page.add(anchor);
							}
							anchorPages.put(totalPage, page);
						}
						
						// With exactly 15 objects hasMore is true, so one more load-more request
						// may return an empty array.
						if (objects.length() < PAGE_SIZE) {
							hasMore = false;
						} else {
							hasMore = true;
						}
						// Handled by the refreshWhat case, which applies anchorPages and records
						// the refresh time.
						postEmptyMessage(firstPageWhat);
						dataLoaded = true;
					} else if (code == 403) {
						// For any other status, the error kind depends on whether something may
						// already be on screen. If cached rows exist or a page has already loaded,
						// the cache variant is used, which can show a dialog. Otherwise a full tip
						// screen is shown.
						postEmptyMessage(403);
					} else {
						// 判断是否是进入缓存或者第二次请求
						if (cachedCount > 0) {
							// 如果是进入缓存，发送服务器错误的消息
							postEmptyMessage(cacheServerErrorWhat);
						} else if (dataLoaded) {
							// 如果是第二次请求，发送服务器错误的消息
							postEmptyMessage(cacheServerErrorWhat);
						} else {
							// 服务器正在繁忙，请稍后再试
							postEmptyMessage(serverErrorWhat);
						}
					}
				} catch (ApiException e) {
					// 若缓存不为空，发送网络错误
					if (cachedCount > 0) {
						postEmptyMessage(cacheNetErrorWhat);
					} else if (dataLoaded) {
						// 如果是第二次请求，发送网络错误的消息
						postEmptyMessage(cacheNetErrorWhat);
					} else {
						postEmptyMessage(netErrorWhat);
					}
					e.printStackTrace();
				} catch (JSONException e) {
					// Same choice as for a non-200 status: a parse failure with data already
					// present uses the dialog variant.
					postEmptyMessage(cachedCount > 0 || dataLoaded ? cacheServerErrorWhat : serverErrorWhat);
					e.printStackTrace();
				}
				break; 
			}
			case loadMoreWhat: {
				try {
					// Depends on nextPageUrl having been set by a successful first page.
					result = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(false, true));
					code = result.getCode();
					if (code == 200) {
						JSONObject json= new JSONObject(result.getLabel());
						nextPageUrl = json.getString("next_page_url");
						JSONArray objects = json.getJSONArray("objects");
						// New pages continue after the existing ones; with pages 0 to 2 present
						// and 15 new objects, they go to keys 3, 4 and 5. An earlier partial page
						// stays short.
						int nextPage = anchorPages.size();
						int total = objects.length();
						int totalPage = total / 5;
						int remainder = total % 5;
						if (totalPage > 0) {
							for (int i = 0; i < totalPage; i++) {
								ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
								for (int j = 0; j < 5; j++){
									JSONObject object = objects.getJSONObject(i * 5 + j);
									AnchorInfo anchor = parseAnchor(object);
									page.add(anchor);
								}
								anchorPages.put(nextPage + i, page);
							}
						}
						if (remainder > 0) {
							ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
							for (int i = 0; i < remainder; i++){
								JSONObject object = objects.getJSONObject(total - remainder + i);
								AnchorInfo anchor = parseAnchor(object);
								page.add(anchor);
							}
							anchorPages.put(nextPage + totalPage, page);
						}
						
						if (objects.length() < PAGE_SIZE) {
							hasMore = false;
						} else {
							hasMore = true;
						}
						postEmptyMessage(nextPageWhat);
					} else if (code == 403) {
						postEmptyMessage(403);
					} else {
						// 如果是进入缓存或者第二次请求，发送服务器错误的消息
						postEmptyMessage(cacheServerErrorWhat);
					}
				} catch (ApiException e) {
					postEmptyMessage(cacheNetErrorWhat);
					e.printStackTrace();
				} catch (JSONException e) {
					postEmptyMessage(cacheServerErrorWhat);
					e.printStackTrace(); 
				}
				break;
			}
			
		}
	}
	
	/**
	 * org.json's getInt and getString throw JSONException when a key is missing, which sends the
	 * whole batch to the error branch.
	 */
	private AnchorInfo parseAnchor(JSONObject jo) throws JSONException {
		AnchorInfo anchor = new AnchorInfo();
		anchor.setAccountId(jo.getInt("account_id"));
		anchor.setAnchorId(jo.getInt("anchor_id"));
		anchor.setLogoImageUrl(jo.getString("logo_image_url"));
		anchor.setNickname(jo.getString("nickname"));
		anchor.setPlatformName(jo.getString("platform_name"));
		return anchor;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	@Override
	protected void onMessage(Message msg) {
		if (destroyed) return;
		switch (msg.what) {
			case refreshWhat: {
				listView.stopRefresh();
				// Also runs when loadCache posts cached pages, so the stored refresh time is
				// written then too.
				SessionPrefs.getPreferences().setDateMillis(getCacheKey(), System.currentTimeMillis());
				listView.setRefreshEnabled(true);
				if (!hasMore) {
					listView.setLoadMoreEnabled(false);
				} else {
					listView.setLoadMoreEnabled(true);
				}
				// An empty successful response shows the empty layout, which is tappable to retry.
				if (anchorPages != null && anchorPages.size() > 0) {
					adapter.setAnchors(anchorPages);
					showList();
				} else {
					showEmpty();
				}
				break;
			}
			case loadMoreWhat: {
				// Reached both from nextPageWhat posted by the worker and nothing else, since both
				// share value 2.
				AnalyticsHelper.logEvent(getActivity(), "popularity_anchor_load_more");
				listView.stopLoadMore();
                adapter.setAnchors(anchorPages);
				if (!hasMore) {
					listView.setLoadMoreEnabled(false);
				} else {
					listView.setLoadMoreEnabled(true);
				}
				break;
			}
			case netErrorWhat: {
				listView.stopRefresh();
				showError(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
				break;
			}
			case serverErrorWhat: {
				listView.stopRefresh();
				showError(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
				break;
			}
			case cacheNetErrorWhat: {
				listView.stopRefresh();
                listView.stopLoadMore();
				// If the loading layout is still showing, nothing has been displayed, so a full
				// error screen replaces it; otherwise the list stays and a dialog reports the
				// failure.
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					showError(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
					break;
				}
				showDialog(R.string.unite_net_error);
				break;
			}
			case cacheServerErrorWhat: {
				listView.stopRefresh();
                listView.stopLoadMore();
				if (loadingLayout.getVisibility() == View.VISIBLE) {
					showError(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
					break;
				}
				showDialog(R.string.server_error);
				break;
			}
			case 403: {
				listView.stopRefresh();
                listView.stopLoadMore();
				showError(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
				// Shows the server error screen and additionally calls UiUtil.showLoadingDialog
				// for a 403 status.
				UiUtil.showLoadingDialog(getActivity());
				break;
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tip_layout:
			case R.id.empty_layout: {
				// Tip and empty layouts act as retry buttons: they switch back to loading and
				// request the first page.
				showLoading();
				postEmptyToWorker(firstPageWhat);
				break;
			}
			case R.id.gridview_renqi_anchor_photo:
			case R.id.linear: {
				// Without a connection, the dialog is shown instead of opening the user page.
				if (NetworkUtils.isNetworkAvailable(hostActivity)) {
					// Expects the account id tag whenever the anchor id tag is set, since both are
					// unboxed without a null check.
					if (view.getTag(R.id.renqi_anchorId_key) != null) {
						int anchorId = ((Integer) view.getTag(R.id.renqi_anchorId_key)).intValue();
						int accountId = ((Integer) view.getTag(R.id.renqi_accountId_key)).intValue();
						Intent intent = new Intent(hostActivity, UserHomePage.class);
						intent.putExtra("accountId", accountId);
						// The detail name and source code 2 are passed only when that tag is
						// present.
						if (view.getTag(R.id.renqi_anchor_detailname_key) != null) {
							intent.putExtra("fromSource", 2);
							intent.putExtra("detailName", (String)view.getTag(R.id.renqi_anchor_detailname_key));
						}
						hostActivity.startActivity(intent);
					}
				} else {
					showDialog(R.string.unite_net_error);
				}
				break;
			}
		}
	}
	
	private void showDialog(int resId) {
		// One dialog is reused; if it is already showing it is dismissed first, so the new text
		// replaces the old.
		if (dialog == null) {
			dialog = new NoNetDialog(hostActivity);
		} else if (dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog.hideFace();
		dialog.setNoNetTextRes(resId);
		dialog.show();
	}

	@Override
	public void onRefresh() {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			Logger.log("info", "下拉刷新");
			postEmptyToWorker(firstPageWhat);
		} else {
			// Offline refresh skips the worker and posts the cache network error directly, which
			// stops the spinner and shows the dialog.
			postEmptyMessage(cacheNetErrorWhat);
		}
	}

	@Override
	public void onLoadMore() {
		if (NetworkUtils.isNetworkAvailable(getActivity())) {
			postEmptyToWorker(loadMoreWhat);
		} else {
			postEmptyMessage(cacheNetErrorWhat);
		}
	}
	
	public void loadCache() {
		// Returns without touching cachedCount, so saveCache would then insert rather than update.
		if (hostActivity == null) return;
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "renqiAnchor");
		Cursor cursor = hostActivity.getContentResolver().query(uri, null, "renqiId=?",
                new String[]{"" + renqiId}, null);
		if (cursor != null) {
			// Counts all rows for this renqiId, though only the first row's content is parsed.
			cachedCount = cursor.getCount();
			if (cursor.moveToFirst()) {
				String content = cursor.getString(cursor.getColumnIndex("anchor_content"));
				// Content of length one or less is skipped, so no pages are posted from the cache.
				if (content != null && content.length() > 1) {
					try {
						JSONArray objects = new JSONArray(content);
						int total = objects.length();
						int totalPage = total / 5;
						int remainder = total % 5;
						if (totalPage > 0) {
							for (int i = 0; i < totalPage; i++) {
								ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
								for (int j = 0; j < 5; j++){
									JSONObject object = objects.getJSONObject(i * 5 + j);
									AnchorInfo anchor = parseAnchor(object);
									page.add(anchor);
								}
								anchorPages.put(i, page);
							}
						}
						if (remainder > 0) {
							ArrayList<AnchorInfo> page = new ArrayList<AnchorInfo>();
							for (int i = 0; i < remainder; i++){
								JSONObject object = objects.getJSONObject(total - remainder + i);
								AnchorInfo anchor = parseAnchor(object);
								page.add(anchor);
							}
							anchorPages.put(totalPage, page);
						}
						// Posted from the worker thread, so the UI shows cached pages before the
						// network request finishes.
						postEmptyMessage(firstPageWhat);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}				
			}
			cursor.close();
		}
		
	}
	
	public void saveCache(String content) {
		if (hostActivity == null) return;
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "renqiAnchor");
		ContentValues values = new ContentValues();
		values.put("anchor_content", content);
		values.put("renqiId", renqiId);
		Uri result;
		// Assumes a row exists when loadCache counted one; otherwise inserts and marks the cache
		// as present.
		if (cachedCount > 0) {
			hostActivity.getContentResolver().update(uri, values, "renqiId=?", new String[]{"" + renqiId});
		} else {
			result = getActivity().getContentResolver().insert(uri, values);
			if (result != null) cachedCount = 1;
		}
	}

	/**
     * 获取最后更新的时间
     */
    protected Date getLastUpdateTime(){
	    	long millis = SessionPrefs.getPreferences().getDateMillis(getCacheKey());
	    	// Reuses one Date instance, so references already holding lastUpdateTime see the new
	    	// value.
	    	if (lastUpdateTime == null) {
	    		lastUpdateTime = new Date(millis);
	    	} else {
	    		lastUpdateTime.setTime(millis);
	    	}
	    	return lastUpdateTime;
    }
    
    /**
     * 获取缓存Key
     */
    protected String getCacheKey() {
    	// Uses the runtime class name, so a subclass gets its own stored refresh time.
    	return getClass().getName();
    }
    
    
    // 显示错误
	private void showError(String text, int resId) {
		// The four layouts are shown one at a time; each show method hides the other three and
		// starts or stops the loading animation.
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		tipText.setText(text);
		tipImage.setImageResource(resId);
		loadingAnimation.stop();
	}

	// 显示列表界面
	private void showList() {
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	// 显示加载动画界面
	private void showLoading() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		// Only this method starts the animation; all others stop it.
		loadingAnimation.start();
	}

	// 显示数据为空
	private void showEmpty() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	} 
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// When no pages are loaded, tapping the list requests the first page again.
		if (anchorPages.isEmpty()) {
			postEmptyToWorker(firstPageWhat);
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
        // Reports page start and end to the analytics SDK under this fixed page name.
        MobclickAgent.onPageStart("RenqiZhuboFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
        MobclickAgent.onPageEnd("RenqiZhuboFragment");
	}
}
