/*
 * Shows a two-column, pull-to-refresh list of the newest anchors and lets a logged-in user follow
 * or unfollow each one. Network calls run in onWorkerMessage on the worker side of
 * BaseWorkerFragment, triggered by postEmptyToWorker or postToWorker. Results go back to onMessage
 * through postEmptyMessage, which switches between the loading, content, empty and tip views. The
 * flat anchors list and the row map pagedAnchors are filled on the worker side and read by the
 * adapter and click handling. A login or logout broadcast triggers a full reload.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.kk.zhubojie.model.AnchorItem;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.base.BaseWorkerFragment;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.net.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewestZhuboFragment extends BaseWorkerFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ZhibojieListView.OnRefreshListener {

    private View headerView;

    /**
     * 主播列表Adapter
     */
    private NewestAnchorAdapter adapter;

    /**
     * 搜索布局
     */
    private TextView searchView;

    /**
     * Worker request codes (refreshState, loadMoreState) and UI result codes (firstPageState and
     * the rest) go to different handlers, so refreshState and firstPageState can share a value.
     * followDoneState and unfollowDoneState are used in both directions: as the request and as its
     * success result.
     */
    private final int refreshState = 0x01;
    private final int firstPageState = 0x01;
    private final int loadMoreState = 0x02;

    private final int loadMorePageState = 0x02;
    private final int networkErrorState = 0x05;
    private final int serverErrorState = 0x03;
    private final int netErrorToastState = 0x06;
    private final int serverErrorToastState = 0x07;

    private final int followDoneState = 0x08;
    private final int followNetErrorState = 0x0a;
    private final int followServerErrorState = 0x0b;
    private final int unfollowDoneState = 0x09;

    private final int forbiddenState = 0x04;

    /**
     * Set in onDestroy after the superclass call; onMessage then drops any result that arrives
     * late.
     */
    private boolean isDestroyed = false;

    /**
     * Taken from each successful page's next_page_url and requested as-is by the next load more,
     * so load more depends on an earlier successful page.
     */
    private String nextPageUrl;

    /**
     * True when the last page came back full (pageSize items); it decides whether pull-to-load
     * stays enabled.
     */
    private boolean hasMore = false;
    private final int pageSize = 20;

    /**
     * Every anchor shown, in display order. The follow button's position tag is an index into it.
     */
    private List<AnchorItem> anchors = null;
    /**
     * Row index to the one or two anchors shown in that row. Keys always run 0..n-1 without gaps,
     * because load more numbers new rows from the current size.
     */
    private HashMap<Integer, ArrayList<AnchorItem>> pagedAnchors;
    /**
     * Set after the first successful page. Before that, failures replace the screen with the tip
     * layout; after it, they only show a dialog over the existing list.
     */
    private boolean hasLoaded = false;

    /**
     * 提示Dialog
     */
    private NoNetDialog loadingDialog;

    /**
     * 中间可下拉的ListView
     */
    private ZhibojieListView anchorListView;

    /**
     * 上次刷新时间
     */
    protected Date lastRefreshDate;

    private TextView tipText;
    private ImageView tipImage;
    private LinearLayout tipLayout;
    private View emptyView;
    private AnimationDrawable loadingAnimation;
    private LinearLayout loadingLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated separately and only attached to the list in setupList, where it
        // is added before the adapter is set.
        View root = inflater.inflate(R.layout.anchors_fragment, null);
        anchorListView = (ZhibojieListView) root.findViewById(R.id.anchors_fragment);

        loadingLayout = (LinearLayout) root.findViewById(R.id.loading_progressbar_root);
        View loadingProgressBar = loadingLayout.findViewById(R.id.loading_progressbar);
        loadingAnimation = (AnimationDrawable) loadingProgressBar.getBackground();

        emptyView = root.findViewById(R.id.empty_layout);
        emptyView.setOnClickListener(this);

        tipLayout = (LinearLayout) root.findViewById(R.id.tip_layout);
        tipImage = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
        tipText = (TextView) tipLayout.findViewById(R.id.tip_textview);
        tipLayout.setOnClickListener(this);

        headerView = inflater.inflate(R.layout.search_anchor_head_layout, null);
        searchView = (TextView) headerView.findViewById(R.id.search_content);
        searchView.setOnClickListener(this);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupList must run before the refresh is posted, because the worker clears and fills the
        // collections it creates.
        setupList();
        showLoading();
        postEmptyToWorker(refreshState);
        registerLoginReceiver();
    }

    private void setupList() {
        anchors = new ArrayList<AnchorItem>();
        pagedAnchors = new HashMap<Integer, ArrayList<AnchorItem>>();
        adapter = new NewestAnchorAdapter(hostActivity);

        // 关注事件监听
        adapter.setOnAttentionClickListener(this);

        // 设置头部搜索栏
        anchorListView.addHeaderView(headerView);

        anchorListView.setAdapter(adapter);
        anchorListView.setPullLoadEnable(true);
        anchorListView.setRefreshListener(this);
        anchorListView.setOnItemClickListener(this);
        lastRefreshDate = getLastRefreshDate();
        anchorListView.setRefreshTime(String.format(getString(R.string.xxlistview_header_last_time),
                DateUtil.formatRelativeDate(getActivity(), lastRefreshDate, new Date())));
    }

    @Override
    protected void onWorkerMessage(android.os.Message msg) {
        switch (msg.what) {
            case refreshState:
                // The first page is requested with page_size equal to pageSize (20). Later pages
                // use the server's next_page_url instead.
                String url = ApiUrls.latestTime + "?page_size=" + pageSize;
                try {
                    LookupEntry entry = HttpHelper.get(url, HeaderUtil.buildHeaders(false, true));
                    int code = entry.getCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject json = new JSONObject(entry.getLabel());
                        // getString and getJSONArray throw JSONException when a key is missing.
                        // That lands in the JSON catch below and is reported as a server error.
                        nextPageUrl = json.getString("next_page_url");
                        JSONArray array = json.getJSONArray("objects");
                        // Both views of the data are emptied before refilling, so a refresh
                        // replaces the list instead of appending to it.
                        pagedAnchors.clear();
                        anchors.clear();
                        if (array.length() > 0) {
                            List<AnchorItem> list = parseAnchors(array);
                            anchors.addAll(list);
                            int listSize = list.size();
                            // The items are paired into rows. For 5 anchors, size is 2 and remain
                            // is 1, giving rows 0:[a0,a1], 1:[a2,a3] and 2:[a4].
                            int size = listSize / 2;
                            int remain = listSize % 2;
                            int k = 0;
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    ArrayList<AnchorItem> rowAnchors = new ArrayList<AnchorItem>();
                                    for (int j = 0; j < 2; j++) {
                                        AnchorItem a = list.get(i * 2 + j);
                                        rowAnchors.add(a);
                                    }
                                    pagedAnchors.put(k, rowAnchors);
                                    k++;
                                }
                            }
                            if (remain > 0) {
                                ArrayList<AnchorItem> rowAnchors = new ArrayList<AnchorItem>();
                                AnchorItem a = list.get(listSize - 1);
                                rowAnchors.add(a);
                                pagedAnchors.put(k, rowAnchors);
                                k++;
                            }
                        }
                        // A short page means the end has been reached. For example, 20 items keeps
                        // hasMore true, while 13 turns it off. A full last page is only detected
                        // when the next request returns 0 items.
                        if (array.length() < pageSize) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(firstPageState);
                        hasLoaded = true;
                    } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        // A forbidden response is sent to the UI with the literal code 403, not
                        // with forbiddenState.
                        postEmptyMessage(403);
                    } else {
                        // The same failure becomes a full-page tip on first load and a dialog once
                        // content exists.
                        if (hasLoaded) {
                            postEmptyMessage(serverErrorToastState);
                        } else {
                            postEmptyMessage(serverErrorState);
                        }
                    }
                } catch (ApiException e) {
                    if (hasLoaded) {
                        postEmptyMessage(netErrorToastState);
                    } else {
                        postEmptyMessage(networkErrorState);
                    }
                    e.printStackTrace();
                } catch (JSONException e1) {
                    if (hasLoaded) {
                        postEmptyMessage(serverErrorToastState);
                    } else {
                        postEmptyMessage(serverErrorState);
                    }
                    e1.printStackTrace();
                }
                break;
        // 加载更多
            case loadMoreState:
                try {
                    System.out.println("next_page_url=" + nextPageUrl);
                    // Requests whatever URL the previous successful page returned.
                    LookupEntry entry = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(false, true));
                    int code = entry.getCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        JSONObject json = new JSONObject(entry.getLabel());
                        nextPageUrl = json.getString("next_page_url");
                        JSONArray array = json.getJSONArray("objects");
                        if (array.length() > 0) {
                            List<AnchorItem> list = parseAnchors(array);
                            anchors.addAll(list);
                            // Continues numbering from the existing rows. With 3 rows already and
                            // 4 new items, the new rows get keys 3 and 4; with 5 new items, the
                            // odd one goes to key 2+3=5.
                            int k = pagedAnchors.size();
                            int listSize = list.size();
                            int size = listSize / 2;
                            int remain = listSize % 2;
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    ArrayList<AnchorItem> rowAnchors = new ArrayList<AnchorItem>();
                                    for (int j = 0; j < 2; j++) {
                                        AnchorItem a = list.get(i * 2 + j);
                                        rowAnchors.add(a);
                                    }
                                    pagedAnchors.put(i + k, rowAnchors);
                                }
                            }
                            if (remain > 0) {
                                ArrayList<AnchorItem> rowAnchors = new ArrayList<AnchorItem>();
                                AnchorItem a = list.get(listSize - 1);
                                rowAnchors.add(a);
                                pagedAnchors.put(size + k, rowAnchors);
                            }
                        }
                        if (array.length() < pageSize) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(loadMorePageState);
                    } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        postEmptyMessage(403);
                    } else {
                        // Load more only happens while the list is showing, so its errors always
                        // use the dialog variants.
                        postEmptyMessage(serverErrorToastState);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(netErrorToastState);
                    e.printStackTrace();
                } catch (JSONException e1) {
                    postEmptyMessage(serverErrorToastState);
                    e1.printStackTrace();
                }
                break;
            case followDoneState:// 关注主播
                // arg1 is the position tag from the follow button, an index into anchors.
                AnchorItem followDoneAnchor = anchors.get(msg.arg1);
                try {
                    int anchorId = followDoneAnchor.getAnchorId();
                    // PUT to the anchor's follow URL. Only 200 counts as success, and then the
                    // item's flag is flipped here, before the UI is told to redraw.
                    int code = HttpHelper.put(ApiUrls.anchorStatus + anchorId + "/follow", null,
                            HeaderUtil.buildHeaders(false, true)).getCode();
                    if (code == HttpURLConnection.HTTP_OK) {
                        followDoneAnchor.setFollowing(true);
                        postEmptyMessage(followDoneState);
                    } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        postEmptyMessage(403);
                    } else {
                        // 关注出错
                        postEmptyMessage(followServerErrorState);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(followNetErrorState);
                } catch (IOException e) {
                    postEmptyMessage(followServerErrorState);
                    e.printStackTrace();
                }
                break;

            // Unfollow is a DELETE on the follow URL, where 204 No Content is the success code.
            case unfollowDoneState:// 取消关注主播
                AnchorItem unFollowDoneAnchor = anchors.get(msg.arg1);
                try {
                    int anchorId = unFollowDoneAnchor.getAnchorId();
                    int code = HttpHelper.delete(ApiUrls.anchorCategory + anchorId + "/follow",
                            HeaderUtil.buildHeaders(false, true)).getCode();
                    System.out.println("resultcode=" + code);
                    if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                        unFollowDoneAnchor.setFollowing(false);
                        postEmptyMessage(unfollowDoneState);
                    } else if (code == 10006) {
                        unFollowDoneAnchor.setFollowing(false);
                        postEmptyMessage(unfollowDoneState);

                    } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        postEmptyMessage(403);
                    } else if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        // 取消关注出错
                        postEmptyMessage(followServerErrorState);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(followNetErrorState);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        unregisterLoginReceiver();
        super.onDestroy();
        isDestroyed = true;
    }

    @Override
    protected void onMessage(android.os.Message msg) {
        // Results that arrive after onDestroy are ignored, so views from a destroyed fragment are
        // not touched.
        if (!isDestroyed) {
            switch (msg.what) {
            // 下拉刷新
                case firstPageState:
                    anchorListView.stopRefresh();
                    // Saves the refresh time under getPageName and reads it back, so the header's
                    // relative time and lastRefreshDate stay in step.
                    SessionPrefs.getPreferences().setDateMillis(getPageName(), System.currentTimeMillis());
                    lastRefreshDate = getLastRefreshDate();
                    anchorListView.setRefreshTime(String.format(getString(R.string.xxlistview_header_last_time),
                            DateUtil.formatRelativeDate(getActivity(), lastRefreshDate, new Date())));
                    if (hasMore) {
                        anchorListView.setPullLoadEnable(true);
                    } else {
                        anchorListView.setPullLoadEnable(false);
                    }
                    // A successful but empty first page shows the empty view, whose click retries
                    // the load.
                    if (pagedAnchors != null && pagedAnchors.size() > 0) {
                        adapter.setGroups(pagedAnchors);
                        showContent();
                    } else {
                        showEmpty();
                    }
                    break;
            // 加载更多
                case loadMorePageState:
                    AnalyticsHelper.onEvent(getActivity(), "newest_anchor_load_more");
                    anchorListView.stopRefresh();
                    anchorListView.stopLoadMore();
                    if (hasMore) {
                        anchorListView.setPullLoadEnable(true);
                    } else {
                        anchorListView.setPullLoadEnable(false);
                    }
                    System.out.println("mapDatas=" + pagedAnchors.size());
                    // The whole row map, old rows plus the newly appended ones, is handed to the
                    // adapter again.
                    if (pagedAnchors.size() > 0) {
                        adapter.setGroups(pagedAnchors);
                    }
                    break;
                // Stops both list spinners and replaces the screen with the server-error tip.
                case 403:
                    anchorListView.stopRefresh();
                    anchorListView.stopLoadMore();
                    showTipLayout(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                    UiUtil.showLoadingDialog(getActivity());
                    break;
            // 网络异常
                case networkErrorState:
                    showTipLayout(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
                    break;
                case serverErrorState:
                    showTipLayout(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                    break;
                case netErrorToastState:
                    anchorListView.stopRefresh();
                    anchorListView.stopLoadMore();
                    // The loading layout is still visible only while the first full-screen load is
                    // in progress. In that case the error takes over the whole screen instead of
                    // showing a dialog.
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        showTipLayout(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
                        break;
                    }
                    showFollowDialog(R.string.unite_net_error);
                    break;
                case serverErrorToastState:
                    anchorListView.stopRefresh();
                    anchorListView.stopLoadMore();
                    if (loadingLayout.getVisibility() == View.VISIBLE) {
                        showTipLayout(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                        break;
                    }
                    showFollowDialog(R.string.server_error);
                    break;
            // 关注主播，取消关注主播成功
                case followDoneState:
                    AnalyticsHelper.onEvent(getActivity(), "newest_anchor_click_attention_button");
                    // Redraws the rows so the follow button reflects the flag already changed on
                    // the worker side.
                    adapter.notifyDataSetChanged();
                    break;
                case unfollowDoneState:
                    adapter.notifyDataSetChanged();
                    break;
                case followServerErrorState:
                    // On failure the flag is unchanged; redrawing rebinds the button to its old
                    // state before the error dialog is shown.
                    adapter.notifyDataSetChanged();
                    showFollowDialog(R.string.server_error);
                    break;
                case followNetErrorState:
                    adapter.notifyDataSetChanged();
                    showFollowDialog(R.string.unite_net_error);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.empty_layout:
            case R.id.tip_layout:
                // Tapping the empty or error view retries the first page, with the loading view
                // shown.
                showLoading();
                postEmptyToWorker(refreshState);
                break;
            case R.id.search_content:
                AnalyticsHelper.onEvent(getActivity(), "search_anchor_page_count");
                Intent searchIntent = new Intent(hostActivity, SearchAnchorActivity.class);
                hostActivity.startActivity(searchIntent);
                break;
            case R.id.attentionLinear:// 关注主播
                // A logged-out user is sent to the login screen instead; the request is never
                // posted.
                if (UserManager.isLoggedIn()) {
                    // The adapter stores the anchor's index in anchors and the current follow
                    // state on the button as tags. Without the position tag the tap is ignored.
                    if (null != v.getTag(R.id.anchor_head_key)) {
                        if (NetworkUtils.isNetworkAvailable(getActivity())) {
                            // The button is disabled before the request is posted, so a second tap
                            // cannot queue another request for the same anchor.
                            v.setEnabled(false);
                            int pos = (Integer) v.getTag(R.id.anchor_head_key);
                            // The current follow state decides the request. A followed anchor
                            // (true) posts unfollowDoneState; otherwise followDoneState is posted.
                            boolean isAttention = (Boolean) v.getTag(R.id.isattention_anchor_key);

                            android.os.Message newMsg = new android.os.Message();
                            newMsg.arg1 = pos;
                            if (isAttention) {
                                ((ProgressBar) v.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
                                newMsg.what = unfollowDoneState;
                            } else {
                                ((ProgressBar) v.findViewById(R.id.loading)).setVisibility(View.VISIBLE);
                                newMsg.what = followDoneState;
                            }
                            postToWorker(newMsg);
                        } else {
                            // Without a network, only the error dialog is shown and the button
                            // stays enabled.
                            showFollowDialog(R.string.unite_net_error);
                        }
                    }

                } else {
                    Intent loginIntent = new Intent(hostActivity, LoginActivity.class);
                    startActivity(loginIntent);
                    Toast.makeText(hostActivity, R.string.login_tip, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /*
     * 解析主播列表json
     */
    public List<AnchorItem> parseAnchors(JSONArray array) throws JSONException {
        // Every field is required: a missing or mistyped key throws JSONException, and the whole
        // page is then reported as a server error.
        List<AnchorItem> list = new ArrayList<AnchorItem>();
        list.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            AnchorItem item = new AnchorItem();
            item.setAccountId(obj.getInt("account_id"));
            item.setAnchorId(obj.getInt("anchor_id"));
            item.setNickname(obj.getString("nickname"));
            item.setDescription(obj.getString("description"));
            item.setPlatformName(obj.getString("platform_name"));
            item.setFollowing(obj.getBoolean("is_my_following"));
            item.setLogoImageUrl(obj.getString("logo_image_url"));
            list.add(item);
        }
        return list;
    }

    private void showFollowDialog(int msgId) {
        // A single dialog is created once and reused; if it is already showing, it is dismissed
        // and then shown again with the new message.
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(hostActivity);
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog.showFace();
        loadingDialog.setNoNetTextRes(msgId);
        loadingDialog.show();
    }

    @Override
    public void onRefresh() {
        // Without a network no request is made; netErrorToastState goes straight to the UI
        // handler, which also stops the refresh spinner.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.d("info", "下拉刷新");
            postEmptyToWorker(refreshState);
        } else {
            postEmptyMessage(netErrorToastState);
        }
    }

    @Override
    public void onLoadMore() {
        // Mirrors onRefresh: offline it posts the error result directly, which stops the load-more
        // spinner.
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            postEmptyToWorker(loadMoreState);
        } else {
            postEmptyMessage(netErrorToastState);
        }
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.zhubojie.login.success");
        filter.addAction("com.kk.zhubojie.login.out");
        // Registered on the host activity here and unregistered in onDestroy; both calls depend on
        // getActivity being non-null at those points.
        getActivity().registerReceiver(loginReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        // loginReceiver is assigned by its field initializer, so this check passes whenever the
        // fragment exists.
        if (null != loginReceiver) {
            getActivity().unregisterReceiver(loginReceiver);
        }
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both login and logout reload the first page, so the is_my_following flags are read
            // again for the current user.
            if (action.equals("com.kk.zhubojie.login.success")) {
                postEmptyToWorker(refreshState);
            } else if (action.equals("com.kk.zhubojie.login.out")) {
                postEmptyToWorker(refreshState);
            }
        }

    };

    /**
     * 获取上次刷新时间
     */
    protected Date getLastRefreshDate() {
        // The same Date object is reused and updated in place, so the reference held in
        // lastRefreshDate stays valid across refreshes.
        long lastMillis = SessionPrefs.getPreferences().getDateMillis(getPageName());
        if (lastRefreshDate == null) {
            lastRefreshDate = new Date(lastMillis);
        } else {
            lastRefreshDate.setTime(lastMillis);
        }
        return lastRefreshDate;
    }

    protected String getPageName() {
        // The runtime class name is the preferences key, so a subclass keeps its own last-refresh
        // time.
        return getClass().getName();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long i) {
        // 列表为空时重新刷新
        if (null == anchors || anchors.size() <= 0) {
            postEmptyToWorker(refreshState);
        }
    }

    private void showTipLayout(String tip, int resId) {
        // Each of the four show methods makes exactly one of the list, loading, empty and tip
        // views visible. The loading animation runs only while the loading view is visible.
        anchorListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        tipText.setText(tip);
        tipImage.setImageResource(resId);
        loadingAnimation.stop();
    }

    private void showContent() {
        anchorListView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    private void showLoading() {
        anchorListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.start();
    }

    private void showEmpty() {
        anchorListView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page analytics start here and end in onPause, so each visible period is recorded once
        // under a fixed page name.
        MobclickAgent.onPageStart("NewestZhuboFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("NewestZhuboFragment");
    }
}
