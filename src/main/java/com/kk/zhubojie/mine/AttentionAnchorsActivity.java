/*
 * Shows the anchors that an account follows in a pull-to-refresh list, with cursor-based paging
 * and a follow/unfollow toggle on each row. User actions and onCreate post message codes to a
 * worker with postEmptyToWorker or postToWorker. onWorkerMessage makes the FollowApi call and
 * passes the outcome on as another message, which onMessage applies to the views and the adapter.
 * The hasMore and nextCursor fields carry paging state between these two handlers. A broadcast
 * receiver is registered in onCreate and removed in onDestroy. It updates the anchor last opened
 * from the list when a follow or unfollow succeeds outside this screen.
 */
package com.kk.zhubojie.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.anchors.fragment.UserHomePage;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.model.Anchor;
import com.kk.zhubojie.model.ApiResult;
import com.kk.zhubojie.praise.FollowApi;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.log.Logger;

import java.util.Date;
import java.util.List;

public class AttentionAnchorsActivity extends BaseUmengFragmentActivity implements
        View.OnClickListener, ZhibojieListView.OnRefreshListener {

    private final int MSG_REFRESH = 1;
    /**
     * Same value as MSG_REFRESH. onWorkerMessage matches on this name and onMessage on the other,
     * so the single code 1 drives both the request and the UI update.
     */
    private final int MSG_REFRESH_ALT = 1;
    private final int MSG_LOAD_MORE = 2;
    /**
     * Same value as MSG_LOAD_MORE, so code 2 serves both the load-more request and its UI update.
     */
    private final int MSG_LOAD_MORE_ALT = 2;
    /** 网络异常提示 */
    private final int MSG_NET_ERROR_TIP = 5;
    /** 服务器异常提示 */
    private final int MSG_SERVER_ERROR_TIP = 3;
    /** 网络异常提示对话框 */
    private final int MSG_NET_ERROR_TOAST = 6;
    /** 服务器异常提示对话框 */
    private final int MSG_SERVER_ERROR_TOAST = 7;
    /** 关注/取消 */
    private final int MSG_ATTENTION = 8;
    /** 关注/取消完成 */
    private final int MSG_ATTENTION_DONE = 9;
    /** 关注/取消网络异常 */
    private final int MSG_ATTENTION_NET_ERROR = 10;
    /** 关注/取消服务器异常 */
    private final int MSG_ATTENTION_SERVER_ERROR = 11;

    private ZhibojieListView listView;
    private LinearLayout loadingLayout;
    private LinearLayout tipLayout;
    private TextView tipTextView;
    private ImageView tipImageView;
    private View emptyLayout;
    private TextView titleView;
    private ImageView backButton;

    private AttentionAnchorsAdapter adapter;

    /**
     * One Date object that loadLastRefreshTime reuses and resets, and whose relative time appears
     * in the list header.
     */
    protected Date lastRefreshTime;
    private boolean destroyed = false;
    private int accountId = -1;
    private NoNetDialog loadingDialog;
    private AnimationDrawable loadingAnimation;
    /**
     * Cursor for the next page. It stays null until a refresh returns data, and it is replaced
     * only on a response that carries data.
     */
    private String nextCursor;
    /**
     * Written in onWorkerMessage and read in onMessage to turn pull-to-load on or off after each
     * page.
     */
    private boolean hasMore = true;

    /**
     * Set when a row opens the user home page. The broadcast receiver changes only this anchor's
     * follow flag.
     */
    private Anchor selectedAnchor;
    private BroadcastReceiver attentionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The two actions match the filter built in registerAttentionReceiver. Any other
            // action falls through without changes, and nothing happens until a row has been
            // opened.
            if (action.equals("com.kk.zhubojie.attention.success")) {
                if (selectedAnchor != null) {
                    selectedAnchor.setFollowed(true);
                    adapter.notifyDataSetChanged();
                }
            } else if (action.equals("com.kk.zhubojie.cancel.attention.success")) {
                if (selectedAnchor != null) {
                    selectedAnchor.setFollowed(false);
                    adapter.notifyDataSetChanged();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attention_anchros);
        initViews();
        // The loading state is shown before the first refresh is posted, so the spinner runs while
        // the request is in flight.
        showLoading();
        postEmptyToWorker(MSG_REFRESH);
        registerAttentionReceiver();
    }

    private void initViews() {
        // Requires the launching intent to carry extras. Bundle.getInt returns 0 when the
        // "accountId" key is absent.
        accountId = getIntent().getExtras().getInt("accountId");

        listView = (ZhibojieListView) findViewById(R.id.attention_anchors_fragment);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);
        loadingAnimation = (AnimationDrawable) loadingLayout
                .findViewById(R.id.loading_progressbar).getBackground();
        tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
        tipLayout.setOnClickListener(this);
        tipTextView = (TextView) findViewById(R.id.tip_textview);
        tipImageView = (ImageView) findViewById(R.id.tip_imageview);
        emptyLayout = findViewById(R.id.empty_layout);
        emptyLayout.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.client_layer_title_text);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        backButton.setOnClickListener(this);

        titleView.setText("关注");

        adapter = new AttentionAnchorsAdapter(this);
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        listView.setOnRefreshListener(this);

        // The header text reads the timestamp stored under getPageKey() by the last successful
        // refresh, so it shows how long ago the list was refreshed.
        lastRefreshTime = loadLastRefreshTime();
        String str = String.format(getString(R.string.xxlistview_header_last_time),
                DateUtil.formatRelativeDate(this, lastRefreshTime, new Date()));
        listView.setRefreshTime(str);
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_REFRESH_ALT:

                // The first page is requested for accountId with a null cursor.
                ApiResult apiResult = FollowApi.getFollowingList(accountId, null);

                // Null data with a null cursor, such as a failed call, keeps hasMore true. Data
                // with an empty or null cursor marks the last page. For example, a list with
                // cursor "" sets hasMore false, while a list with cursor "abc" sets it true.
                if (apiResult.getData() == null && apiResult.getNextCursor() == null) {
                    hasMore = true;
                } else if (apiResult.getData() != null && TextUtils.isEmpty(apiResult.getNextCursor())) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }

                if (apiResult.getData() != null) {
                    nextCursor = apiResult.getNextCursor();
                    // The fetched list rides in msg.obj to onMessage's MSG_REFRESH case.
                    super.sendMessage(handler.obtainMessage(MSG_REFRESH_ALT,
                            apiResult.getData()));
                } else {
                    // Expects getCode() to hold decimal digits. For example, "403" posts the raw
                    // code 403, "500" shows the server-error tip, and "0" or any value below 400
                    // shows the network-error tip.
                    int code = Integer.parseInt(apiResult.getCode());
                    if (code == 403) {
                        postEmptyMessage(403);
                    } else if (code >= 400 && code != 403) {
                        super.postEmptyMessage(MSG_SERVER_ERROR_TIP);
                    } else {
                        super.postEmptyMessage(MSG_NET_ERROR_TIP);
                    }
                }
                break;
            case MSG_LOAD_MORE_ALT:

                // Later pages pass -1 instead of accountId and depend on nextCursor from the
                // previous response.
                apiResult = FollowApi.getFollowingList(-1, nextCursor);

                if (apiResult.getData() == null && apiResult.getNextCursor() == null) {
                    hasMore = true;
                } else if (apiResult.getData() != null && TextUtils.isEmpty(apiResult.getNextCursor())) {
                    hasMore = false;
                } else {
                    hasMore = true;
                }
                // As in refresh, the cursor is replaced only when the request returned data.
                if (apiResult.getData() != null) nextCursor = apiResult.getNextCursor();

                if (apiResult.getData() != null) {
                    super.sendMessage(handler.obtainMessage(MSG_LOAD_MORE_ALT,
                            apiResult.getData()));
                } else {
                    // Failures use the dialog codes rather than the full-screen tip, so rows
                    // already loaded stay visible.
                    int code = Integer.parseInt(apiResult.getCode());
                    if (code == 403) {
                        postEmptyMessage(403);
                    } else if (code >= 400 && code != 403) {
                        super.postEmptyMessage(MSG_SERVER_ERROR_TOAST);
                    } else {
                        super.postEmptyMessage(MSG_NET_ERROR_TOAST);
                    }
                }
                break;
            case MSG_ATTENTION:
                Anchor anchor = (Anchor) msg.obj;
                LookupEntry entry = null;
                // The anchor's current flag picks the call: an unfollowed anchor is followed and a
                // followed one is unfollowed.
                if (!anchor.isFollowed())
                    entry = FollowApi.follow(anchor.getAnchorId());
                else
                    entry = FollowApi.unfollow(anchor.getAnchorId());

                // Both 200 and 204 count as success. The flag is flipped here on the worker side
                // before the UI is told.
                if (entry != null
                        && (entry.getCode() == 200 || entry.getCode() == 204)) {
                    anchor.setFollowed(anchor.isFollowed() ? false : true);
                    super.sendMessage(handler.obtainMessage(MSG_ATTENTION_DONE, anchor));
                } else if (entry != null && entry.getCode() == 403) {
                    postEmptyMessage(403);
                } else if (entry != null && entry.getCode() >= 400
                        && entry.getCode() != 403) {
                    super.postEmptyMessage(MSG_ATTENTION_SERVER_ERROR);
                } else {
                    // Reached when entry is null or its code is below 400 and not a success code,
                    // and it is treated as a network failure.
                    postEmptyMessage(MSG_ATTENTION_NET_ERROR);
                }
                break;
        }
    }

    @Override
    protected void onMessage(Message msg) {
        // Messages that arrive after onDestroy are dropped, so no views of a finished activity are
        // touched.
        if (destroyed) {
            return;
        }

        switch (msg.what) {
            case MSG_REFRESH:
                listView.setPullRefreshEnable(true);
                listView.stopRefresh();
                // Stores the time of this successful refresh for the header text on the next
                // visit.
                SessionPrefs.getPreferences().setDateMillis(getPageKey(), System.currentTimeMillis());
                if (hasMore) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }

                List<Anchor> data = (List<Anchor>) msg.obj;
                // A null or zero-size list shows the empty layout instead of the list.
                if (data != null && data.size() > 0) {
                    adapter.setAnchors(data);
                    showListView();
                } else {
                    showEmpty();
                }
                break;
            case MSG_LOAD_MORE:
                listView.stopLoadMore();
                listView.setPullRefreshEnable(true);
                if (hasMore) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }

                List<Anchor> tempList = (List<Anchor>) msg.obj;
                if (tempList != null && tempList.size() > 0) {
                    // New rows are appended after the existing ones rather than replacing them.
                    adapter.appendAnchors(tempList);
                    adapter.notifyDataSetChanged();
                }
                break;
            case MSG_NET_ERROR_TIP:
                showTip(getResources().getString(R.string.tip_layout_net_error));
                tipImageView
                        .setImageResource(R.drawable.tips_layout_network_error_icon);
                break;
            case MSG_SERVER_ERROR_TIP:
                showTip(getResources().getString(R.string.tip_layout_server_error));
                tipImageView
                        .setImageResource(R.drawable.tips_layout_server_error_icon);
                break;
            case MSG_NET_ERROR_TOAST:
                listView.stopRefresh();
                listView.stopLoadMore();
                showErrorDialog(R.string.unite_net_error);
                break;
            case MSG_SERVER_ERROR_TOAST:
                listView.stopRefresh();
                listView.stopLoadMore();
                showErrorDialog(R.string.server_error);
                break;
            // Raw code posted by onWorkerMessage for a 403 response. It stops both pull
            // indicators, shows the server-error tip and calls UiUtil.showLoadingDialog.
            case 403:
                listView.stopRefresh();
                listView.stopLoadMore();
                showTip(getResources().getString(R.string.tip_layout_server_error));
                tipImageView
                        .setImageResource(R.drawable.tips_layout_server_error_icon);
                UiUtil.showLoadingDialog(AttentionAnchorsActivity.this);
                break;
            case MSG_ATTENTION_DONE:
                Anchor anchor = (Anchor) msg.obj;
                if (anchor != null) {
                    adapter.updateFollowState(anchor);
                    adapter.notifyDataSetChanged();
                }
                break;
            case MSG_ATTENTION_NET_ERROR:
                // The follow flag was not changed on failure, so redrawing the list rebuilds the
                // rows from the old state.
                adapter.notifyDataSetChanged();
                showErrorDialog(R.string.unite_net_error);
                break;
            case MSG_ATTENTION_SERVER_ERROR:
                adapter.notifyDataSetChanged();
                showErrorDialog(R.string.server_error);
                break;
        }
    }

    /**
     * Lazily creates a single dialog and reuses it. If it is already showing, it is dismissed
     * first and then shown again with the new text.
     */
    private void showErrorDialog(int errorMsgRes) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else {
            boolean isShowing = loadingDialog.isShowing();
            if (isShowing) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog.hideFace();
        loadingDialog.setNoNetTextRes(errorMsgRes);
        loadingDialog.show();
    }

    /**
     * Like the other show* methods, this leaves exactly one of the list, loading, empty and tip
     * views visible. The animation runs only in the loading state.
     */
    private void showTip(String msg) {
        listView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);

        tipTextView.setText(msg);
        loadingAnimation.stop();
    }

    private void showListView() {
        listView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    private void showLoading() {
        listView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.start();
    }

    private void showEmpty() {
        listView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
        unregisterAttentionReceiver();
    }

    @Override
    public void onRefresh() {
        // Without a network connection, no request is posted. The dialog code stops the pull
        // indicator and shows the network error.
        if (NetworkUtils.isNetworkAvailable(this)) {
            Logger.log("info", "下拉刷新");
            postEmptyToWorker(MSG_REFRESH_ALT);
        } else {
            postEmptyMessage(MSG_NET_ERROR_TOAST);
        }
    }

    @Override
    public void onLoadMore() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            postEmptyToWorker(MSG_LOAD_MORE_ALT);
        } else {
            postEmptyMessage(MSG_NET_ERROR_TOAST);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.client_layer_back_button:

                finish();
                break;
            case R.id.attentionLinear: // 关注

                // Each row's tag holds its Anchor. A spinner is shown in the row, and its label
                // changes to "取消中" only when an unfollow is about to be sent.
                Anchor anchor = (Anchor) view.getTag();
                ProgressBar loading = (ProgressBar) view.findViewById(R.id.loading);
                loading.setVisibility(View.VISIBLE);

                if (anchor.isFollowed()) {
                    TextView titleView = (TextView) view.findViewById(R.id.attention);
                    titleView.setText("取消中");
                }
                requestAttention(anchor);
                break;
            case R.id.item_rl: // 进入个人主页

                Anchor zhuboInfo = (Anchor) view.getTag();
                // Remembered so that a follow-state broadcast sent while the home page is open can
                // update this row.
                selectedAnchor = zhuboInfo;
                Intent intent = new Intent(this, UserHomePage.class);
                intent.putExtra("anchorId", zhuboInfo.getAnchorId());
                intent.putExtra("accountId", zhuboInfo.getAccountId());
                startActivity(intent);
                break;
            case R.id.empty_layout: // 重新加载
            case R.id.tip_layout: // 重新加载
                showLoading();
                // Any refresh still queued is removed first, so repeated taps leave at most one
                // pending refresh.
                workerHandler.removeMessages(MSG_REFRESH);
                postEmptyToWorker(MSG_REFRESH);
                break;
            default:
                break;
        }
    }

    public void requestAttention(Anchor anchor) {
        super.postToWorker(workerHandler.obtainMessage(MSG_ATTENTION, anchor));
    }

    /**
     * A missing stored value gives whatever default SessionPrefs returns. The existing Date object
     * is reset rather than replaced.
     */
    protected Date loadLastRefreshTime() {
        long dateMillis = SessionPrefs.getPreferences().getDateMillis(getPageKey());
        if (lastRefreshTime == null) {
            lastRefreshTime = new Date(dateMillis);
        } else {
            lastRefreshTime.setTime(dateMillis);
        }
        return lastRefreshTime;
    }

    /**
     * Using the class name keeps a separate stored timestamp for each activity class.
     */
    protected String getPageKey() {
        return getClass().getName();
    }

    /**
     * Both actions must match the strings compared in attentionReceiver.onReceive.
     */
    private void registerAttentionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.zhubojie.cancel.attention.success");
        filter.addAction("com.kk.zhubojie.attention.success");
        registerReceiver(attentionReceiver, filter);
    }

    private void unregisterAttentionReceiver() {
        if (attentionReceiver != null) {
            unregisterReceiver(attentionReceiver);
        }
    }

}
