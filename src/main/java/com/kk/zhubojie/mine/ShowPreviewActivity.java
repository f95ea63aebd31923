/*
 * Shows a pull-to-refresh, paged list of live-show previews for followed anchors, where the user
 * can follow or unfollow an anchor, open an anchor's home page, or copy a preview's text and jump
 * to the anchor's app. Clicks and list callbacks post message codes to the worker handler.
 * onWorkerMessage calls NoticeApi or FollowApi, stores pageToken and hasMore, and sends the
 * results or error codes back to onMessage. onMessage then fills the adapter and switches among
 * the loading, list, empty and error views. A notice id in the launch extras marks one preview as
 * selected, and if the first refresh cannot select it, a dialog says the broadcast has ended.
 */
package com.kk.zhubojie.mine;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.model.NoticeListResult;
import com.kk.zhubojie.praise.FollowApi;
import com.kk.zhubojie.praise.NoticeApi;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.net.NetworkUtils;

import java.util.Date;
import java.util.List;

public class ShowPreviewActivity extends BaseUmengFragmentActivity implements View.OnClickListener,
	AdapterView.OnItemClickListener, ZhibojieListView.OnRefreshListener {

	/**
	 * Code 1 is used on both sides: the worker fetches the first page on it, and onMessage
	 * delivers that page on it.
	 */
	private final int msgLoadFirst = 1;

	/**
	 * Shares value 1 with msgLoadFirst, so both names select the same switch case.
	 */
	private final int msgRefresh = msgLoadFirst;

	/**
	 * msgLoadMore and msgLoadMoreResult are both 2, so only the receiving handler (worker or UI)
	 * decides whether a page is fetched or shown.
	 */
	private final int msgLoadMore = 2;

	private final int msgLoadMoreResult = 2;

	/**
	 * The two error codes replace the list with the full-screen tip layout, while the toast codes
	 * 6 and 7 keep the list and show a dialog.
	 */
	private final int msgNetworkError = 5;

	private final int msgServerError = 3;

	private final int msgNetworkToast = 6;

	private final int msgServerToast = 7;

	private final int msgFollow = 8;

	private final int msgFollowDone = 9;

	private final int msgCopyAnchor = 10;

	private ZhibojieListView listView;

	private LivePreviewAdapter adapter;

	private ActionDialog messageDialog;

	private LinearLayout loadingLayout;

	private TextView tipText;

	private ImageView tipImage;

	private LinearLayout tipLayout;

	private ImageView backButton;

	private TextView titleText;

	private AnimationDrawable loadingAnimation;

	/**
	 * Holds the cursor from the last response and is passed to the next load-more call. The first
	 * refresh requests with null.
	 */
	private String pageToken;

	private NoNetDialog errorDialog;

	/**
	 * Set in onDestroy so that onMessage drops results arriving after the activity is gone.
	 */
	private boolean isDestroyed = false;

	protected Date lastRefreshTime;

	/**
	 * Written on the worker side and read in onMessage to enable or disable pull-to-load.
	 */
	private boolean hasMore = true;
	
	/**
	 * A value of -1 means no notice. It is reset to -1 by showPlayEndedDialog, so the ended dialog
	 * appears at most once per notice.
	 */
	public int noticeId = -1;
	
	/**
	 * Together with accountId, it is only used by the ended dialog to open that anchor's home
	 * page.
	 */
	public int anchorId = -1;
	
	public int accountId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_preview);
		initViews();
		initData();
	}

	private void initViews() {
		listView = (ZhibojieListView) findViewById(R.id.attention_anchors_preview);

		loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);

		// The progress view's background is an AnimationDrawable, started in showLoading and
		// stopped by the other three view-state methods.
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar).getBackground();

		tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
		tipText = (TextView) findViewById(R.id.tip_textview);
		tipImage = (ImageView) findViewById(R.id.tip_imageview);
		tipLayout.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.client_layer_title_text);

		backButton = (ImageView) findViewById(R.id.client_layer_back_button);

		backButton.setOnClickListener(this);

		titleText.setText("节目预告");

		adapter = new LivePreviewAdapter(this);

		adapter.setClickListener(this);
		listView.setAdapter(adapter);
		listView.setPullLoadEnable(true);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);

		// Reads the time saved by the last successful refresh under getCacheKey() and shows it as
		// a relative date in the list header.
		lastRefreshTime = getLastRefreshTime();

		listView.setRefreshTime(String.format(getString(R.string.xxlistview_header_last_time),
			DateUtil.formatRelativeDate(this, lastRefreshTime, new Date())));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reruns initData, which reloads the list from the start and shows the loading view.
		initData();
	}

	private void initData() {
		Bundle data = getIntent().getExtras();
		// The notice fields are only overwritten when notice_id is present, so other launches keep
		// their previous values.
		if (data.containsKey("notice_id")) {
			AnalyticsHelper.onEvent(this, "pushmsg_notice_fans_tip_rcv_click");
			noticeId = data.getInt("notice_id");
			anchorId = data.getInt("anchor_id");
			accountId = data.getInt("account_id");
			adapter.setSelectedId(noticeId);
		}
		
		showLoading();
		// The first page is fetched with a null token.
		postEmptyToWorker(msgRefresh);

	}

	@Override
	protected void onWorkerMessage(Message msg) {
		NoticeListResult result = null;
		LookupEntry status = null;
		switch (msg.what) {
			case msgRefresh:
				result = NoticeApi.getFollowNotices(null);
				// With previews and a non-empty token there are more pages. With previews and an
				// empty token the list is complete. On failure (null previews) hasMore stays true
				// so the user can still pull to load.
				if (result.getPreviews() != null && !TextUtils.isEmpty(result.getPageToken())) {
					hasMore = true;
				} else if (result.getPreviews() != null && TextUtils.isEmpty(result.getPageToken())) {
					hasMore = false;
				} else {
					hasMore = true;
				}
				// On refresh the token is replaced whatever the outcome, while load more below
				// only replaces it on success, so a failed page is retried with the same token.
				pageToken = result.getPageToken();
				if (result.getPreviews() != null) {
					super.sendMessage(handler.obtainMessage(msgRefresh, result.getPreviews()));
				} else {
					// A 403 is posted under its own code, for example 500 goes to msgServerError
					// and 0 goes to msgNetworkError.
					int code = Integer.parseInt(result.getCode());
					if (code == 403) {
						postEmptyMessage(403);
					} else if (code > 403) {
						// 服务器端错误提示
						super.postEmptyMessage(msgServerError);
					} else {
						// 网络错误提示
						super.postEmptyMessage(msgNetworkError);
					}
				}
				break;
			case msgLoadMore:
				result = NoticeApi.getFollowNotices(pageToken);
				if (result.getPreviews() != null && !TextUtils.isEmpty(result.getPageToken())) {
					hasMore = true;
				} else if (result.getPreviews() != null && TextUtils.isEmpty(result.getPageToken())) {
					hasMore = false;
				} else {
					hasMore = true;
				}
				if (result.getPreviews() != null) {
					pageToken = result.getPageToken();
					super.sendMessage(handler.obtainMessage(msgLoadMoreResult, result.getPreviews()));
				} else {
					// Load-more failures use the toast codes, so pages already shown stay visible.
					int code = Integer.parseInt(result.getCode());
					if (code == 403) {
						postEmptyMessage(403);
					} else if (code > 403) {
						// 服务器端错误提示
						super.postEmptyMessage(msgServerToast);
					} else {
						// 网络错误提示
						super.postEmptyMessage(msgNetworkToast);
					}
				}
				break;
			case msgFollow:
				Anchor anchor = (Anchor) msg.obj;
				// Calls follow or unfollow depending on the current flag. The flag is only flipped
				// locally after the server answers 200 or 204.
				if (!anchor.isFollowed()) {
					status = FollowApi.follow(anchor.getAnchorId());
				} else {
					status = FollowApi.unfollow(anchor.getAnchorId());
				}
				// A null status falls through to the network-error toast.
				if (status != null && (status.getCode() == 200 || status.getCode() == 204)) {
					anchor.setFollowed(anchor.isFollowed() ? false : true);
					super.sendMessage(handler.obtainMessage(msgFollowDone, anchor));
				} else {
					if (status != null && status.getCode() == 403) {
						postEmptyMessage(403);
					} else if (status != null && status.getCode() > 403) {
						// 服务器端错误提示
						super.postEmptyMessage(msgServerToast);
					} else {
						// 网络错误提示
						super.postEmptyMessage(msgNetworkToast);
					}
				}
				break;
			case msgCopyAnchor:
				// The object is the preview id boxed as an Integer by the dialog's confirm
				// listener.
				NoticeApi.incrementReadCount((Integer) msg.obj);
				break;
			default:
				break;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onMessage(Message msg) {
		// Results that arrive after onDestroy would touch released views, so they are ignored.
		if (isDestroyed) {
			return;
		}
		switch (msg.what) {
			case msgRefresh:
				listView.setPullRefreshEnable(true);
				listView.stopRefresh();
				// Saves now as the last refresh time, which getLastRefreshTime reads the next time
				// the activity is created.
				SessionPrefs.getPreferences().setDateMillis(getCacheKey(), System.currentTimeMillis());
				if (hasMore) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
				List<LivePreview> previews = (List<LivePreview>) msg.obj;
				if (previews != null && previews.size() > 0) {
					// setPreviews replaces the list, while load more uses addPreviews to append.
					adapter.setPreviews(previews);
					showList();
				} else {
					// 显示空白提示
					showEmpty();
				}
				
				// A notice was requested but the adapter found no matching preview, so the show is
				// treated as ended.
				if (noticeId > 0 && !adapter.hasSelected()) {
					showPlayEndedDialog();
				}
				break;
			case msgLoadMoreResult:
				listView.stopLoadMore();
				listView.setPullRefreshEnable(true);
				if (hasMore) {
					listView.setPullLoadEnable(true);
				} else {
					listView.setPullLoadEnable(false);
				}
				previews = (List<LivePreview>) msg.obj;
				if (previews != null && previews.size() > 0) {
					// Appends the new page and redraws. An empty page only stops the footer.
					adapter.addPreviews(previews);
					adapter.notifyDataSetChanged();
				}
				AnalyticsHelper.onEvent(this, "mine_preview_load_more_times");
				break;
			case msgNetworkError:
				showError();
				tipImage.setImageResource(R.drawable.tips_layout_network_error_icon);
				tipText.setText(getResources().getString(R.string.tip_layout_net_error));
				break;
			case msgServerError:
				showError();
				tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
				tipText.setText(getResources().getString(R.string.tip_layout_server_error));
				break;
			case msgNetworkToast:
				listView.stopRefresh();
				listView.stopLoadMore();
				showErrorDialog(R.string.unite_net_error);
				break;
			case msgServerToast:
				listView.stopRefresh();
				listView.stopLoadMore();
				showErrorDialog(R.string.server_error);
				break;
			// Shows the server-error tip layout and also opens the loading dialog from UiUtil.
			case 403:
				listView.stopRefresh();
				listView.stopLoadMore();
				showError();
				tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
				tipText.setText(getResources().getString(R.string.tip_layout_server_error));
				UiUtil.showLoadingDialog(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Reuses a single NoNetDialog. If it is already showing, it is dismissed first so it can
	 * reappear with the new text.
	 */
	private void showErrorDialog(int text) {
		if (errorDialog == null) {
			errorDialog = new NoNetDialog(this);
		} else if (errorDialog.isShowing()) {
			errorDialog.dismiss();
		}
		errorDialog.showFace();
		errorDialog.setNoNetTextRes(text);
		errorDialog.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroyed = true;
	}

	@Override
	public void onRefresh() {
		// Without a network connection the worker is not called, and only the toast dialog stops
		// the header.
		if (NetworkUtils.isNetworkAvailable(this)) {
			Logger.log("info", "下拉刷新");
			postEmptyToWorker(msgRefresh);
		} else {
			postEmptyMessage(msgNetworkToast);
		}
	}

	@Override
	public void onLoadMore() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			postEmptyToWorker(msgLoadMore);
		} else {
			postEmptyMessage(msgNetworkToast);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.client_layer_back_button:
				// Both branches finish. When MainActivity is not running, it is started so the
				// user does not leave the app.
				if (ZhuBoJiePrefs.isMainActivityRunning()) {
					finish();
				} else {
					finish();
					startActivity(new Intent(this, MainActivity.class));
				}
				break;
			case R.id.item_rl:
				Anchor tempAnchor = (Anchor) v.getTag();
				Intent intent1 = new Intent(this, UserHomePage.class);
				intent1.putExtra("anchorId", tempAnchor.getAnchorId());
				intent1.putExtra("accountId", tempAnchor.getAccountId());
				startActivity(intent1);
				break;
			case R.id.tip_layout:
				showLoading();
				// Drops any pending refresh first, so repeated taps on the tip layout queue only
				// one fetch.
				workerHandler.removeMessages(msgRefresh);
				postEmptyToWorker(msgRefresh);
				break;
			case R.id.dingyuetuisong:
				toggleFollow((Anchor) v.getTag());
				break;
			case R.id.livingLinear:
				final LivePreview livePreview = (LivePreview) v.getTag();
				// The preview's platform string is used as the package name for the install check,
				// the launch and the download URL.
				final String PackageName = livePreview.getPlatform();
				livePreview.getCopyText();

				// When the package is installed, the confirm button launches the app. Otherwise it
				// opens the download URL.
				boolean isShowDialog = ToolUtils.isAppInstalled(this, PackageName);
				String dialogTitle = getResources().getString(R.string.click_broad_tip);
				showOpenAnchorDialog(dialogTitle, PackageName, livePreview, isShowDialog);
				break;
		}
	}

	/**
	 * Hands the anchor to the worker's msgFollow case, which performs the network call and flips
	 * the flag.
	 */
	public void toggleFollow(Anchor anchor) {
		Message msg = workerHandler.obtainMessage(msgFollow, anchor);
		super.postToWorker(msg);
	}

	public void showOpenAnchorDialog(String tipMsg, final String PackageName, final LivePreview livePreview,
		final boolean isShowDialog) {

		// Created once and reused. The listeners are replaced on every call so they capture the
		// current preview.
		if (messageDialog == null) {
			messageDialog = new ActionDialog(this);
		}

		messageDialog.setContentText(tipMsg);
		messageDialog.setSureText("马上跳转");

		messageDialog.setSureListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
				ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// The copy text is put on the clipboard before the app is launched or the download
				// page is opened.
				cmb.setText(livePreview.getCopyText());
				int previewId = livePreview.getId();
				// 这里埋下载点击埋点
				Message msg = handler.obtainMessage(msgCopyAnchor, previewId);
				postToWorker(msg);
				if (isShowDialog) {
					// 打开app点击
					AnalyticsHelper.onEvent(ShowPreviewActivity.this, "mine_preview_open_anchor_app_click");
					ToolUtils.launchApp(ShowPreviewActivity.this, PackageName);
				} else {
					// 安装的时候 安装主播APP , 去应用市场下载APP点击
					AnalyticsHelper.onEvent(ShowPreviewActivity.this, "mine_preview_install_anchor_app_click");
					android.content.Intent intent = new android.content.Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					intent.setData(android.net.Uri.parse(ToolUtils.getChannelDownloadUrl(PackageName)));
					startActivity(intent);
				}
			}
		});

		messageDialog.setCancelListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				messageDialog.dismiss();
			}
		});

		messageDialog.show();
	}

	/**
	 * Updates the same Date instance in place after the first call, so the field and the returned
	 * value stay one object.
	 */
	protected Date getLastRefreshTime() {
		final SessionPrefs preferences = SessionPrefs.getPreferences();
		long lastRefreshTimeMillis = preferences.getDateMillis(getCacheKey());
		if (lastRefreshTime == null) {
			lastRefreshTime = new Date(lastRefreshTimeMillis);
		} else {
			lastRefreshTime.setTime(lastRefreshTimeMillis);
		}
		return lastRefreshTime;
	}

	protected String getCacheKey() {
		// Keyed by runtime class name, so a subclass would keep its own refresh time.
		return ShowPreviewActivity.this.getClass().getName();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions run one ahead of adapter indexes: position 1 maps to adapter item 0.
		final LivePreview livePreview = (LivePreview) adapter.getItem(position - 1);
		int anchorId = livePreview.getAnchorId();
		int accountId = livePreview.getAccountId();
		Intent intent = new Intent(this, UserHomePage.class);
		intent.putExtra("anchorId", anchorId);
		intent.putExtra("accountId", accountId);
		startActivity(intent);
	}

	/**
	 * Each view-state method sets the visibility of all three areas and starts or stops the
	 * animation to match.
	 */
	private void showLoading() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.start();
	}

	private void showError() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		loadingAnimation.stop();
	}

	private void showList() {
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	/**
	 * Reuses the tip layout with the empty icon, so tapping it reloads through the tip_layout
	 * click.
	 */
	private void showEmpty() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		tipImage.setImageResource(R.drawable.show_preview_empty_icon);
		tipText.setText(R.string.tip_layout_no_program_parade);
		loadingAnimation.stop();
	}

	@Override
	public void onBackPressed() {
		// Matches the back button, finishing and starting MainActivity if it is not running.
		if (ZhuBoJiePrefs.isMainActivityRunning()) {
			finish();
		} else {
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	private void showPlayEndedDialog() {
		final ActionDialog dialog = new ActionDialog(this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentText("该次播放已经结束，期待主播下一次开播吧");
		// Cleared before the dialog shows, so later refreshes do not show it again.
		noticeId = -1;
		dialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setSureListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Opens the anchor and account taken from the launch extras, not from any list
				// item.
				Intent intent = new Intent(ShowPreviewActivity.this, UserHomePage.class);
				intent.putExtra("anchorId", anchorId);
				intent.putExtra("accountId", accountId);
				startActivity(intent);
			}
		});
		dialog.show();
	}
}
