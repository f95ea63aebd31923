/*
 * Implements an anchor search screen: each change to the search text posts a search to the worker
 * side, which fetches the first page, fills the shared anchors list and sets nextPageUrl and
 * hasMore, then posts a result code back to onMessage to update the list, the load-more footer or
 * the tip layout. Load-more, follow and unfollow requests take the same route, keyed by the
 * message codes below, and errors end in a tip layout or a reused dialog. A broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, reruns the search after login and updates
 * the follow flag of the last opened anchor. The anchors list, nextPageUrl and hasMore are written
 * in onWorkerMessage and read in onMessage.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.AnchorInfo2;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.base.ApiException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索主播页面
 *
 */
public class SearchAnchorActivity extends BaseUmengFragmentActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, ZhibojieListView.OnRefreshListener {

	// 搜索输入框
	private EditText searchInput;
	// 取消按钮
	private TextView cancelButton;
	// 加载中布局
	private LinearLayout loadingLayout;
	/**
	 * Text and icon inside tipLayout, reused for the no-result hint, the search hint and the error
	 * notices.
	 */
	private TextView noResultText;
	private ImageView tipImage;
	private LinearLayout tipLayout;
	// 搜索结果展示列表框
	private ZhibojieListView anchorListView;
	/**
	 * The adapter also receives this activity as its item click listener, so follow buttons in
	 * rows arrive in onClick as R.id.attentionLinear.
	 */
	private SearchAnchorAdapter adapter;
	//主播列表
	private List<AnchorInfo2> anchors = null;
	/**
	 * Next page link returned by the last successful response; onLoadMore requests exactly this
	 * URL, so it must come from a first-page search first.
	 */
	private String nextPageUrl;
	/**
	 * False when the last page held fewer than pageSize items, which disables the load-more
	 * footer.
	 */
	private boolean hasMore;
	/**
	 * Set in onDestroy so that worker replies arriving later are dropped by onMessage instead of
	 * touching views.
	 */
	private boolean destroyed;

