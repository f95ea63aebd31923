/*
 * Shows the push-notification settings screen: a header with a master push switch plus comment and
 * broadcast switches, above a paged list of followed anchors whose push can be toggled one by one.
 * Clicks and list gestures post integer request codes to the worker. There onWorkerMessage calls
 * XGPushUtil and FollowApi, saves preference changes and posts a result code back. onMessage then
 * updates the toggles, dim overlays, adapter and the loading, tip or empty views. The worker side
 * and onMessage share hasMore, lastCursor and the static push flags, and the destroyed flag keeps
 * results from touching views after onDestroy.
 */
package com.kk.zhubojie.mine;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.model.ApiResult;
import com.kk.zhubojie.praise.FollowApi;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.DialogUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.log.Logger;

import java.util.Date;
import java.util.List;

/**
 * 推送消息设置页面
 */
public class PushMsgSettingActivity extends BaseUmengFragmentActivity implements OnClickListener,ZhibojieListView.OnRefreshListener{
	/**
	 * These are static, so the values outlive this instance. pushEnabled is recomputed from the
	 * device token on each refresh, and all three are copied into the header toggles when a
	 * refresh result reaches onMessage.
	 */
	public static boolean pushEnabled = false;
	public static boolean commentPushEnabled = false;
	public static boolean broadcastPushEnabled = false;
	
	private NoNetDialog noNetDialog;
	/**
	 * Paging cursor from the last list call that returned data. A refresh resets it and each
	 * load-more advances it, and a call with no data leaves it unchanged.
	 */
	private String lastCursor;
	protected Date lastRefreshTime;
	
	private ZhibojieListView listView;
	private RelativeLayout headerView;
	private LinearLayout loadingLayout;
	private AnimationDrawable loadingAnimation;
	private TextView titleText;
	private LinearLayout tipLayout;
	private View emptyView;
	private TextView tipText;
	private ImageView tipImage;
	private ImageView backButton;
	
	private PushMsgSettingAdapter adapter;
	private ToggleButton pushToggle;
	private ToggleButton commentToggle;
	private ToggleButton broadcastToggle;
	private View broadcastDust;
	private View commentDust;
	private View pushSettingView;
	private RelativeLayout commentPushLayout;
	private RelativeLayout broadcastPushLayout;
	
	/**
	 * Request codes double as result codes. REQ_REFRESH and REQ_INITIAL share 1, and REQ_LOAD_MORE
	 * and REQ_RETRY share 2, so one case handles each pair in both onWorkerMessage and onMessage.
	 */
	private final int REQ_REFRESH = 1;
	private final int REQ_INITIAL = 1;
	private final int REQ_LOAD_MORE = 2;
	private final int REQ_RETRY = 2;
	
	/**
	 * Result codes sent to onMessage. The 403 and 101 to 117 switch codes are written as literals
	 * instead.
	 */
	private final int RESULT_NET_ERROR = 5;
	private final int RESULT_SERVER_ERROR = 3;
	private final int RESULT_LIST_ERROR = 6;
	private final int RESULT_LIST_FAIL = 7;
	private final int RESULT_ITEM_OK = 8;
	private final int RESULT_ITEM_FAIL = 9;
	
