/*
 * Shows an anchor's follower list, switching between loading, error-tip, empty and list layers,
 * with pull-to-refresh, paging and removal of a follower. The UI thread posts numbered requests to
 * a worker (1 first page, 5 next page, 7 remove). The worker makes the HTTP call and sends results
 * or error codes back to onMessage (2 first page, 6 more, 8 removed, 3 server error, 4 network
 * error, 403). parseFans sets nextPageUrl on the worker thread, and the UI thread reads it to
 * decide whether load-more stays on. fans backs the adapter, so a row's index in fans is its list
 * position minus the header views.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.model.Fan;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 粉丝列表页面.
 * 
 */
public class FansListActivity extends BaseUmengFragmentActivity implements View.OnClickListener, ZhibojieListView.OnRefreshListener {

	/**
	 * 粉丝列表ListView.
	 */
	private ZhibojieListView listView;

	/**
	 * loading状态图层.
	 */
	private View loadingLayout;
	/**
	 * 无网络/服务器出错图层.
	 */
	private View tipLayout;
	/**
	 * 无粉丝提示图层.
	 */
	private View emptyLayout;

	/**
	 * tipLayout中的提示文字.
	 */
	private TextView tipText;
	/**
	 * tipLayout中的提示图片.
	 */
	private ImageView tipImage;

	/**
	 * 粉丝列表适配器.
	 */
	private FansAdapter adapter;

	/**
	 * 标题栏返回按钮.
	 */
	private ImageView backButton;

	/**
	 * 标题栏文字.
	 */
	private TextView titleText;

	/**
	 * loading状态动画.
	 */
	private AnimationDrawable loadingAnimation;

	/**
	 * 主播id.
	 */
	private int anchorId;

	/**
	 * Backing list of the adapter; replaced on each first-page load and appended to on each later
	 * page.
	 */
	private List<Fan> fans;

	/**
	 * Taken from the last parsed response; an empty value means there are no further pages.
	 */
	private String nextPageUrl;

