/*
 * Shows messages from followed accounts behind a login gate: logged-out users see an inflated
 * login layout, logged-in users see a pull-to-refresh list with a banner header. Work is split by
 * message codes: onWorkerMessage makes the HTTP calls and the cache reads and writes, then hands
 * parsed lists (2, 5, 6) or failures (7, 8, 403) to onMessage, which updates the views. Login and
 * logout broadcasts switch between the two states, and a login starts a first load. The receiver
 * is registered in onAttach and unregistered in onDestroyView. The first page of results is cached
 * per user in a content provider row of type attention.
 */
package com.kk.zhubojie.hot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.AnchorProvider;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.player.MediaPlayerFacade;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.component.base.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class AttentionFragment extends BaseDynamicFragment implements ZhibojieListView.OnRefreshListener{
	
	private View loadingLayout;
	private AnimationDrawable loadingAnimation;
	private View tipLayout;
	private TextView tipTextView;
	private ImageView tipImageView;
	
	private static int nextRequestId = 0;
	private int pageNumber = 0;//当前第几页
	private ImageCycleView imageCycleView;
	/**
	 * Number of cached rows found for this user by loadCachedDynamics; above zero,
	 * saveDynamicsToCache updates the row instead of inserting one.
	 */
	private int recordCount;
	/**
	 * Starts true; while true, cases 2 and 5 of onMessage accept a delivered list whatever the
	 * current user type is.
	 */
	private boolean firstLoad = true;
	/**
	 * Both listeners are the host activity itself, cast in onAttach.
	 */
	private SquareFragment.SlideScrollListener slideListener; 
	private OnRefreshAttentionListener refreshListener;
	private Handler handler2;
	
	private ViewStub loginViewStub;
	private Button loginButton;
	
	/**
	 * Switches the screen between the logged-in list and the login layout when the login state
	 * broadcasts arrive.
	 */
	private BroadcastReceiver loginStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			// On login: loading indicator, list and fresh banners, then worker code 1, which reads
			// the cache before the network.
			if (action.equals("com.kk.zhubojie.login.success")) {
						showLoading();
						listView.setVisibility(View.VISIBLE);
						imageCycleView.reloadBanners();
						postEmptyToWorker(1);
						loginViewStub.setVisibility(View.GONE);
			}else if(action.equals("com.kk.zhubojie.login.out")){//退出登录
						hideLoading();
						listView.setVisibility(View.GONE);
						loginViewStub.setVisibility(View.VISIBLE);
			}
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		// The receiver is registered on the activity before super.onAttach and removed through
		// hostActivity in onDestroyView, so both calls target the same host.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.login.success");
		filter.addAction("com.kk.zhubojie.login.out");
		activity.registerReceiver(loginStateReceiver, filter);
		super.onAttach(activity);
		
		// The host must implement both interfaces; otherwise attaching fails with a
		// ClassCastException naming the missing interface.
		try {
			slideListener = (SquareFragment.SlideScrollListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement ISlideScrollListener");
		}
		try {
			refreshListener = (OnRefreshAttentionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnRefreshAttentionListener");
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.hot_layout, null);
		actionName = "attention_action";
		items = new ArrayList<DynamicMessage>();
		listView = (ZhibojieListView) view.findViewById(R.id.hot_listview);
		listView.setLoadMoreEnabled(true);
		imageCycleView = new ImageCycleView(getActivity(), 1);
		// The banner is added as a non-selectable header, which is why list positions are offset
		// by getHeaderViewsCount in the click and scroll handlers.
		listView.addHeaderView(imageCycleView, null, false);
		loadingLayout = view.findViewById(R.id.hot_loading_layout);
		
		// The spinning indicator is the background drawable of the progress view, started and
		// stopped by showLoading and hideLoading.
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar).getBackground();
		
		tipLayout = view.findViewById(R.id.hot_tip_layout);
		tipTextView = (TextView) tipLayout.findViewById(R.id.tip_textview);
		tipImageView = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
		
		loginViewStub = (ViewStub)view.findViewById(R.id.hot_login_viewStub);
		listView.setOnRefreshListener(this);
		handler2 = new Handler();
		setListeners();
		// The stub is inflated once here. Later setVisibility calls on the stub act on the
		// inflated login layout, and the login button is looked up in the whole view because it
		// lives in that layout.
		loginViewStub.inflate();
		loginButton = (Button) view.findViewById(R.id.attention_btn_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 跳入到登录界面
				 Intent intent_login=new Intent(hostActivity, LoginActivity.class);
				 hostActivity.startActivity(intent_login);
			}
		});
		
		// Chooses the starting state: logged in loads data and shows the list, logged out shows
		// only the login layout.
		if (UserManager.isLoggedIn()) {
			postEmptyToWorker(1);
			listView.setVisibility(View.VISIBLE);
			loginViewStub.setVisibility(View.GONE);
		}else{
			hideLoading();
			listView.setVisibility(View.GONE);
			loginViewStub.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.MobclickAgent.onPageStart("AttentionFragment");
	}
	@Override
	public void onPause() {
		super.onPause();
		com.umeng.analytics.MobclickAgent.onPageEnd("AttentionFragment");
	}
	
	@Override
	public void onDestroyView() {
		// Pairs with the registerReceiver call in onAttach.
		hostActivity.unregisterReceiver(loginStateReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 10000 is the request code used when opening a detail from the list; the detail returns
		// the removed item's index under "position".
		case 10000:
			if (data != null && adapter != null) {
				int position = data.getIntExtra("position", -1);
				items.remove(position);
				adapter.notifyDataSetChanged();
				if (items == null || items.isEmpty()) {
					// An emptied list shows the no_dynamic text to users of type 1 and
					// no_dynamic_anchor to every other type.
					if (UserManager.getCurrentUser().getUserType() == 1) {
						showTip(R.string.no_dynamic, R.drawable.dynamic_empty);
					}else {
						showTip(R.string.no_dynamic_anchor, R.drawable.dynamic_empty);
					}
				}
			}
			break;

		default:
			break;
		}
	}
	
	
	public void scrollToTopAndReload(){
		if (listView != null) {
			// Position 0 is the banner header, so this scrolls to the very top.
			listView.setSelection(0);
			// With nothing loaded, a logged-in user gets a full reload through worker code 3; with
			// a list shown, the list's own pull-to-refresh is started instead.
			if (items == null || items.isEmpty()) {
				if (UserManager.isLoggedIn()) {
					tipLayout.setVisibility(View.GONE);
					showLoading();
					postEmptyToWorker(3);
				}
			}else {
				if (UserManager.isLoggedIn()) {
					listView.startRefresh();
				}
			}
		}
	}
	
	
	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);
		// Codes: 2 delivers a list in msg.obj, 5 delivers a reloaded list in msg.obj, 6
		// appends the next page, 7 is a network error, 8 a server error, 403 a refused request.
		switch (msg.what) {
		// Worker code 1 can produce this message twice, first with the cached list and then with
		// the network list; the second replaces the first.
		case 2:
			hideLoading();
			refreshListener.onRefreshAttention();
			// The delivered list replaces the shown one only while firstLoad is true or the user
			// is of type 1; a non-empty list gets a new adapter, an empty one gets the empty tip.
			if (firstLoad || UserManager.getCurrentUser().getUserType() == 1) {
				items = (List<DynamicMessage>) msg.obj;
				if (items!= null && !items.isEmpty()) {
					listView.setVisibility(View.VISIBLE);
					adapter = new HotListAdapter(getActivity(), items);
					adapter.setClickListener(this);
					listView.setAdapter(adapter);
					updateLoadMoreState();
				}else {
					if (UserManager.getCurrentUser().getUserType() == 1) {
						showTip(R.string.no_dynamic, R.drawable.dynamic_empty);
					}else {
						showTip(R.string.no_dynamic_anchor, R.drawable.dynamic_empty);
					}
				}
			}
			
			break;

		// Same handling as case 2, but it also closes the pull-to-refresh indicator started by
		// onRefresh.
		case 5:
			refreshListener.onRefreshAttention();
			hideLoading();
			listView.onRefreshComplete();
			if (firstLoad || UserManager.getCurrentUser().getUserType() == 1) {
				items = (List<DynamicMessage>) msg.obj;
				if (items!= null && !items.isEmpty()) {
					listView.setVisibility(View.VISIBLE);
					adapter = new HotListAdapter(getActivity(), items);
					adapter.setClickListener(this);
					listView.setAdapter(adapter);
					updateLoadMoreState();
				}else {
					if (UserManager.getCurrentUser().getUserType() == 1) {
						showTip(R.string.no_dynamic, R.drawable.dynamic_empty);
					}else {
						showTip(R.string.no_dynamic_anchor, R.drawable.dynamic_empty);
					}
				}
			}
			break;

		case 6:
			listView.onLoadMoreComplete();
			List<DynamicMessage> moreDynamics = (List<DynamicMessage>) msg.obj;
			// A page shorter than 10 ends paging: appending 7 items disables load more, while a
			// full page of 10 leaves it on.
			if (moreDynamics == null || moreDynamics.size() < 10) {
				listView.setLoadMoreEnabled(false);
			}
			items.addAll(moreDynamics);
			adapter.notifyDataSetChanged();
			AnalyticsHelper.onEvent(getActivity(), "dynamic_load_more_count");
			break;
		// Network and server errors show a full-screen tip only when nothing is listed; with items
		// already shown, a toast keeps the list in view.
		case 7:
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_net_error, R.drawable.tips_layout_network_error_icon);
			}else {
				showToastResId(R.string.unite_net_error);
			}
			break;
		case 8:
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			}else {
				showToastResId(R.string.server_error);
			}
			break;
		// Also closes both list indicators so neither keeps spinning after the refused request.
		case 403://访问服务器被拒绝
			hideLoading();
			listView.onRefreshComplete();
			listView.onLoadMoreComplete();
			if (items == null || items.isEmpty()) {
				showTip(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			}
			UiUtil.showLoadingDialog(getActivity());
			break;
			
		}
		
	}
	
	
	/**
	 * Uses the same page size as case 6: 10 or more items enable load more, 9 disable it.
	 */
	private void updateLoadMoreState() {
		if (items!= null && !items.isEmpty() && items.size() >= 10) {
			listView.setLoadMoreEnabled(true);
		}else {
			listView.setLoadMoreEnabled(false);
		}
	}
	
	/**
	 * The tip replaces the list on screen; tapping it retries the load, as set up in setListeners.
	 */
	private void showTip(int textResId, int imageResId){
		if (tipTextView == null) {
			tipTextView = (TextView) tipLayout.findViewById(R.id.tip_textview);
		}
		if (tipImageView == null) {
			tipImageView = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
		}
		tipTextView.setText(textResId);
		tipImageView.setImageResource(imageResId);
		tipLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * Checking visibility first makes repeated calls no-ops, so the animation is stopped only on a
	 * real change of state.
	 */
	private void hideLoading(){
		if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
			loadingLayout.setVisibility(View.GONE);
			loadingAnimation.stop();
		}
	}
	
	/**
	 * Starts the animation only when the layout actually changes from gone to visible.
	 */
	private void showLoading(){
		if (loadingLayout != null && loadingLayout.getVisibility() == View.GONE) {
			loadingLayout.setVisibility(View.VISIBLE);
			loadingAnimation.start();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void setListeners(){
		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				 // Opens the detail for a result; onActivityResult handles what it sends back
				 // under code 10000.
				 Intent intent_chengzhang=new Intent(getActivity(), DynamicDetailActivity.class);
				 // List positions count the banner header, so the header count is subtracted to
				 // index items: with one header, list position 1 is items index 0. That same
				 // index goes out as "position" and is what onActivityResult removes under request
				 // code 10000.
				 DynamicMessage message = items.get(position - listView.getHeaderViewsCount());
				 intent_chengzhang.putExtra("anchorId", message.anchorId);
				 intent_chengzhang.putExtra("accountId", message.accountId);
				 intent_chengzhang.putExtra("messageId", message.messageId);
				 intent_chengzhang.putExtra("position", position - listView.getHeaderViewsCount());
				 intent_chengzhang.putExtra("nickName",message.nickName);
				 intent_chengzhang.putExtra("messageType", message.messageType);
				 hostActivity.startActivityForResult(intent_chengzhang, 10000);
				 AnalyticsHelper.onEvent(hostActivity, "dynamic_detail_open_count");
			}
		});
		//重新加载数据
		tipLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry hides the tip, shows loading and reloads banners, then worker code 3
				// replaces the whole list.
				tipLayout.setVisibility(View.GONE);
				showLoading();
				imageCycleView.reloadBanners();
				postEmptyToWorker(3);
			}
		});
		//下拉刷新会显示和隐藏
		listView.setOnSlideListener(new ZhibojieListView.ListSlideListener() {
			@Override
			public void onSlideUp() {
				// Forwards list slide gestures to the host activity.
				slideListener.onSlideUp();
			}
			
			@Override
			public void onSlideDown() {
				slideListener.onSlideDown();
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// the playing item scrolled out of sight
				if (playingMessage != null) {
					// Converts the playing item to its slot among visible rows: playingPosition 3
					// with one header and first visible position 2 gives slot 2, which is kept
					// while 5 rows are visible; first visible position 5 gives -1 and playback
					// stops.
					int index = playingPosition + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition();
					if (index < 0 || index >= visibleItemCount) {
						stopPlaybackInBackground();
					}
				}
			}
		});
	}
	
	
	public void showListView(){
		listView.setVisibility(View.VISIBLE);
		showLoading();
		postEmptyToWorker(1);
	}
	
	@Override
	public void onRefresh() {
		// Playback is stopped and its position cleared before reloading, so the scroll check
		// cannot match a stale index in the new list.
		MediaPlayerFacade.stop();
		playingPosition = -1;
		playingMessage = null;
		imageCycleView.reloadBanners();
		postEmptyToWorker(3);
		
	}
	@Override
	public void onLoadMore() {
		// The next page arrives as message 6 and is appended, not replacing the list.
		postEmptyToWorker(4);
	}
	
	/**
	 * Code 403 goes to the refused branch and any other code to the server-error branch; with an
	 * empty list, a message 8 is posted first.
	 */
	private void showErrorTip(int retCode){
		if (items == null || items.isEmpty()) {
			postEmptyMessage(8);
		}
		if (retCode == 403) {
			postEmptyMessage(403);//访问服务器被拒绝
		}else {
			postEmptyMessage(8);
		}
	}
	
	@Override
	protected void onWorkerMessage(Message msg) {
		// Worker codes: 1 is the first load (cache, then network), 3 a reload that replaces the
		// whole list, 4 the next page from nextPageUrl.
		switch (msg.what) {
		case 1:
		{
			// Reads the cached list first, so the screen can fill before the network call returns.
			loadCachedDynamics();//加载缓存数据
			try {
				// Requested with headers from buildHeaders(true, true); a 200 response is parsed
				// into a list for message 2.
				LookupEntry result = HttpHelper.get(ApiUrls.followMessage, HeaderUtil.buildHeaders(true, true));
				int code = result.getCode();
				switch (code) {
				case 200:
					List<DynamicMessage> list = null;
					String detailLabel = result.getLabel();
					list = parseDynamics(detailLabel);
					sendMessage(handler.obtainMessage(2, list));
					// The raw response is cached only after a 200 and a successful parse, so a
					// JSON failure leaves the old cache row untouched.
					saveDynamicsToCache(new JSONObject(detailLabel));
					break;

				default:
					// If the cache already filled the list, a failed request shows no error and
					// the cached items stay on screen.
					if (items == null || items.isEmpty()) {
						showErrorTip(code);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (items == null || items.isEmpty()) {
					postEmptyMessage(8);
				}
			} catch (ApiException e) {
				e.printStackTrace();
				if (items == null || items.isEmpty()) {//网络错误不显示错误布局
					postEmptyMessage(7);
				}
			}
		}
			
			break;

		case 3:
		{
			try {
				// Unlike code 1, a reload reports every failure; onMessage then picks a tip or a
				// toast depending on whether items are listed.
				LookupEntry result = HttpHelper.get(ApiUrls.followMessage, HeaderUtil.buildHeaders(true, true));
					if (result.getCode() == 200) {
						String detailLabel = result.getLabel();
						// The new list goes to message 5 in msg.obj, and case 5 replaces items
						// on the UI thread.
						List<DynamicMessage> reloaded = parseDynamics(detailLabel);
						// The cache always holds the latest first page, replaced on each
						// successful reload.
						saveDynamicsToCache(new JSONObject(detailLabel));
						sendMessage(handler.obtainMessage(5, reloaded));
					}else {
						showErrorTip(result.getCode());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					postEmptyMessage(8);
				} catch (ApiException e) {
					postEmptyMessage(7);
				} 
		}
			
			break;
			
		case 4://上拉加载更多
		{
			try {
					// Fetches nextPageUrl; these later pages are never written to the cache.
					LookupEntry result = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(true, true));
					if (result.getCode() == 200) {
						List<DynamicMessage> moreDynamics = parseDynamics(result.getLabel());
						sendMessage(handler.obtainMessage(6, moreDynamics));
					}else {
						showErrorTip(result.getCode());
					}
				} catch (JSONException e) {
					e.printStackTrace();
					postEmptyMessage(8);
				} catch (ApiException e) {
					e.printStackTrace();
					postEmptyMessage(7);
				}
		}
			
			break;

		default:
			break;
		}
	}
	
	
	public void loadCachedDynamics(){
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		// Each user has their own cached row, selected by userId and the type attention.
		Cursor cursor = hostActivity.getContentResolver().query(uri, null, "userId=? AND type=? ", new String[]{UserManager.getUserId()+"","attention"}, null);
		if (cursor != null) {
			// Recorded so saveDynamicsToCache knows whether a row already exists to update.
			recordCount = cursor.getCount();
			if (cursor.moveToFirst()) {
				String detailLabel = cursor.getString(cursor.getColumnIndex("dynamic_content"));
				// Content shorter than 2 characters is ignored. A parse failure keeps the current
				// items, and message 2 is sent only for a non-empty list.
				if (detailLabel != null && detailLabel.length() > 1) {
					try {
						List<DynamicMessage> dynamics2 = parseDynamics(detailLabel);
						items = dynamics2;
						if (items != null && !items.isEmpty()) {
							sendMessage(handler.obtainMessage(2, items));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			cursor.close();
		}
	}
	
	public void saveDynamicsToCache(JSONObject label) {
		Uri uri = Uri.parse(AnchorProvider.CONTENT_URI_PREFIX + "dynamic");
		ContentValues contentValues = new ContentValues();
		contentValues.put("dynamic_content", label.toString());
		contentValues.put("type", "attention");
		contentValues.put("userId", Integer.valueOf(UserManager.getUserId()));
		// A successful insert sets recordCount to 1, so later saves in this session update the
		// same row instead of inserting another.
		if (recordCount > 0) {
			hostActivity.getContentResolver().update(uri, contentValues, "userId=? AND type=? ", new String[]{UserManager.getUserId()+"","attention"});
		}else {
			Uri insertRs = hostActivity.getContentResolver().insert(uri, contentValues);
			if (insertRs != null) {
				recordCount = 1;
			}
		}
	}
	
	/**
	 * Implemented by the host activity; called from cases 2 and 5 of onMessage whenever a list
	 * arrives.
	 */
	public interface OnRefreshAttentionListener{
		void onRefreshAttention();
	}
	
}