	/**
	 * Set in onDestroy so that onMessage ignores results that arrive after the screen is gone.
	 */
	private boolean destroyed = false;
	/**
	 * Read from the launching intent. Bundle.getInt yields 0 when the key is absent.
	 */
	private int accountId = -1;
	/**
	 * Starts true, so load-more stays allowed until a response with data and an empty cursor turns
	 * it off.
	 */
	private boolean hasMore = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_msg_setting_activity);
		initViews();
		showLoading();
		// The loading view stays up until this first refresh result reaches onMessage. REQ_INITIAL
		// has the same value as REQ_REFRESH.
		postEmptyToWorker(REQ_INITIAL);
	}
	
	private void initViews(){
		// The launching intent must carry extras, because a null getExtras() would throw a
		// NullPointerException here.
		accountId = getIntent().getExtras().getInt("accountId");
		
		listView = (ZhibojieListView) findViewById(R.id.push_setting_listview);
		// Inflated without a parent and added as a list header, so the switch rows and the empty
		// view scroll with the anchors.
		headerView = (RelativeLayout) getLayoutInflater().inflate(R.layout.push_msg_setting_header, null);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar).getBackground();
		
		tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
		tipLayout.setOnClickListener(this);
		tipText = (TextView) findViewById(R.id.tip_textview);
		tipImage = (ImageView) findViewById(R.id.tip_imageview);
		
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);
		backButton.setOnClickListener(this);
		titleText.setText("推送设置");
		
		adapter = new PushMsgSettingAdapter(this);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setOnRefreshListener(this);
		listView.addHeaderView(headerView);
		// Shown in the pull header as a relative time. The stored value is written each time a
		// refresh result is handled.
		lastRefreshTime = readLastRefreshTime();
		listView.setRefreshTime(String.format(getString(R.string.xxlistview_header_last_time),
				DateUtil.formatRelativeDate(this,lastRefreshTime, new Date())));
		
		pushToggle = (ToggleButton) headerView.findViewById(R.id.btn_push_setting);
		commentToggle = (ToggleButton) headerView.findViewById(R.id.comment_btn_push_setting);
		broadcastToggle = (ToggleButton) headerView.findViewById(R.id.broad_btn_push_setting);
		pushSettingView = headerView.findViewById(R.id.push_setting);
		pushSettingView.setOnClickListener(pushSwitchListener);
		commentDust = headerView.findViewById(R.id.comment_push_dust);
		broadcastDust = headerView.findViewById(R.id.broad_push_dust);
		
		commentPushLayout = (RelativeLayout) headerView.findViewById(R.id.comment_push);
		commentPushLayout.setOnClickListener(commentSwitchListener);
		broadcastPushLayout = (RelativeLayout) headerView.findViewById(R.id.broad_push);
		broadcastPushLayout.setOnClickListener(broadcastSwitchListener);
		emptyView = headerView.findViewById(R.id.push_msg_setting_header_empty_view);
		emptyView.setOnClickListener(this);
		
		
		// Initial toggle states come from saved preferences. With push off, the adapter is put
		// into edit mode, the same rule the refresh handler applies.
		if(ZhuBoJiePrefs.isPushOn()){
			pushToggle.setChecked(true);
			adapter.setEditMode(false);
		}else{
			pushToggle.setChecked(false);
			adapter.setEditMode(true);
		}
		
		if(ZhuBoJiePrefs.isBroadPushOn()){
			broadcastToggle.setChecked(true);
		}else{
			broadcastToggle.setChecked(false);
		}
		
		if(ZhuBoJiePrefs.isCommentPushOn()){
			commentToggle.setChecked(true);
		}else{
			commentToggle.setChecked(false);
		}
	}
	
	@Override
	protected void onMessage(Message m){
		// Results posted before destruction can still arrive, and they must not touch views once
		// the screen is destroyed.
		if(destroyed) return;
		
		switch (m.what) {
		case REQ_REFRESH:
			pushToggle.setChecked(pushEnabled);
			commentToggle.setChecked(commentPushEnabled);
			broadcastToggle.setChecked(broadcastPushEnabled);
			// The dust overlays dim the comment and broadcast rows whenever master push is off.
			if(!pushEnabled){
				commentDust.setVisibility(View.VISIBLE);
				broadcastDust.setVisibility(View.VISIBLE);
			}else{
				commentDust.setVisibility(View.GONE);
				broadcastDust.setVisibility(View.GONE);
			}
			
			listView.setPullRefreshEnable(true);
			listView.stopRefresh();
			// Stamps the refresh time under getPageKey, so readLastRefreshTime shows it on the
			// next visit.
			SessionPrefs.getPreferences().setDateMillis(getPageKey(), System.currentTimeMillis());
			if(hasMore){
				listView.setPullLoadEnable(true);
			}else{
				listView.setPullLoadEnable(false);
			}
			
			@SuppressWarnings("unchecked")
			List<Anchor> initialData= (List<Anchor>) m.obj;
			// Edit mode is off only when master and broadcast push are both on. For example, push
			// on with broadcast off gives edit mode true. A null or empty list shows the empty
			// view instead.
			if(initialData != null && initialData.size() > 0){
				if(pushEnabled){
					adapter.setEditMode(broadcastPushEnabled ? false : true);
				}else{
					adapter.setEditMode(true);
				}
				
				adapter.replaceAnchors(pushEnabled,initialData);
				showListView();
			}else{
				showEmptyView();
			}
			break;
			
		// Appends rather than replaces. hasMore was set on the worker just before this message was
		// sent.
		case REQ_LOAD_MORE:
			listView.stopLoadMore();
			listView.setPullRefreshEnable(true);
			
			if(hasMore){
				listView.setPullLoadEnable(true);
			}else{
				listView.setPullLoadEnable(false);
			}
			
			List<Anchor> moreData = (List<Anchor>) m.obj;
			if(moreData != null && moreData.size() > 0){
				adapter.addAnchors(moreData);
				adapter.notifyDataSetChanged();
			}
			break;
			
		// Carries the anchor whose push state the worker has just flipped after a 2xx reply, and
		// the adapter row is replaced with it.
		case RESULT_ITEM_FAIL:
			Anchor anchor = (Anchor) m.obj;
			if(anchor !=null){
				adapter.updateAnchor(anchor);
				adapter.notifyDataSetChanged();
			}
			break;
		
		case RESULT_NET_ERROR:
			showTip(getResources().getString(R.string.tip_layout_net_error));
			tipImage.setImageResource(R.drawable.tips_layout_network_error_icon);
			break;
		case RESULT_SERVER_ERROR:
			showTip(getResources().getString(R.string.tip_layout_server_error));
			tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
			break;
		// A 403 from any request shows the server-error tip and also the loading dialog.
		case 403:
			showTip(getResources().getString(R.string.tip_layout_server_error));
			tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
			UiUtil.showLoadingDialog(this);
			break;
			
		// List errors leave the current rows visible. They only stop the pull indicators and open
		// a dialog.
		case RESULT_LIST_ERROR:
			listView.stopRefresh();
			listView.stopLoadMore();
			//此处需要弹出一提示框
			showProgressDialog(R.string.unite_net_error);
			break;
		case RESULT_LIST_FAIL:
			listView.stopRefresh();
			listView.stopLoadMore();
			showProgressDialog(R.string.server_error);
			break;
			
		// 102 means the device token was registered. It unlocks and undims the sub-switch rows,
		// and leaves edit mode only if broadcast push is already on.
		case 102:
			DialogUtil.showLoadingMessage(this, "已经开启推送功能");
			pushToggle.setChecked(true);
			commentPushLayout.setClickable(true);
			broadcastPushLayout.setClickable(true);
			commentDust.setVisibility(View.GONE);
			broadcastDust.setVisibility(View.GONE);
			if(broadcastToggle.isChecked() && adapter != null){
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
			}
			break;

		// 104 means the token was unregistered. The sub-rows are dimmed and made unclickable, so
		// comment and broadcast cannot change until push is on again.
		case 104:
			pushToggle.setChecked(false);
			commentDust.setVisibility(View.VISIBLE);
			broadcastDust.setVisibility(View.VISIBLE);
			commentPushLayout.setClickable(false);
			broadcastPushLayout.setClickable(false);
			if(adapter != null){
				adapter.setEditMode(true);
				adapter.notifyDataSetChanged();
			}
			break;
			
		// The unregister failed, so the master toggle is set back to on.
		case 105:
			DialogUtil.showLoadingMessage(this, "取消绑定失败");
			pushToggle.setChecked(true);
			break;
			
		// Codes 107 to 117 are the results of switch requests 106, 108, 110 and 112. Only the
		// broadcast results also change the adapter's edit mode.
		case 107:
			DialogUtil.showLoadingMessage(this, "已经开启开播推送功能");
			broadcastToggle.setChecked(true);
			if(adapter != null){
				adapter.setEditMode(false);
				adapter.notifyDataSetChanged();
			}
			AnalyticsHelper.onEvent(this, "pushmsg_broad_on");
			break;
		case 109:
			DialogUtil.showLoadingMessage(this, "已经开启评论推送功能");
			commentToggle.setChecked(true);
			AnalyticsHelper.onEvent(this, "pushmsg_comment_on");
			break;
		case 111:
			DialogUtil.showLoadingMessage(this, "取消开播推送功能");
			broadcastToggle.setChecked(false);
			if(adapter != null){
				adapter.setEditMode(true);
				adapter.notifyDataSetChanged();
			}
			AnalyticsHelper.onEvent(this, "pushmsg_broad_off");
			break;
		case 113:
			DialogUtil.showLoadingMessage(this, "取消评论推送功能");
			commentToggle.setChecked(false);
			AnalyticsHelper.onEvent(this, "pushmsg_comment_off");
			break;
		case 114:
			DialogUtil.showLoadingMessage(this, "开启评论推送失败");
			break;
			
		case 115:
			DialogUtil.showLoadingMessage(this, "取消评论推送功能失败");
			break;
			
		case 116:
			DialogUtil.showLoadingMessage(this, "开启开播推送失败");
			break;
			
		case 117:
			DialogUtil.showLoadingMessage(this, "取消开播推送功能失败");
			break;
		}
	}
	
	/**
	 * Reuses one NoNetDialog. If it is already showing, it is dismissed first so the new text
	 * appears in a fresh show().
	 */
	private void showProgressDialog(int reason) {
		if(noNetDialog == null){
    		noNetDialog = new NoNetDialog(this);
    	}else if(noNetDialog.isShowing()){
    		noNetDialog.dismiss();
    	}
		noNetDialog.hideFace();
		noNetDialog.setNoNetTextRes(reason);
		noNetDialog.show();
	}
	
	/**
	 * Each of the four show methods sets the list, loading, empty and tip views together. The
	 * loading animation runs only while showLoading is in effect.
	 */
	private void showTip(String text){
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		tipText.setText(text);
		loadingAnimation.stop();
	}
	
	private void showListView(){
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}
	
	private void showLoading(){
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.start();
	}
	
	/**
	 * The empty view lives in the list header, so the list stays visible. Its height fills the
	 * screen below the status bar and a 147dp reserve: a 1920px screen, 75px status bar and 441px
	 * for 147dp give 1404px.
	 */
	private void showEmptyView(){
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emptyView.getLayoutParams();
		params.height = ToolUtils.getScreenHeight(this) - ToolUtils.getStatusBarHeight(this)
				- ToolUtils.dpToPx(this, 147.0F);
		emptyView.setLayoutParams(params);
		emptyView.setVisibility(View.VISIBLE);
		loadingAnimation.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	@Override
	public void onRefresh() {
		// Without a network connection no request is made, and RESULT_LIST_ERROR is posted
		// directly so the pull indicator stops.
		if(NetworkUtils.isNetworkAvailable(this)){
			Logger.d("info", "下拉刷新");
			postEmptyToWorker(REQ_REFRESH);
		}else{
			postEmptyMessage(RESULT_LIST_ERROR);
		}
	}
	
	@Override
	public void onLoadMore() {
		if(NetworkUtils.isNetworkAvailable(this)){
			postEmptyToWorker(REQ_LOAD_MORE);
		}else{
			postEmptyMessage(RESULT_LIST_ERROR);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.client_layer_back_button:
			this.finish();
			break;
		case R.id.tip_layout:
		case R.id.push_msg_setting_header_empty_view:
			showLoading();
			// Drops any queued refresh first, so repeated taps on the tip or empty view run only
			// one refresh.
			workerHandler.removeMessages(REQ_REFRESH);
			postEmptyToWorker(REQ_REFRESH);
			break;
		// Row clicks arrive here with the Anchor stored as the view tag. The head image opens that
		// anchor's home page, and the row toggles its push.
		case R.id.item_anchro_head_img:
			Anchor anchor = (Anchor) v.getTag();
			Intent intent = new Intent(this, UserHomePage.class);
			intent.putExtra("anchorId", anchor.getAnchorId());
			intent.putExtra("accountId", anchor.getAccountId());
			this.startActivity(intent);
			break;
		case R.id.item_rl:
			this.requestItemDetail((Anchor) v.getTag());
			break;
		}
	}
	
	public void requestItemDetail(Anchor anchor){
		// Uses RESULT_ITEM_OK as the worker request code for the per-anchor push toggle.
		super.postToWorker(workerHandler.obtainMessage(RESULT_ITEM_OK, anchor));
	}
	
	/**
	 * Updates lastRefreshTime in place when it already exists, so any holder of that Date sees the
	 * new time.
	 */
	protected Date readLastRefreshTime() {
		long preferencesTime = SessionPrefs.getPreferences().getDateMillis(getPageKey());
		if (lastRefreshTime == null) {
			lastRefreshTime = new Date(preferencesTime);
		} else {
			lastRefreshTime.setTime(preferencesTime);
		}
		return lastRefreshTime;
	}
	
	protected String getPageKey() {
		// Keyed by the runtime class name, so a subclass stores its own refresh time.
		return getClass().getName();
	}
	
	@Override
	protected void onWorkerMessage(Message m) {
		LookupEntry entry = null;
		switch (m.what) {
		case REQ_REFRESH:
			// Master push counts as on when XGPushUtil finds the stored device token.
			pushEnabled = XGPushUtil.checkTokenExists(ZhuBoJiePrefs.getDeviceToken());
			XGPushUtil.loadPushSettings();
			ApiResult r= FollowApi.getFollowingList(accountId, null);
			// Decides hasMore. Data with a cursor gives true, data with an empty cursor gives
			// false, and no data gives true, so a failed call does not disable load-more.
			if(r.getData() != null && !TextUtils.isEmpty(r.getNextCursor())){
				hasMore = true;
			}else if(r.getData() != null && TextUtils.isEmpty(r.getNextCursor())){
				hasMore = false;
			}else{
				hasMore = true;
			}
			if(r.getData() != null){
				lastCursor = r.getNextCursor();//重要
				super.sendMessage(handler.obtainMessage(REQ_REFRESH, r.getData()));
			}else{
				// Routes failures by code: exactly 403 goes to 403, above 403 (for example 500) to
				// the server-error tip, and below it (for example 0) to the network-error tip.
				// parseInt throws NumberFormatException if the code is null or not numeric.
				int code = Integer.parseInt(r.getCode());
				if(code == 403){
					this.postEmptyMessage(403);
				}else if(code > 403){
					super.postEmptyMessage(RESULT_SERVER_ERROR);
				}else{
					super.postEmptyMessage(RESULT_NET_ERROR);
				}
			}
			break;
		case REQ_LOAD_MORE:
			// Passes -1 as the account id and the stored cursor, instead of accountId.
			ApiResult r1 = FollowApi.getFollowingList(-1, lastCursor);
			if(r1.getData() != null && !TextUtils.isEmpty(r1.getNextCursor())){
				hasMore = true;
			}else if(r1.getData() != null && TextUtils.isEmpty(r1.getNextCursor())){
				hasMore = false;
			}else{
				hasMore = true;
			}
			if(r1.getData() != null){
				lastCursor = r1.getNextCursor();//重要
			}
			
			// Load-more failures go to the list dialogs rather than the full-screen tip, so the
			// rows already loaded stay on screen.
			if(r1.getData() != null){
				super.sendMessage(handler.obtainMessage(REQ_LOAD_MORE, r1.getData()));
			}else{
				int code = Integer.parseInt(r1.getCode());
				if(code == 403){
					this.postEmptyMessage(403);
				}else if(code > 403){
					super.postEmptyMessage(RESULT_LIST_FAIL);
				}else{
					super.postEmptyMessage(RESULT_LIST_ERROR);
				}
			}
			break;
		case RESULT_ITEM_OK:
			Anchor anchor = (Anchor) m.obj;
			// A push state of 0 means this anchor's pushes are off, so they are accepted now. Any
			// other state cancels them.
			if(anchor.getPushState() == 0){
				entry = XGPushUtil.acceptPush(anchor.getAnchorId());
			}else{
				entry = XGPushUtil.cancelPush(anchor.getAnchorId());
			}
			// Any code from 200 to 209 counts as success. For example, 200 flips state 0 to 1 and
			// sends the updated anchor to onMessage, while a null entry falls through to the
			// network-error dialog.
			if(entry != null && entry.getCode() > 199 && entry.getCode() < 210){
				anchor.setPushState(anchor.getPushState() == 0 ? 1 : 0);
				super.sendMessage(handler.obtainMessage(RESULT_ITEM_FAIL, anchor));
			}else if(entry != null && entry.getCode() == 403){
				this.postEmptyMessage(403);
			}else if(entry != null && entry.getCode() > 403){
				super.postEmptyMessage(RESULT_LIST_FAIL);
			}else{
				super.postEmptyMessage(RESULT_LIST_ERROR);
			}
			break;
			
		case 101:
			// Preferences change only after the server accepts the token, and only then does 102
			// update the UI.
			String token = ZhuBoJiePrefs.getDeviceToken();
			if(XGPushUtil.registerDeviceToken(token)){
				ZhuBoJiePrefs.setDeviceToken(token);
				ZhuBoJiePrefs.enablePush();
				this.postEmptyMessage(102);
			}else{
				this.postEmptyMessage(RESULT_NET_ERROR);
			}	
			break;
			
		case 103:
			// On failure the preference stays enabled, and 105 restores the master toggle.
			if(XGPushUtil.unregisterDeviceToken(ZhuBoJiePrefs.getDeviceToken())){
				ZhuBoJiePrefs.disablePush();
				this.postEmptyMessage(104);
			}else{
				this.postEmptyMessage(105);
			}
			break;
			
		case 106:
			//开启开播推送
			if(XGPushUtil.updatePushSetting("is_accept_notice", 1) != null){
				ZhuBoJiePrefs.enableBroadPush();
				this.postEmptyMessage(107);
			}else{
				this.postEmptyMessage(116);
			}
			break;
		case 108:
			//开启评论推送
			if(XGPushUtil.updatePushSetting("is_accept_comment", 1) != null){
				ZhuBoJiePrefs.enableCommentPush();
				this.postEmptyMessage(109);
			}else{
				this.postEmptyMessage(114);
			}
			break;
		case 110:
			//取消开播推送
			if(XGPushUtil.updatePushSetting("is_accept_notice", 0) != null){
				ZhuBoJiePrefs.disableBroadPush();
				this.postEmptyMessage(111);
			}else{
				this.postEmptyMessage(117);
			}
			break;
		case 112:
			//取消评论推送
			boolean flag = XGPushUtil.updatePushSetting("is_accept_comment", 0) != null;
			if(flag){
				ZhuBoJiePrefs.disableCommentPush();
				this.postEmptyMessage(113);
			}else{
				this.postEmptyMessage(115);
			}
			break;
		}
	}
	
	/**
	 * The click lands on the row, and the toggle is not flipped here. Its checked state is the
	 * current setting: unchecked turns push on at once, while checked asks for confirmation before
	 * turning it off, and the toggle changes only when the worker's result arrives.
	 */
	OnClickListener pushSwitchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!pushToggle.isChecked()){
				postEmptyToWorker(101);
			}else{
				final ActionDialog dialog=new ActionDialog(PushMsgSettingActivity.this);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentText("关闭后将不再收到任何推送");
				dialog.setCancelListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setSureListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						postEmptyToWorker(103);
					}
				});
				dialog.show();
			}
		}
	};
	
	/**
	 * Same pattern as the master switch, using request 108 to turn comment push on and 112 to turn
	 * it off.
	 */
	OnClickListener commentSwitchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!commentToggle.isChecked()){
				postEmptyToWorker(108);
			}else{
				final ActionDialog dialog=new ActionDialog(PushMsgSettingActivity.this);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentText("关闭后将不再收到任何评论推送");
				dialog.setCancelListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setSureListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						postEmptyToWorker(112);
					}
				});
				dialog.show();
			}
		}
	};
	
	/**
	 * Same pattern for broadcast push, using requests 106 and 110, whose results also set the
	 * adapter's edit mode.
	 */
	OnClickListener broadcastSwitchListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!broadcastToggle.isChecked()){
				postEmptyToWorker(106);
			}
			else{
				final ActionDialog dialog=new ActionDialog(PushMsgSettingActivity.this);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setContentText("关闭后将不再收到任何开播推送");
				dialog.setCancelListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setSureListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						postEmptyToWorker(110);
					}
				});
				dialog.show();
			}
		}
	};
	
}