	/**
	 * Passed to the adapter on each first-page load.
	 */
	private boolean isMyself;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fans_list_layout);
		readIntent();
		bindViews();
		setupListeners();

		showLoading();
		// Same start sequence as onNewIntent and a tap on the tip or empty layer: show the loading
		// layer, then request page one.
		postEmptyToWorker(1);
	}

	private void readIntent() {
		Intent it = getIntent();
		// When the extra is absent, -1 goes straight into the request URL.
		anchorId = it.getIntExtra("anchorId", -1);
		isMyself = it.getBooleanExtra("isMyself", false);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-reads the anchor from the new intent and reloads page one for it.
		readIntent();
		showLoading();
		postEmptyToWorker(1);
	}

	/**
	 * 绑定views.
	 */
	private void bindViews() {
		listView = (ZhibojieListView) findViewById(R.id.fans_listview);
		loadingLayout = findViewById(R.id.fans_loading_layout);
		tipLayout = findViewById(R.id.fans_tip_layout);
		emptyLayout = findViewById(R.id.fans_empty_layout);
		tipText = (TextView) findViewById(R.id.tip_textview);
		tipImage = (ImageView) findViewById(R.id.tip_imageview);
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);

		// The progress bar's background must be an AnimationDrawable, or this cast throws.
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar).getBackground();
	}

	/**
	 * 设置监听.
	 */
	private void setupListeners() {
		listView.setOnRefreshListener(this);
		listView.setLoadMoreEnabled(true);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the header rows, because item positions count list headers but fans
				// does not.
				Fan fan = fans.get(position - listView.getHeaderViewsCount());
				Intent it = new Intent(FansListActivity.this, UserHomePage.class);
				it.putExtra("accountId", fan.accountId);
				startActivity(it);

			}
		});

		backButton.setOnClickListener(this);
		tipLayout.setOnClickListener(this);
		emptyLayout.setOnClickListener(this);

		titleText.setText("粉丝列表");
	}

	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);
		switch (msg.what) {
		case 2:
			listView.stopRefresh();
			// Each first-page result, including a refresh, replaces the list and builds a new
			// adapter.
			fans = (List<Fan>) msg.obj;
			if (fans != null && !fans.isEmpty()) {
				adapter = new FansAdapter(fans, this, isMyself);
				adapter.setOnRemoveClickListener(this);
				listView.setAdapter(adapter);
				updateLoadMore();
				showList();
			} else {
				showEmpty();
			}
			break;
		case 3:
			listView.stopLoadMore();
			listView.stopRefresh();
			// With nothing on screen the error fills the page as a tip layer; with rows showing it
			// appears as a dialog instead.
			if (fans == null || fans.isEmpty()) {
				showTip(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			} else {
				showErrorDialog(R.string.server_error);
			}
			break;
		case 4:
			listView.stopLoadMore();
			listView.stopRefresh();
			if (fans == null || fans.isEmpty()) {
				showTip(R.string.tip_layout_net_error, R.drawable.tips_layout_network_error_icon);
			} else {
				showErrorDialog(R.string.unite_net_error);
			}
			break;
		case 6:
			listView.stopLoadMore();
			List<Fan> moreFans = (List<Fan>) msg.obj;
			// A page shorter than 20 or a missing next URL ends paging; for example, a page of 15
			// fans turns load-more off.
			if (moreFans == null || moreFans.size() < 20 || ToolUtils.isEmpty(nextPageUrl)) {
				listView.setLoadMoreEnabled(false);
			}
			fans.addAll(moreFans);
			adapter.notifyDataSetChanged();
			break;
		case 8:
			// arg1 is the index of the removed fan, the same position sent with request 7.
			fans.remove(msg.arg1);
			adapter.notifyDataSetChanged();
			if (fans == null || fans.isEmpty()) {
				showEmpty();
			}
			// Tells other screens that the follower data has changed.
			Intent it = new Intent("com.kk.zhubojie.fans.info.update");
			sendBroadcast(it);
			break;
		case 403:
			listView.stopLoadMore();
			listView.stopRefresh();
			if (fans == null || fans.isEmpty()) {
				showTip(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
			}
			// After a 403 a loading dialog is shown in addition to any tip layer.
			UiUtil.showLoadingDialog(this);
		default:
			break;
		}
	}

	private void updateLoadMore() {
		// Load-more stays on only with at least 10 fans and a non-empty next URL; with 8 fans it
		// turns off.
		if (fans != null && fans.size() >= 10 && !ToolUtils.isEmpty(nextPageUrl)) {
			listView.setLoadMoreEnabled(true);
		} else {
			listView.setLoadMoreEnabled(false);
		}
	}

	@Override
	protected void onWorkerMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// 加载第一页
			String api = ApiUrls.anchorStat + anchorId + "/follower/latest";
			try {
				LookupEntry le = HttpHelper.get(api, HeaderUtil.buildHeaders(true, true));
				// Any status other than 200 is routed to handleErrorCode, which posts 403, 3 or 4.
				if (le.getCode() != 200) {
					handleErrorCode(le.getCode());
				} else {
					String data = le.getLabel();
					// parseFans runs here on the worker thread, so nextPageUrl is already updated
					// when onMessage handles the result.
					Message em = handler.obtainMessage(2, parseFans(data));
					sendMessage(em);
				}
			} catch (ApiException e) {
				e.printStackTrace();
				postEmptyMessage(4);
			} catch (JSONException e) {
				e.printStackTrace();
				postEmptyMessage(3);
			}
			break;
		case 5:
			// 加载下一页
			try {
				// Uses the URL parsed from the previous page and overwrites it with the next one.
				LookupEntry le = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(true, true));
				if (le.getCode() != 200) {
					handleErrorCode(le.getCode());
				} else {
					String data = le.getLabel();
					Message em = handler.obtainMessage(6, parseFans(data));
					sendMessage(em);
				}
			} catch (ApiException e) {
				postEmptyMessage(4);
			} catch (JSONException e) {
				e.printStackTrace();
				postEmptyMessage(3);
			}
			break;
		case 7:
			// 移除粉丝
			final int pos = msg.arg1;
			// msg.obj is the remove control that was tapped; its progress bar is shown while the
			// request runs.
			final View tarView = (View) msg.obj;

			final ProgressBar pbar = (ProgressBar) tarView.findViewById(R.id.fans_remove_loading);
			try {
				// pos is the index taken from the control's tag, read against fans on the worker
				// thread.
				String removeApi = ApiUrls.accountStat + fans.get(pos).accountId + "/follower";
				LookupEntry le = HttpHelper.delete(removeApi, HeaderUtil.buildHeaders(true, true));
				// Only 204 counts as a successful removal.
				if (le.getCode() == 204) {
					Message m = new Message();
					m.arg1 = pos;
					m.what = 8;
					sendMessage(m);
				} else {
					handleErrorCode(le.getCode());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							pbar.setVisibility(View.GONE);
						}
					});
				}
			} catch (ApiException e) {
				e.printStackTrace();
				postEmptyMessage(4);
			} finally {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tarView.setEnabled(true);
						pbar.setVisibility(View.GONE);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 显示提示图层.
	 * 
	 * @param resId
	 *            提示文字
	 * @param iconResId
	 *            提示图标
	 */
	private void showTip(int resId, int iconResId) {
		tipText.setText(resId);
		tipImage.setImageResource(iconResId);

		tipLayout.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	/**
	 * 显示无粉丝图层.
	 */
	private void showEmpty() {
		tipLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	/**
	 * 显示加载页面.
	 */
	private void showLoading() {
		tipLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		loadingAnimation.start();
	}

	/**
	 * 显示列表.
	 */
	private void showList() {
		tipLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	/**
	 * 显示错误dialog.
	 */
	private void showErrorDialog(int resId) {
		if (!isFinishing()) {
			NoNetDialog dialog = new NoNetDialog(FansListActivity.this);
			dialog.setNoNetTextRes(resId);
			dialog.show();
		}
	}

	/**
	 * 处理服务器返回码.
	 * 
	 * @param rescode
	 *            服务器返回码
	 */
	private void handleErrorCode(int rescode) {
		// For example, 403 is posted as is, 404 or 500 becomes a server error (3), and 302 becomes
		// a network error (4).
		if (rescode == 403) {
			postEmptyMessage(403);
		} else if (rescode >= 400) {// 400错误
			postEmptyMessage(3);
		} else {
			postEmptyMessage(4);// 其他返回码按网络错误处理
		}
	}

	/**
	 * An empty "objects" array yields an empty list. Any missing key throws JSONException, which
	 * the worker reports as a server error.
	 */
	public List<Fan> parseFans(String data) throws JSONException {
		List<Fan> result = new ArrayList<Fan>();
		JSONObject dataObject = new JSONObject(data);
		nextPageUrl = dataObject.getString("next_page_url");
		JSONArray fans = dataObject.getJSONArray("objects");
		if (fans != null && fans.length() >= 1) {
			for (int i = 0; i < fans.length(); i++) {
				JSONObject fanJson = fans.getJSONObject(i);
				Fan fan = new Fan();
				fan.accountId = fanJson.getInt("follower_account_id");
				fan.anchorId = fanJson.getInt("anchor_id");
				fan.createdAt = fanJson.getString("created_at");
				fan.nickname = fanJson.getString("nickname");
				fan.logoImageUrl = fanJson.getString("logo_image_url");
				fan.platformName = fanJson.getString("from_anchor_platform_name");
				result.add(fan);
			}
		}
		return result;
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh reloads page one, which also resets nextPageUrl.
		postEmptyToWorker(1);
	}

	@Override
	public void onLoadMore() {
		postEmptyToWorker(5);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.client_layer_back_button:
			finish();
			break;
		case R.id.fans_tip_layout:
		case R.id.fans_empty_layout:
			showLoading();
			postEmptyToWorker(1);
			break;
		case R.id.fans_remove_linearlayout:
			// Disabled until the dialog is cancelled or the worker's finally block runs, so
			// repeated taps cannot start a second removal.
			v.setEnabled(false);
			// The row index is stored in the tag under fans_remove_key.
			final int position = (Integer) v.getTag(R.id.fans_remove_key);
			final ActionDialog dialog = new ActionDialog(this);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setContentText("确定要移除粉丝吗");
			dialog.setCancelListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					dialog.dismiss();
					v.setEnabled(true);
				}
			});
			dialog.setSureListener(new View.OnClickListener() {

				@Override
				public void onClick(View v1) {
					dialog.dismiss();
					Message m = new Message();
					m.arg1 = position;
					final ProgressBar pbar = (ProgressBar) v.findViewById(R.id.fans_remove_loading);
					// Shown on the UI thread before the worker starts; the worker hides it again
					// when it finishes.
					pbar.setVisibility(View.VISIBLE);
					m.obj = v;
					m.what = 7;
					postToWorker(m);
				}
			});
			dialog.show();
			break;
		default:
			break;
		}
	}
}