	/**
	 * Codes shared by onMessage and onWorkerMessage. msgLoginResult has the same value, 1, as
	 * msgSearchResult, so a login broadcast reruns the current search, and msgRefreshDone shares 2
	 * with msgLoadMore.
	 */
	private final int msgSearchResult = 1;
	private final int msgLoginResult = 1;
	private final int msgRefreshDone = 2;
	private final int msgLoadMore = 2;
	private final int msgNetError = 5;
	private final int msgServerError = 3;
	private final int msgMoreNetError = 6;
	private final int msgMoreServerError = 7;
	private final int msgFollow = 8;
	private final int msgFollowNetError = 10;
	private final int msgFollowServerError = 11;
	private final int msgUnfollow = 9;
	private final int msgRefresh = 4;
	/**
	 * Page size the server is assumed to fill; a page shorter than this ends paging.
	 */
	private int pageSize = 20;
	//本次点击的主播位置，用于关注时刷新主播列表
	private int selectedPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_anchor_layout);
		initViews();
		registerLoginReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set after super.onDestroy and before the receiver is removed, so any result that is
		// still queued finds the flag already set.
		destroyed = true;
		unregisterLoginReceiver();
	}
	
	private void initViews() {		
		searchInput = (EditText) findViewById(R.id.search_content);
		searchInput.addTextChangedListener(new SearchTextWatcher());
		cancelButton = (TextView) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);
		tipLayout = (LinearLayout) findViewById(R.id.search_tip_layout);
		noResultText = (TextView) findViewById(R.id.no_search_content);
		tipImage = (ImageView) findViewById(R.id.imgtip);
		tipImage.setVisibility(View.INVISIBLE);
		anchorListView = (ZhibojieListView) findViewById(R.id.search_anchor);
		anchorListView.setOnRefreshListener(this);
		anchorListView.setOnItemClickListener(this);
		anchorListView.setLoadMoreEnabled(true);
		// Pull-to-refresh stays off and onRefresh does nothing; only the load-more footer triggers
		// requests.
		anchorListView.setRefreshEnabled(false);
		anchors = new ArrayList<AnchorInfo2>();
		adapter = new SearchAnchorAdapter(this);
		adapter.setItemClickListener(this);
		anchorListView.setAdapter(adapter);
	}

	@Override
	protected void onMessage(Message msg) {
		if(destroyed)
			return;
		switch (msg.what) {
		case msgSearchResult:
			loadingLayout.setVisibility(View.GONE);
			// An empty first page replaces the list with the no-result hint instead of showing an
			// empty list.
			if(anchors.size() > 0){
				anchorListView.setVisibility(View.VISIBLE);
				anchorListView.onRefreshComplete();
				if(hasMore){
					anchorListView.setLoadMoreEnabled(true);
				} else {
					anchorListView.setLoadMoreEnabled(false);
				}
				adapter.setAnchors(anchors);;
			} else {
				showTipLayout(R.string.no_find_anchor, 0);
			}
			break;
		case msgLoadMore:
			anchorListView.onRefreshComplete();
			anchorListView.onLoadMoreComplete();
			if(hasMore){
				anchorListView.setLoadMoreEnabled(true);
			} else {
				anchorListView.setLoadMoreEnabled(false);
			}
			// An empty list is left untouched here, because the worker only appends and the first
			// page already decided what is on screen.
			if(anchors.size() > 0)
				adapter.setAnchors(anchors);
			break;
		case msgServerError:
			showTipLayout(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			break;
		case msgNetError:
			showTipLayout(R.string.tip_layout_net_error, R.drawable.tips_layout_network_error_icon);
			break;
		case msgMoreNetError:
			anchorListView.onRefreshComplete();
			anchorListView.onLoadMoreComplete();
			showMessageDialog(R.string.unite_net_error);
			break;
		case msgMoreServerError:
			anchorListView.onRefreshComplete();
			anchorListView.onLoadMoreComplete();
			showMessageDialog(R.string.server_error);
			break;
		case msgFollow:
			adapter.notifyDataSetChanged();
			break;
		case msgUnfollow:
			adapter.notifyDataSetChanged();
			break;
		case msgFollowNetError:
			showMessageDialog(R.string.unite_net_error);
			adapter.notifyDataSetChanged();
			break;
		case msgFollowServerError:
			adapter.notifyDataSetChanged();
			showMessageDialog(R.string.server_error);
			break;
		// Any request answered with HTTP 403 lands here: both list spinners stop and the server
		// error tip is shown.
		case 403:
			anchorListView.onRefreshComplete();
			anchorListView.onLoadMoreComplete();
			showTipLayout(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			UiUtil.showLoadingDialog(this);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			AnalyticsHelper.recordEvent(this, "search_anchor_cancel_count");
			finish();
			break;
		case R.id.attentionLinear:
			//取消关注或关注
			if (!UserManager.isLoggedIn()) {
				Intent loginIntent=new Intent(this, LoginActivity.class);
				startActivity(loginIntent);
				Toast.makeText(this, R.string.login_tip, Toast.LENGTH_SHORT).show();
				break;
			} 
			if(!NetworkUtils.isNetworkAvailable(this)){
				showMessageDialog(R.string.unite_net_error);
				break;
			}
			if(v.getTag(R.id.anchor_head_key) != null){
				// Disabled before posting so a second tap on the same button cannot queue another
				// request for this anchor.
				v.setEnabled(false);
				int anchorIndex = (Integer) v.getTag(R.id.anchor_head_key);
				// The tag holds the current follow state, so true means this tap unfollows and
				// false means it follows.
				boolean follow = (Boolean) v.getTag(R.id.isattention_anchor_key);
				Message msg = new Message();
				msg.arg1 = anchorIndex;
				if(follow){
					((ProgressBar)v.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
					msg.what = msgUnfollow;
				}else{
					((ProgressBar)v.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
					msg.what = msgFollow;
				}
				postToWorker(msg);
			}
			break;
		// Only error tips and the search hint make tipLayout clickable (see showTipLayout), so
		// this retry reruns the search with the current trimmed text.
		case R.id.search_tip_layout:
			Message message = new Message();
			message.what = msgSearchResult;
			message.obj = searchInput.getText().toString().trim();
			postToWorker(message);
			break;
		}
	}
	
	class SearchTextWatcher implements TextWatcher{

		@Override
		public void afterTextChanged(Editable s) {
			// Every edit starts a new search with the trimmed text; clearing the field instead
			// empties the list and shows the search hint without a request.
			if(s.toString().length() > 0){
				loadingLayout.setVisibility(View.VISIBLE);
				anchorListView.setVisibility(View.GONE);
				tipLayout.setVisibility(View.GONE);
				Message msg = new Message();
				msg.what = msgSearchResult;
				msg.obj = searchInput.getText().toString().trim();
				postToWorker(msg);
			} else {
				anchors.clear();
				adapter.setAnchors(anchors);
				showTipLayout(R.string.search_tip, 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}
		
	}
	
	private void showTipLayout(int resId, int imgResId){
		anchorListView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		// The no-result hint is not clickable, because retrying the same text would give the same
		// empty answer.
		if(resId == R.string.no_find_anchor){
			tipLayout.setOnClickListener(null);
			tipImage.setVisibility(View.INVISIBLE);
			SpannableString noResultTextContent = new SpannableString(
					getResources().getString(R.string.no_find_anchor));
			// The first six characters of the hint are drawn at 18dp and the rest at 16dp; the
			// string must be at least six characters long, or setSpan throws.
			noResultTextContent.setSpan(new AbsoluteSizeSpan(
					ToolUtils.dpToPx(this, 18)), 0, 6,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noResultTextContent.setSpan(new AbsoluteSizeSpan(
					ToolUtils.dpToPx(this, 16)), 6, getResources()
					.getString(R.string.no_find_anchor).length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			noResultText.setText(noResultTextContent);
		} else {
			// Error and hint tips become clickable, and taps go to onClick as
			// R.id.search_tip_layout.
			tipLayout.setOnClickListener(this);
			tipImage.setVisibility(View.VISIBLE);
			noResultText.setText(resId);
			tipImage.setImageResource(imgResId);
		}
		noResultText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AnalyticsHelper.recordEvent(this, "click_search_anchor_result");
		if(NetworkUtils.isNetworkAvailable(this)){
			// List positions are one ahead of anchors indexes, so position 1 opens anchors.get(0).
			AnchorInfo2 anchor = anchors.get(position - 1);
			// Remembered so the follow broadcasts sent after the home page changes this anchor's
			// state can update the matching row.
			selectedPosition = position - 1;
			int anchorId = anchor.getAnchorId();
			int accountId = anchor.getAccountId();
			Intent intent = new Intent(this, UserHomePage.class);
			intent.putExtra("anchorId", anchorId);
			intent.putExtra("accountId", accountId);
			startActivity(intent);
		} else {
			showMessageDialog(R.string.unite_net_error);
		}
	}
	
	private NoNetDialog mNoNetDialog;
	
	/**
	 * One dialog is reused; if it is already showing, it is dismissed and shown again with the new
	 * text rather than stacking a second one.
	 */
	private void showMessageDialog(int resId){
		if(mNoNetDialog == null){
			mNoNetDialog = new NoNetDialog(this);
		} else {
			if(mNoNetDialog.isShowing()){
				mNoNetDialog.dismiss();
			}
		}
		mNoNetDialog.hideFace();
		mNoNetDialog.setNoNetTextRes(resId);
		mNoNetDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AnalyticsHelper.recordEvent(this, "search_anchor_cancel_count");
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("com.kk.zhubojie.login.success")){
				Message message = new Message();
				message.what = msgLoginResult;
				message.obj = searchInput.getText().toString().trim();
				postToWorker(message);
			} else if(action.equals("com.kk.zhubojie.login.out")){
				// 注销时不做处理
			} else if(action.equals("com.kk.zhubojie.attention.success")){
				// The size check keeps a stale selectedPosition from indexing past a list that a
				// newer search has shortened or emptied.
				if(anchors != null && anchors.size() > selectedPosition){
					anchors.get(selectedPosition).setFollowing(true);
					adapter.setAnchors(anchors);
				}
			} else if(action.equals("com.kk.zhubojie.cancel.attention.success")){
				if(anchors != null && anchors.size() > selectedPosition){
					anchors.get(selectedPosition).setFollowing(false);
					adapter.setAnchors(anchors);
				}
			}
		}
	};
	
	@Override
	protected void onWorkerMessage(Message msg) {
		LookupEntry entry;
		int statusCode = -1;
		switch (msg.what) {
		case msgSearchResult:
			String keyword = "";
			try {
				// URL-encoded as UTF-8, so "a b" is sent as content=a+b; if the encoding cannot be
				// found, the keyword becomes empty.
				keyword = (String) msg.obj;
				keyword = java.net.URLEncoder.encode(keyword, "utf-8");
				
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				keyword = "";
			}
			String url = ApiUrls.anchorSearch + "?content=" + keyword;
			try {
				entry = HttpHelper.get(url, HeaderUtil.buildHeaders(false, true));
				statusCode = entry.getCode();
				if(statusCode == 200){
					JSONObject jSearchAnchor = new JSONObject(entry.getLabel());
					nextPageUrl = jSearchAnchor.getString("next_page_url");
					JSONArray jAnchors = jSearchAnchor.getJSONArray("objects");
					// A new search replaces earlier results, whereas msgLoadMore below appends to
					// them.
					anchors.clear();
					anchors.addAll(parseAnchors(jAnchors));
					// For example, 12 results are fewer than 20, so hasMore is false and the
					// footer is turned off; exactly 20 keeps it on.
					if(anchors.size() < pageSize){
						hasMore = false;
					} else {
						hasMore = true;
					}
					postEmptyMessage(msgSearchResult);
				} else if(statusCode == 403){
					postEmptyMessage(403);
				} else {
					postEmptyMessage(msgServerError);
				}
			} catch (ApiException e) {
				// An ApiException is shown as a network error tip, and a body that fails to parse
				// as a server error tip.
				postEmptyMessage(msgNetError);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(msgServerError);
				e.printStackTrace();
			}
			break;
		case msgLoadMore:
			try {
				entry = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(false, true));
				statusCode = entry.getCode();
				if(statusCode == 200){
					JSONObject jSearchAnchor = new JSONObject(entry.getLabel());
					nextPageUrl = jSearchAnchor.getString("next_page_url");
					JSONArray jAnchors = jSearchAnchor.getJSONArray("objects");
					// Paging counts only this page: a full page of 20 keeps hasMore true, and a
					// following page of 0 items turns it off without changing the list.
					if(jAnchors.length() > 0){
						anchors.addAll(parseAnchors(jAnchors));
					}
					if(jAnchors.length() < pageSize){
						hasMore = false;
					} else {
						hasMore = true;
					}
					postEmptyMessage(msgLoadMore);
				} else if(statusCode == 403){
					postEmptyMessage(403);
				} else {
					postEmptyMessage(msgMoreServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(msgMoreNetError);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(msgMoreServerError);
				e.printStackTrace();
			}
			break;
		case msgFollow:
			// msg.arg1 is the anchor index taken from the button tag in onClick; the anchor object
			// is changed in place, and msgFollow only redraws the list.
			AnchorInfo2 anchor = anchors.get(msg.arg1);
			try {
				int anchorId = anchor.getAnchorId();
				String attensionUrl = ApiUrls.anchorStatus + anchorId
						+ "/follow";
				entry = HttpHelper.put(attensionUrl, null, HeaderUtil.buildHeaders(false, true));
				statusCode = entry.getCode();
				// Follow succeeds only on 200, while unfollow below expects 204; any other code
				// shows the server error dialog.
				if(statusCode == 200){
					//关注成功
					anchor.setFollowing(true);
					postEmptyMessage(msgFollow);
				} else if(statusCode == 403){
					postEmptyMessage(403);
				} else {
					postEmptyMessage(msgFollowServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(msgFollowNetError);
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		case msgUnfollow:
			// Same flow as follow, but it sends DELETE and only flips the flag to false on 204.
			AnchorInfo2 ancho = anchors.get(msg.arg1);
			try {
				int anchorId = ancho.getAnchorId();
				String cancleAttensionUrl = ApiUrls.anchorCategory + anchorId
						+ "/follow";
				entry = HttpHelper.delete(cancleAttensionUrl, HeaderUtil.buildHeaders(false, true));
				statusCode = entry.getCode();
				if(statusCode == 204){
					ancho.setFollowing(false);
					postEmptyMessage(msgUnfollow);
				} else if(statusCode == 403){
					postEmptyMessage(403);
				} else {
					postEmptyMessage(msgFollowServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(msgFollowNetError);
				e.printStackTrace();
			}
			break;
		}
	}
	
	@Override
	public void onRefresh() {
		// Intentionally Empty

	}

	@Override
	public void onLoadMore() {
		// When offline, msgMoreNetError goes straight to the UI side to stop the footer spinner
		// and show the dialog, with no request sent.
		if(NetworkUtils.isNetworkAvailable(this)){
			postEmptyToWorker(msgLoadMore);
		} else {
			postEmptyMessage(msgMoreNetError);
		}
	}
	
	/**
	 * Listens for login, logout and follow or unfollow success; logout is received but has no
	 * effect.
	 */
	private void registerLoginReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.login.success");
		filter.addAction("com.kk.zhubojie.login.out");
		filter.addAction("com.kk.zhubojie.cancel.attention.success");
		filter.addAction("com.kk.zhubojie.attention.success");
		registerReceiver(receiver, filter);
	}
	
	private void unregisterLoginReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}
	
	
	/**
	 * Any missing or mistyped field throws JSONException, so one bad entry makes the whole page
	 * count as a server error rather than being skipped.
	 */
	private List<AnchorInfo2> parseAnchors(JSONArray anchors) throws JSONException{
		List<AnchorInfo2> list = new ArrayList<AnchorInfo2>();
		for(int i = 0; i < anchors.length(); i++){
			AnchorInfo2 anchor = new AnchorInfo2();
			JSONObject jAnchor = anchors.getJSONObject(i);
			anchor.setAccountId(jAnchor.getInt("account_id"));
			anchor.setAnchorId(jAnchor.getInt("anchor_id"));
			anchor.setFans(jAnchor.getInt("fans"));
			anchor.setNickname(jAnchor.getString("nickname"));
			anchor.setPlatformName(jAnchor.getString("platform_name"));
			anchor.setFollowing(jAnchor.getBoolean("is_my_following"));
			anchor.setLogoImageUrl(jAnchor.getString("logo_image_url"));
			list.add(anchor);
		}
		return list;
	}
	

}
