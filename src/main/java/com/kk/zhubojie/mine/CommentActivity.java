/*
 * Shows a list of comment messages fetched as JSON over HTTP, 20 at a time, with pull-to-refresh
 * and load-more. Refresh, reload and load-more post codes to a worker. onWorkerMessage requests a
 * page, parses its "objects" array into the shared comments list, records the last comment_id and
 * sets hasMore. It then posts a bare code, and onMessage hands the same comments list to the
 * adapter. Errors are shown as a full-screen tip on refresh and as a dialog on load-more. Leaving
 * the screen starts MainActivity when MainActivity is not already running.
 */
package com.kk.zhubojie.mine;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseUmengFragmentActivity implements View.OnClickListener,
        ZhibojieListView.OnRefreshListener {

    private final int MSG_REFRESH = 1;
    /**
     * Same value as MSG_REFRESH. The worker matches this name and onMessage the other, so code 1
     * drives both the request and the UI update.
     */
    private final int MSG_REFRESH_ALT = 1;
    private final int MSG_LOAD_MORE = 2;
    /**
     * Same value as MSG_LOAD_MORE, so code 2 serves both stages of loading more.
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

    private ZhibojieListView listView;
    private LinearLayout loadingLayout;
    private LinearLayout tipLayout;
    private TextView tipTextView;
    private ImageView tipImageView;
    private View emptyLayout;
    private TextView titleView;
    private ImageView backButton;
    /**
     * Set by the worker from the page size and read by onMessage to turn pull-to-load on or off.
     */
    private boolean hasMore;

    private CommentMessageAdapter adapter;
    private boolean destroyed = false;
    private NoNetDialog loadingDialog;
    private AnimationDrawable loadingAnimation;
    /**
     * Filled on the worker side and passed whole to the adapter by onMessage. A refresh clears it,
     * and load-more appends to it.
     */
    private List<JSONObject> comments = new ArrayList<>();
    /**
     * comment_id of the last item of the latest non-empty page, used as the paging key for
     * load-more. It stays 0 until a page has items.
     */
    private int lastCommentId;

    protected Date lastRefreshTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_layout);
        initViews();
        showLoading();
        loadComments();
    }

    private void initViews() {
        listView = (ZhibojieListView) findViewById(R.id.comment_fragment);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);
        loadingAnimation = (AnimationDrawable) loadingLayout
                .findViewById(R.id.loading_progressbar).getBackground();
        tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
        tipTextView = (TextView) findViewById(R.id.tip_textview);
        tipImageView = (ImageView) findViewById(R.id.tip_imageview);
        emptyLayout = findViewById(R.id.empty_layout);
        titleView = (TextView) findViewById(R.id.client_layer_title_text);

        titleView.setText("消息列表");
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        backButton.setOnClickListener(this);

        tipLayout.setOnClickListener(this);
        emptyLayout.setOnClickListener(this);

        adapter = new CommentMessageAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setPullLoadEnable(true);

        lastRefreshTime = loadLastRefreshTime();
        String str = String.format(getString(R.string.xxlistview_header_last_time),
                DateUtil.formatRelativeDate(this, lastRefreshTime, new Date()));
        listView.setRefreshTime(str);
    }

    /**
     * A new intent delivered to an existing instance starts a fresh refresh.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadComments();
    }

    private void loadComments() {
        Bundle bundle = getIntent().getExtras();
        // The analytics event is sent only when the extras contain "come_from". The refresh is
        // posted either way.
        if (bundle != null && bundle.containsKey("come_from")) {
            AnalyticsHelper.trackEvent(this, "pushmsg_comment_rcv_click");
        }
        postEmptyToWorker(MSG_REFRESH_ALT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_layout:
            case R.id.tip_layout:
                showLoading();
                // Any queued refresh is removed first, so repeated taps on the empty or tip layout
                // leave one pending request.
                workerHandler.removeMessages(MSG_REFRESH);
                postEmptyToWorker(MSG_REFRESH);
                break;
            case R.id.client_layer_back_button:
                // If MainActivity is not running, it is started after this activity finishes, so
                // the user lands on the main screen instead of leaving the app.
                if (ZhuBoJiePrefs.isMainActivityRunning()) {
                    finish();
                } else {
                    finish();
                    Intent mainIntent = new Intent(CommentActivity.this, MainActivity.class);
                    startActivity(mainIntent);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Same back behaviour as the title-bar button.
        if (ZhuBoJiePrefs.isMainActivityRunning()) {
            finish();
        } else {
            finish();
            Intent mainIntent = new Intent(CommentActivity.this, MainActivity.class);
            startActivity(mainIntent);
        }
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        JSONObject object = null;
        switch (msg.what) {
            case MSG_REFRESH_ALT:
                // The first page always asks for 20 items.
                String url = ApiUrls.commentList + "?count=20";
                System.out.println("url=" + url);
                try {
                    LookupEntry entry = HttpHelper.get(url, HeaderUtil.buildHeaders(
                            false, true));
                    // Only 200 is parsed. 403 is posted as a raw code, and every other status
                    // shows the server-error tip.
                    int code = entry.getCode();
                    if (code == 200) {
                        String result = entry.getLabel();
                        object = new JSONObject(result);
                        JSONArray commentsArray = new JSONArray(object.getString("objects"));
                        // The list is cleared only once a 200 response arrives, so a failed
                        // refresh keeps the earlier items.
                        comments.clear();
                        for (int i = 0; i < commentsArray.length(); i++) {
                            comments.add(commentsArray.getJSONObject(i));
                            // Records the last item's comment_id. An empty array leaves
                            // lastCommentId unchanged.
                            if (i == commentsArray.length() - 1) {
                                lastCommentId = commentsArray.getJSONObject(i).getInt(
                                        "comment_id");
                            }
                        }
                        // A short page marks the end. For example, 20 items keep hasMore true and
                        // 13 items set it false.
                        if (commentsArray.length() < 20) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(MSG_REFRESH);
                        // Broadcast only after a successful refresh, never after load-more.
                        sendBroadcast(new Intent("get_message_list_success"));
                    } else if (code == 403) {
                        postEmptyMessage(403);
                    } else {
                        postEmptyMessage(MSG_SERVER_ERROR_TIP);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(MSG_NET_ERROR_TIP);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postEmptyMessage(MSG_SERVER_ERROR_TIP);
                    e.printStackTrace();
                }
                break;
            case MSG_LOAD_MORE_ALT:
                // If the previous page ended with comment_id 980, the request carries
                // comment_id=980&count=20.
                url = ApiUrls.commentList + "?comment_id=" + lastCommentId + "&count=20";
                try {
                    LookupEntry entry = HttpHelper.get(url, HeaderUtil.buildHeaders(
                            false, true));
                    int code = entry.getCode();
                    if (code == 200) {
                        String result = entry.getLabel();
                        object = new JSONObject(result);
                        JSONArray commentsArray = new JSONArray(object.getString("objects"));
                        for (int i = 0; i < commentsArray.length(); i++) {
                            comments.add(commentsArray.getJSONObject(i));
                            if (i == commentsArray.length() - 1) {
                                lastCommentId = commentsArray.getJSONObject(i).getInt(
                                        "comment_id");
                            }
                        }
                        if (commentsArray.length() < 20) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(MSG_LOAD_MORE);
                    } else if (code == 403) {
                        postEmptyMessage(403);
                    } else {
                        // Load-more failures use dialog codes, so rows already shown stay visible.
                        postEmptyMessage(MSG_SERVER_ERROR_TOAST);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(MSG_NET_ERROR_TOAST);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postEmptyMessage(MSG_SERVER_ERROR_TOAST);
                    e.printStackTrace();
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
                listView.stopRefresh();
                // Saves the time of this refresh under getPageKey() for the header text on the
                // next creation.
                SessionPrefs.getPreferences().setDateMillis(getPageKey(), System.currentTimeMillis());
                listView.setPullRefreshEnable(true);
                if (hasMore) {
                    listView.setPullLoadEnable(true);
                } else {
                    listView.setPullLoadEnable(false);
                }

                // A refresh that returned no items shows the empty layout.
                if (comments != null && comments.size() > 0) {
                    adapter.setData(comments);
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

                // The whole accumulated list is passed again, not only the new page.
                adapter.setData(comments);
                break;
            case MSG_NET_ERROR_TIP:
                showTip(R.string.tip_layout_net_error);
                tipImageView
                        .setImageResource(R.drawable.tips_layout_network_error_icon);
                break;
            case MSG_SERVER_ERROR_TIP:
                showTip(R.string.tip_layout_server_error);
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
            // Raw code posted for a 403 response. It stops both pull indicators, shows the
            // server-error tip and calls UiUtil.showLoadingDialog.
            case 403:
                listView.stopRefresh();
                listView.stopLoadMore();
                showTip(R.string.tip_layout_server_error);
                tipImageView
                        .setImageResource(R.drawable.tips_layout_server_error_icon);
                UiUtil.showLoadingDialog(CommentActivity.this);
                break;
        }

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

    /**
     * Lazily creates a single dialog and reuses it. If it is already showing, it is dismissed
     * before being shown again with the new text.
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
    private void showTip(int errorMsgRes) {
        listView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);

        tipTextView.setText(errorMsgRes);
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
    }

    /**
     * The existing Date object is reset rather than replaced, so the header keeps using the same
     * instance.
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

}
