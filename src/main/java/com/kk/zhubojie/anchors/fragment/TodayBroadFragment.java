/*
 * Shows a paged list of announced live broadcasts and loads it lazily the first time the fragment
 * becomes visible after its view exists. onWorkerMessage does the network and JSON work, fills the
 * shared anchorList, nextPageUrl and hasMore, then posts a result id. onMessage maps that id to
 * one of four screens (loading, list, empty, full tip) or to a list-level error dialog. Whether a
 * first page has ever loaded decides if a failure replaces the screen with a tip or only shows a
 * dialog. Tapping a row opens the anchor's home page, and tapping its live box offers a logged-in
 * user a jump to the platform's app or its download page.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.ClipboardManager;
import android.content.Intent;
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
import android.widget.Toast;

import com.kk.component.fragment.BaseLazyLoadingFragment;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.model.AnchorInfo3;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.praise.NoticeApi;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.zaltatro.framework.net.NetworkUtils;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Today's live-broadcast list. onWorkerMessage fetches pages and posts result ids with
 * postEmptyMessage, and onMessage turns them into list, empty, tip or dialog states.
 */
public class TodayBroadFragment extends BaseLazyLoadingFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, ZhibojieListView.OnRefreshListener {

    /**
     * 今日直播列表
     */
    private ZhibojieListView listView;

    /**
     * 数据显示前的加载动画
     */
    private LinearLayout loadingRoot;
    /**
     * Frame animation taken from the loading view's background; only showLoading starts it and
     * every other screen state stops it.
     */
    private AnimationDrawable loadingAnimation;

    /**
     * 没有网络或后台挂了时显示当前布局
     */
    private LinearLayout tipLayout;
    private TextView tipText;
    private ImageView tipImage;

    private AnchorListAdapter anchorAdapter;

    private List<AnchorInfo3> anchorList;

    /**
     * Requested as-is by MSG_NEXT_PAGE, so it only holds a usable value after a first page has
     * been parsed.
     */
    private String nextPageUrl; // 下一页的链接

    private ActionDialog jumpDialog;

    private NoNetDialog loadingDialog;
    /**
     * 最后一次刷新的时间
     */
    protected Date lastRefreshDate;

    /**
     * 页面显示消息
     */
    private final int MSG_FIRST_PAGE = 1;
    /**
     * Shares the value 1 with MSG_FIRST_PAGE, so it lands in the MSG_FIRST_PAGE cases of both
     * handlers.
     */
    private final int MSG_PULL_REFRESH = 1;
    private final int MSG_NEXT_PAGE = 2;

    /**
     * Shares the value 2 with MSG_NEXT_PAGE, so it is handled by the MSG_NEXT_PAGE cases.
     */
    private final int MSG_NEXT_PAGE_DONE = 2;
    /**
     * These two replace the whole screen with a tip; the worker posts them only while no first
     * page has loaded.
     */
    private final int MSG_NET_ERROR = 3;
    private final int MSG_SERVER_ERROR = 4;
    /**
     * List-level errors keep the current rows; they follow any failure once a first page has
     * loaded, any next-page failure, and refresh or load-more without a connection.
     */
    private final int MSG_LIST_NET_ERROR = 5;
    private final int MSG_LIST_SERVER_ERROR = 6;

    /**
     * Worker-only id whose msg.obj carries the clicked notice id for the read-count call.
     */
    private final int MSG_CLICK_RECORD = 7;

    /**
     * Fragment执行完onDestroy以后的标记
     */
    private boolean destroyed = false;

    /**
     * Matches page_size=20 in the first-page URL; a page shorter than this means there is nothing
     * more to load.
     */
    private final int PAGE_SIZE = 20;

    private boolean hasMore = false; // 是否获取更多

    /**
     * Gates the automatic load in onVisible and decides between full-screen and list-level errors.
     */
    private boolean firstPageLoaded = false;
   private boolean viewCreated = false;
   /**
    * Delay for the first automatic load; it is applied once and then reset to 0.
    */
   private int delayMillis =0;
   
   
   public void setDelayMillis(int mills){
       delayMillis = mills;
   }
   
   @Override
   protected void onVisible() {
       super.onVisible();
       
       // Loads only while no first page has loaded and only after onCreateView has run; if the
       // fragment becomes visible before that, nothing is scheduled here.
       if(!firstPageLoaded && viewCreated){
           //页面显示出来之前，自动刷新主页列表..
           workerHandler.sendEmptyMessageDelayed(MSG_FIRST_PAGE,delayMillis);
           // Cleared so a later visible call before the page loads is not delayed again.
           delayMillis =0;
       }
   }
   
   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       
        View root=inflater.inflate(R.layout.todayzhibo, null);
        listView = (ZhibojieListView) root.findViewById(R.id.anchors_fragment);
        loadingRoot = (LinearLayout) root.findViewById(R.id.loading_progressbar_root);
        View pic = loadingRoot.findViewById(R.id.loading_progressbar);
        loadingAnimation = (AnimationDrawable) pic.getBackground();
        tipLayout = (LinearLayout) root.findViewById(R.id.tip_layout);
        tipText = (TextView) root.findViewById(R.id.tip_textview);
        tipImage = (ImageView) root.findViewById(R.id.tip_imageview);
        // Lets onVisible start the first load.
        viewCreated = true;
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before showLoading and before any handler runs, because it creates
        // anchorList and the adapter that both handlers use.
        initViews();
        showLoading();
    }

    private void initViews() {

        tipLayout.setOnClickListener(this);
        anchorAdapter = new AnchorListAdapter(hostActivity);
        listView.setAdapter(anchorAdapter);
        listView.setOnItemClickListener(this);
        anchorList = new ArrayList<AnchorInfo3>();
        listView.setOnRefreshListener(this);
        listView.setLoadMoreEnabled(true);
        anchorAdapter.setClickListener(this);
        // Reads the last successful first-page time saved under getCacheKey and shows it, relative
        // to now, in the pull header.
        lastRefreshDate = getLastRefreshTime();
        listView.setHeaderHint(String.format(getString(R.string.xxlistview_header_last_time),
                DateUtil.formatRelativeDate(getActivity(), lastRefreshDate, new Date())));
    }

    @Override
    protected void onMessage(Message m) {
        super.onMessage(m);
        // Results can arrive after onDestroy; they are dropped here so no view is touched.
        if (destroyed)
            return;
        switch (m.what) {
            case MSG_FIRST_PAGE:
                listView.onRefreshComplete();
                // Saves this successful load time, which getLastRefreshTime reads back for the
                // header hint.
                SessionPrefs.getPreferences().setDateMillis(getCacheKey(), System.currentTimeMillis());
                if (hasMore) {
                    listView.setLoadMoreEnabled(true);
                } else {
                    listView.setLoadMoreEnabled(false);
                }
                // An empty first page shows the empty-state tip instead of a blank list.
                if (anchorList != null && anchorList.size() > 0) {

                    anchorAdapter.setAnchors(anchorList);
                    showList();
                } else {
                    showEmpty();
                }
                break;

            case MSG_NEXT_PAGE:
                // 加载更多统计
                AnalyticsHelper.recordEvent(getActivity(), "today_broad_load_more");
                listView.onRefreshComplete();
                // Closes both the refresh and the load-more indicators, whichever gesture is still
                // showing.
                listView.onLoadMoreComplete();
                if (hasMore) {
                    listView.setLoadMoreEnabled(true);
                } else {
                    listView.setLoadMoreEnabled(false);
                }
                if (anchorList.size() > 0) {
                    anchorAdapter.setAnchors(anchorList);
                }
                break;
            case MSG_NET_ERROR:
                showTip(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
                break;

            case MSG_SERVER_ERROR:
                showTip(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                break;

            // List-level errors keep the current rows and report through a dialog. A retry from
            // the tip that fails while loading shows the tip again.
            case MSG_LIST_NET_ERROR:
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                if (loadingRoot.getVisibility() == View.VISIBLE) {
                    showTip(getString(R.string.tip_layout_net_error), R.drawable.tips_layout_network_error_icon);
                    break;
                }
                showErrorDialog(R.string.unite_net_error);
                break;

            case MSG_LIST_SERVER_ERROR:
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                if (loadingRoot.getVisibility() == View.VISIBLE) {
                    showTip(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                    break;
                }
                showErrorDialog(R.string.server_error);
                break;
            // Posted by the worker for HTTP 403 on either page fetch; it shows the server-error
            // tip whatever is on screen and also calls UiUtil.showLoadingDialog.
            case 403:
                listView.onRefreshComplete();
                listView.onLoadMoreComplete();
                showTip(getString(R.string.tip_layout_server_error), R.drawable.tips_layout_server_error_icon);
                UiUtil.showLoadingDialog(getActivity());
                break;
            default:
                break;
        }
    }

    private void showErrorDialog(int resId) {
        // One NoNetDialog is reused; if it is already showing, it is dismissed first and then
        // shown again with the new text.
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(hostActivity);
        } else {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
        }
        loadingDialog.hideFace();
        loadingDialog.setNoNetTextRes(resId);
        loadingDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tip_layout:
                // Shows the loading screen before the fetch is queued, so the spinner covers the
                // retry.
                showLoading();
                postEmptyToWorker(MSG_FIRST_PAGE);
                break;
            case R.id.livingLinear:

                if (UserManager.isLoggedIn()) {
                    // The row position is read from the view's zhibo_anchor_head_key tag; a view
                    // without that tag is ignored.
                    if (v.getTag(R.id.zhibo_anchor_head_key) == null) {
                        break;
                    }
                    int position = ((Integer) v.getTag(R.id.zhibo_anchor_head_key)).intValue();

                    AnchorInfo3 anchor = anchorList.get(position);
                    anchor.markClicked();
                    String channelPackage = anchor.getPlatform();
                    // The platform string is used as a package name; whether that app is installed
                    // decides between launch and download page in the dialog.
                    boolean hasChannelApp = ToolUtils.isAppInstalled(hostActivity, channelPackage);
                    String text = getResources().getString(R.string.click_broad_tip);
                    showJumpDialog(text, channelPackage, position, hasChannelApp);

                } else {
                    // A user who is not logged in gets the login screen and a toast instead of the
                    // dialog.
                    startActivity(new Intent(hostActivity, LoginActivity.class));
                    Toast.makeText(hostActivity, R.string.login_tip, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 点击主播界面直播框显示dialog
     */
    public void showJumpDialog(String text, String channelPackage, int position, boolean hasChannelApp) {
        // The dialog is created once and reused; both listeners are replaced on each call so they
        // act on the anchor just clicked.
        if (jumpDialog == null) {
            jumpDialog = new ActionDialog(hostActivity);
        }
        jumpDialog.setContentText(text);
        jumpDialog.setSureText("马上跳转");
        // Held as finals for the listener, so the dialog acts on this anchor object even if
        // anchorList is refilled meanwhile.
        final AnchorInfo3 anchor = anchorList.get(position);
        final int noticeId = anchor.getNoticeId();
        jumpDialog.setSureListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                jumpDialog.dismiss();

                // Copies the room number to the clipboard before leaving the app.
                ClipboardManager copy = (ClipboardManager)getActivity().getSystemService(hostActivity.CLIPBOARD_SERVICE);
                copy.setText(anchor.getRoomNumber());
                // 记录消息已读
                postToWorker(workerHandler.obtainMessage(MSG_CLICK_RECORD, noticeId));

                // An installed app is launched directly; otherwise a VIEW intent opens
                // ToolUtils.getChannelDownloadUrl for the platform.
                if (hasChannelApp) {

                    ToolUtils.launchApp(hostActivity, channelPackage);
                    // 联系方式 :有APP
                    AnalyticsHelper.recordEvent(getActivity(), "today_broad_to_app_success");
                } else {

                    // 联系方式 : 没有APP
                    AnalyticsHelper.recordEvent(getActivity(), "today_broad_to_market_success");

                    // 转到市场
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(ToolUtils.getChannelDownloadUrl(channelPackage)));
                    startActivity(intent);
                }
            }
        });

        jumpDialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                jumpDialog.dismiss();

            }
        });
        jumpDialog.show();

    }

    @Override
    protected void onWorkerMessage(Message msg) {

        switch (msg.what) {
            case MSG_FIRST_PAGE:
                // Each first-page fetch uses this fixed URL, so a refresh restarts paging from the
                // beginning.
                String url = ApiUrls.noticeShow + "?page_size=20";
                try {
                    LookupEntry lookupEntry = HttpHelper
                            .get(url, HeaderUtil.buildHeaders(false, true));
                    // Only 200 has its body parsed; 403 gets its own id, and every other code
                    // counts as a server error.
                    int statusCode = lookupEntry.getCode();
                    if (statusCode == HttpStatus.SC_OK) {

                        JSONObject json = new JSONObject(lookupEntry.getLabel());
                        // getString throws JSONException when the key is absent, so a page without
                        // next_page_url fails as a server error.
                        nextPageUrl = json.getString("next_page_url");
                        JSONArray array = json.getJSONArray("objects");
                        // Cleared only after the body and its objects array have parsed; a failure
                        // before this point leaves the previous rows.
                        anchorList.clear();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            anchorList.add(parseAnchor(obj));
                        }
                        // A full page means more may exist: 20 rows set hasMore to true, 13 rows
                        // set it to false.
                        if (array.length() < PAGE_SIZE) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(MSG_FIRST_PAGE);

                        // From here on, failures of this fetch are reported as list-level errors.
                        firstPageLoaded = true;
                    } else if(statusCode == HttpStatus.SC_FORBIDDEN){
                        postEmptyMessage(403);
                    }else{
                        // Before any successful load, a failure takes over the screen; afterwards
                        // it only closes the indicators and shows a dialog.
                        if (firstPageLoaded) {
                            postEmptyMessage(MSG_LIST_SERVER_ERROR);
                        } else {
                            postEmptyMessage(MSG_SERVER_ERROR);
                        }
                    }
                } catch (ApiException e) {
                    if (firstPageLoaded) {
                        postEmptyMessage(MSG_LIST_NET_ERROR);
                    } else {
                        postEmptyMessage(MSG_NET_ERROR);
                    }
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A malformed body is handled like a server error.
                    if (firstPageLoaded) {
                        postEmptyMessage(MSG_LIST_SERVER_ERROR);
                    } else {
                        postEmptyMessage(MSG_SERVER_ERROR);
                    }
                    e.printStackTrace();
                }
                break;

            case MSG_NEXT_PAGE:

                try {
                    // Requests the URL saved from the previous page and appends its rows, so the
                    // list grows from page to page.
                    LookupEntry lookupEntry = HttpHelper.get(nextPageUrl,
                            HeaderUtil.buildHeaders(false, true));
                    int statusCode = lookupEntry.getCode();
                    if (statusCode == HttpStatus.SC_OK) {
                        JSONObject json = new JSONObject(lookupEntry.getLabel());
                        nextPageUrl = json.getString("next_page_url");
                        JSONArray array = json.getJSONArray("objects");

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            anchorList.add(parseAnchor(obj));
                        }

                        if (array.length() < PAGE_SIZE) {
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                        postEmptyMessage(MSG_NEXT_PAGE);
                    }else if(statusCode == HttpStatus.SC_FORBIDDEN){
                        postEmptyMessage(403);
                    } else {
                        // Next-page failures are always list-level, since rows are already on
                        // screen.
                        postEmptyMessage(MSG_LIST_SERVER_ERROR);
                    }
                } catch (ApiException e) {
                    postEmptyMessage(MSG_LIST_NET_ERROR);
                    e.printStackTrace();
                } catch (JSONException e) {
                    postEmptyMessage(MSG_LIST_SERVER_ERROR);
                    e.printStackTrace();
                }
                break;
                // 记录用户通知消息阅读次数
            case MSG_CLICK_RECORD:
                // msg.obj is the Integer boxed from noticeId in showJumpDialog.
                int noticeId = ((Integer) msg.obj).intValue();
                NoticeApi.incrementReadCount(noticeId);
                break;

            default:
                break;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onMessage checks this flag to drop results that arrive after this point.
        destroyed = true;
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            Logger.info("info", "下拉刷新");
            postEmptyToWorker(MSG_FIRST_PAGE);
        } else {
            // Without a connection no fetch is made; the list-level error closes the indicators
            // and shows the no-network dialog, or the tip if loading is on screen.
            postEmptyMessage(MSG_LIST_NET_ERROR);
        }
    }

    @Override
    public void onLoadMore() {
        // 滚动刷新
        if (NetworkUtils.isNetworkAvailable(getActivity())) {
            postEmptyToWorker(MSG_NEXT_PAGE);
        } else {
            // Handled the same way as a refresh without a connection.
            postEmptyMessage(MSG_LIST_NET_ERROR);
        }
    }

    /**
     * Reuses the single lastRefreshDate object and resets its time to the millis saved under
     * getCacheKey.
     */
    protected Date getLastRefreshTime() {
        long lastRefreshTime = SessionPrefs.getPreferences().getDateMillis(getCacheKey());
        if (lastRefreshDate == null) {
            lastRefreshDate = new Date(lastRefreshTime);
        } else {
            lastRefreshDate.setTime(lastRefreshTime);
        }
        return lastRefreshDate;
    }

    /**
     * JSON转码成为 AnchorInfo3对象
     */
    private AnchorInfo3 parseAnchor(JSONObject json) throws JSONException {
        // Each field uses getString or getInt, which throw JSONException for a missing key, so one
        // bad entry fails the whole page as a server error.
        AnchorInfo3 anchor = new AnchorInfo3();
        anchor.setNickName(json.getString("nick_name"));
        System.out.println("paltNmae=" + json.getString("platform"));
        anchor.setPlatform(json.getString("platform"));
        anchor.setAccountId(json.getInt("account_id"));
        anchor.setAnchorId(json.getInt("anchor_id"));
        anchor.setPlayStatus(json.getString("play_status"));
        anchor.setLogoUrl(json.getString("anchor_logo_url"));
        anchor.setStartTime(json.getString("start_time"));
        anchor.setNoticeContent(json.getString("notice_content"));
        anchor.setRoomNumber(json.getString("room_number"));
        anchor.setNoticeId(json.getInt("notice_id"));
        return anchor;
    }

    protected String getCacheKey() {
        // The runtime class name keys the saved refresh time, so a subclass keeps a time of its
        // own.
        return this.getClass().getName();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no rows, a tap starts a first-page fetch instead of opening anything.
        if (anchorList == null || anchorList.size() <= 0) {
            postEmptyToWorker(MSG_FIRST_PAGE);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
            // List positions run one ahead of anchorList indexes: position 1 opens
            // anchorList.get(0).
            position = position - 1;
            AnchorInfo3 anchor = anchorList.get(position);
            anchor.markRead();
            int accountId = anchor.getAccountId();
            Intent intent = new Intent(hostActivity,UserHomePage.class);
            // fromSource 3 and the anchor's accountId are the extras passed to the home page.
            intent.putExtra("fromSource", 3);
            intent.putExtra("accountId", accountId);
            hostActivity.startActivity(intent);

        } else {
            showErrorDialog(R.string.unite_net_error);
        }
    }

    /**
     * 没有网络或后台挂了时显示当前布局
     */
    private void showTip(String message, int iconResId) {
        // After each show method exactly one of list, loading view and tip is visible, and the
        // animation runs only with the loading view.
        listView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        tipText.setText(message);
        tipImage.setImageResource(iconResId);
        loadingAnimation.stop();

    }

    /**
     * 显示数据List
     */
    private void showList() {
        listView.setVisibility(View.VISIBLE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    /**
     * 显示开始加载数据时的动画
     */
    private void showLoading() {
        listView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.start();
    }

    private void showEmpty() {
        listView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        // Reuses the tip layout with empty-state text and icon; a tap on it still retries through
        // onClick.
        tipText.setText(R.string.tip_layout_toady_zhibo_no_live);
        tipImage.setImageResource(R.drawable.today_zhibo_empty_icon);
        loadingAnimation.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name to measure time spent on this
        // page.
        com.umeng.analytics.MobclickAgent.onPageStart("TodayBroadFragment"); //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("TodayBroadFragment"); //统计时长
    }
}
