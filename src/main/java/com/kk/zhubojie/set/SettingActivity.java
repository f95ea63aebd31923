/*
 * Settings screen with entries for push settings, update check, feedback, about, cache clearing, a
 * mobile-data playback toggle and logout. Requests are posted with postEmptyToWorker and handled
 * in onWorkerMessage, which posts result codes with postEmptyMessage that onMessage turns into
 * view changes and dialogs. The checking flag separates an update check the user starts, which
 * reports its outcome in dialogs, from the silent check posted from initViews, which mainly
 * updates the new-version marker. A single NoNetDialog is reused for the loading, error, success
 * and updating states, and onMessage dismisses it before handling each message.
 */
package com.kk.zhubojie.set;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.app.UpdateChecker;
import com.kk.zhubojie.app.UpdateChecker.UpdateInfo;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.dialog.UpdateDialog;
import com.kk.zhubojie.mine.PushMsgSettingActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.XGPushUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.kk.zhubojie.xg_push.MessageReceiver;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.util.ValueHolder;
import com.zaltatro.framework.service.ServiceBridge;

import java.io.File;
import java.io.IOException;

public class SettingActivity extends BaseUmengFragmentActivity implements
        View.OnClickListener {

    private RelativeLayout pushSettingLayout, checkUpdateLayout, feedbackLayout, aboutLayout, clearCacheLayout, wifiLayout;

    private Button exitButton;

    private TextView titleText;

    private ImageView backImage;


    /**
     * True from the moment the user taps the update row until an outcome handler resets it;
     * onWorkerMessage and onMessage both read it to decide whether to report results.
     */
    private boolean checking = false;// 是否由用户手动检查升级
    private UpdateChecker updateChecker;
    private NoNetDialog loadingDialog;

    private ToggleButton wifiToggle;
    private LinearLayout dividerLayout;
    /**
     * Stays 0 unless the starting intent carries an "accountId" extra; it is forwarded to the push
     * settings screen.
     */
    private int accountId;
    /**
     * hasNewVersion and noUpdateFound below mirror which marker the update row shows: the
     * new-version badge or the up-to-date text.
     */
    private int pendingRetries = 0;
    private boolean hasNewVersion = false;
    private boolean noUpdateFound = false;

    /**
     * msgCheckUpdate is both the worker request and the UI result that carries the UpdateInfo in
     * msg.obj.
     */
    private final int msgCheckUpdate = 101;
    /**
     * Shares the value 101 with msgCheckUpdate, so posting it from initViews lands in the
     * msgCheckUpdate case with checking still false.
     */
    private final int msgCheckUpdateAlt = 101;
    /**
     * Codes 102 to 108 are results posted back to onMessage; 201 and 203 are worker requests whose
     * results are 202 and 204. The raw codes 1 to 4 and 403 are handled in the switches as well.
     */
    private final int msgNoUpdate = 102;
    private final int msgNetError = 103;
    private final int msgUpdating = 104;
    private final int msgUnused = 105;
    private final int msgRefresh = 106;
    private final int msgServerError = 107;
    private final int msgUpToDate = 108;
    private final int msgLogout = 201;
    private final int msgLogoutDone = 202;
    private final int msgClearCache = 203;
    private final int msgCacheCleared = 204;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        Intent intent = getIntent();
        if (intent.hasExtra("accountId")) {
            accountId = intent.getIntExtra("accountId", 0);
        }

        initViews();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        titleText.setText("设置");
        pushSettingLayout = (RelativeLayout) findViewById(R.id.push_setting);
        checkUpdateLayout = (RelativeLayout) findViewById(R.id.checkUpdate);
        feedbackLayout = (RelativeLayout) findViewById(R.id.feedback);
        aboutLayout = (RelativeLayout) findViewById(R.id.about);
        clearCacheLayout = (RelativeLayout) findViewById(R.id.deletecache_layout);
        exitButton = (Button) findViewById(R.id.exit);
        backImage = (ImageView) findViewById(R.id.client_layer_back_button);
        wifiLayout = (RelativeLayout) findViewById(R.id.setting_av_wifi_layout);
        wifiToggle = (ToggleButton) findViewById(R.id.setting_av_wifi_btn);
        dividerLayout = (LinearLayout) findViewById(R.id.divider_linear);
        // The logout button, the divider and the push-setting entry appear only for a logged-in
        // user, and only then does the push entry get a click listener.
        if (UserManager.isLoggedIn()) {
            exitButton.setVisibility(View.VISIBLE);
            dividerLayout.setVisibility(View.VISIBLE);
            pushSettingLayout.setVisibility(View.VISIBLE);
            pushSettingLayout.setOnClickListener(this);
        } else {
            exitButton.setVisibility(View.GONE);
            dividerLayout.setVisibility(View.GONE);
            pushSettingLayout.setVisibility(View.GONE);
        }

        // The toggle starts out matching the stored preference.
        boolean bln = SessionPrefs.getPreferences().isWifiFlowOnSetting();
        if (bln) {
            wifiToggle.setChecked(true);
        } else {
            wifiToggle.setChecked(false);
        }

        updateChecker = new UpdateChecker(this);
        checkUpdateLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        clearCacheLayout.setOnClickListener(this);
        wifiLayout.setOnClickListener(this);
        // Silent update check at startup; checking is false, so most failures post nothing.
        postEmptyToWorker(msgCheckUpdateAlt);
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            // Codes 1 and 3 register or unregister the stored push device token, update the push
            // preference, and post 2 or 4 for the success dialog.
            case 1:
                String deviceToken = ZhuBoJiePrefs.getDeviceToken();
                XGPushUtil.registerDeviceToken(deviceToken);
                ZhuBoJiePrefs.setDeviceToken(deviceToken);
                ZhuBoJiePrefs.enablePush();
                postEmptyMessage(2);
                break;
            case 3:
                XGPushUtil.unregisterDeviceToken(ZhuBoJiePrefs.getDeviceToken());
                ZhuBoJiePrefs.disablePush();
                postEmptyMessage(4);
                break;
            case msgCheckUpdate:
                try {
                    // A positive state ends the check here: a manual check posts msgUpdating,
                    // while a silent one posts msgUpToDate, which shows the new-version badge.
                    int state = ServiceBridge.queryState(ValueHolder.getValue());
                    if(state > 0) {
                        if(checking) {
                            postEmptyMessage(msgUpdating);
                        }
                        else {
                            postEmptyMessage(msgUpToDate);
                        }
                        return;
                    }
                    // 手动检查时先判断是否有网络
                    if (!ToolUtils.isNetworkAvailable(this) && checking) {
                        postEmptyMessage(msgNetError);
                        return;
                    }
                    UpdateInfo info = updateChecker.fetchUpdateInfo();
                    // For a manual check a non-200 status is mapped to a message: 403 posts 403,
                    // any other status of 400 or above posts msgServerError, and the rest post
                    // msgNetError. For example 500 gives msgServerError and 304 gives msgNetError.
                    if (info == null
                            || info.getStatus() != 200) {
                        if (checking) {
                            int resultCode = info.getStatus();
                            System.out.println("resultCode=" + resultCode);
                            if (resultCode == 403) {
                                postEmptyMessage(403);
                            } else if (resultCode >= 400 && resultCode != 403) {
                                postEmptyMessage(msgServerError);
                            }else {
                                postEmptyMessage(msgNetError);
                            }
                        }
                        return;
                    }
                    // Posted for both manual and silent checks, so the row's up-to-date marker is
                    // refreshed either way.
                    if (!info.hasUpdate()) {
                        postEmptyMessage(msgNoUpdate);
                        return;
                    }
                    // Sends the fetched UpdateInfo as msg.obj so that onMessage can build the
                    // update dialog from it.
                    sendMessage(handler.obtainMessage(msgCheckUpdate, info));
                } catch (IOException e) {
                    if (checking) {
                        postEmptyMessage(msgNetError);
                    }
                    e.printStackTrace();
                    return;
                } catch (ApiException e) {
                    // Unlike the IOException path, this path also resets checking before posting
                    // the error.
                    e.printStackTrace();
                    if (checking) {
                        checking = false;
                        postEmptyMessage(msgNetError);
                    }
                    return;
                }
                break;
            case msgLogout:
                // Logout order: unregister the device token, unregister push for the application
                // context, notify the message receiver, then post msgLogoutDone so the UI side
                // finishes the logout.
                XGPushUtil.unregisterDeviceToken(ZhuBoJiePrefs.getDeviceToken());//反注册推送
                XGPushUtil.unregisterPush(ZhuBoJieApplication.getInstance2().getApplicationContext());
                MessageReceiver.onLogout();
                postEmptyMessage(msgLogoutDone);
                break;
            case msgClearCache:
                // Deletes the cache directory, then posts msgCacheCleared, which closes the
                // "清理中..." dialog.
                FileUtil.deleteRecursively(StoragePath.cacheDir);
                postEmptyMessage(msgCacheCleared);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMessage(Message msg) {
        // Closing the shared dialog first means a loading dialog from a tap is gone before any
        // result dialog or view change.
        dismissDialog();
        switch (msg.what) {
            case 2:
                showSuccessDialog("绑定成功");
                break;
            case 4:
                showSuccessDialog("取消绑定成功");
                break;
            case msgCheckUpdate:
                // Shows the new-version badge and hides the up-to-date text; the update dialog
                // follows only for a manual check.
                if (null != checkUpdateLayout) {
                    checkUpdateLayout.findViewById(R.id.new_apk_promote).setVisibility(View.VISIBLE);
                    checkUpdateLayout.findViewById(R.id.reflash_text).setVisibility(View.GONE);

                    hasNewVersion = true;
                    noUpdateFound = false;
                }
                if (checking && !isFinishing()) {
                    final UpdateInfo info = (UpdateInfo) msg.obj;
                    // The dialog is built once from the first UpdateInfo it receives; later checks
                    // reuse that same dialog.
                    if (updateDialog == null) {
                        updateDialog = new UpdateDialog(this, info, false);
                    }
                    // The dialog is shown 50 ms later, and only if the activity is not finishing
                    // and the dialog is not already showing. checking stays true until then, and a
                    // must-update tag of 1 makes the dialog impossible to dismiss by back or
                    // outside tap.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(!isFinishing() && !updateDialog.isShowing()) {
                                if (info.getMustUpdateTag() == 1) {
                                    updateDialog.setCancelable(false);
                                    updateDialog.setCanceledOnTouchOutside(false);
                                }
                                updateDialog.show();
                                checking = false;
                            }
                        }
                    }, 50);
                }
                break;
            case msgNoUpdate:
                // Also hides the right-arrow view, leaving only the up-to-date text in the row.
                if (null != checkUpdateLayout) {
                    checkUpdateLayout.findViewById(R.id.new_apk_promote).setVisibility(View.GONE);
                    checkUpdateLayout.findViewById(R.id.rigth_view).setVisibility(View.GONE);
                    checkUpdateLayout.findViewById(R.id.reflash_text).setVisibility(View.VISIBLE);

                    hasNewVersion = false;
                    noUpdateFound = true;
                }
                if (checking) {
                    checking = false;
                    String tip = getString(R.string.no_reflash);
                    showSuccessDialog(tip);
                }
                break;
            case msgNetError:
                // Shows the no-network face dialog and ends the manual check.
                if (!isFinishing()) {
                    checking = false;
                    String tip = getString(R.string.unite_net_error);
                    showNoNetDialog(tip);
                }
                break;
            case msgServerError: {
                String tip = getString(R.string.server_error);
                showNoNetDialog(tip);
                break;
            }
            case msgUpdating:
                if (!isFinishing()) {
                    checking = false;
                    String tip = getString(R.string.updating);
                    showUpdatingDialog(tip);
                }
                break;
            case msgUpToDate:
                // Sets the same markers as a found update, but opens no dialog.
                if (null != checkUpdateLayout) {
                    checkUpdateLayout.findViewById(R.id.new_apk_promote).setVisibility(View.VISIBLE);
                    checkUpdateLayout.findViewById(R.id.reflash_text).setVisibility(View.GONE);

                    hasNewVersion = true;
                    noUpdateFound = false;
                }
                break;
            case msgRefresh:
                dismissDialog();
                break;
            case msgLogoutDone:
                // The logout broadcast goes out before the user state is cleared, then the login
                // screen opens and this screen closes.
                sendBroadcast(new Intent("com.kk.zhubojie.login.out"));
                UserManager.logout();
                UserManager.openLogin(this);
                finish();
                break;
            case msgCacheCleared:
                dismissDialog();
                ToolUtils.showToast(this, "缓存已清除");
                break;
            // A 403 from a manual check closes the shared dialog and shows the loading dialog from
            // UiUtil instead.
            case 403:
                dismissDialog();
                UiUtil.showLoadingDialog(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.client_layer_back_button:
                finish();
                break;
            case R.id.push_setting:
                Intent intent = new Intent(this, PushMsgSettingActivity.class);
                intent.putExtra("accountId", accountId);
                startActivity(intent);
                break;
            case R.id.setting_av_wifi_layout:
                // Turning the option off needs confirmation, and only when both the toggle and the
                // stored preference are on; any other state turns it on directly and stores true.
                if (wifiToggle.isChecked() && SessionPrefs.getPreferences().isWifiFlowOnSetting()) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(this);
                    confirmDialog.setContentText("关闭后，使用流量播放视频、音频将不再提醒");
                    confirmDialog.setCanceledOnTouchOutside(true);
                    confirmDialog.setSureListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            wifiToggle.setChecked(false);
                            SessionPrefs.getPreferences().setWifiFlowOnSetting(false);
                            AnalyticsHelper.onEvent(SettingActivity.this, "setting_only_wifi_off_click");
                        }
                    });
                    confirmDialog.show();
                } else {
                    wifiToggle.setChecked(true);
                    SessionPrefs.getPreferences().setWifiFlowOnSetting(true);
                    AnalyticsHelper.onEvent(SettingActivity.this, "setting_only_wifi_on_click");
                }
                break;
            case R.id.checkUpdate:
                // checking is set before the request is posted, so the worker treats this as a
                // manual check.
                checking = true;
                showLoadingDialog("检测中...");
                postEmptyToWorker(msgCheckUpdate);
                break;
            case R.id.feedback:
                AnalyticsHelper.onEvent(SettingActivity.this, "feedback_click_count");
                startActivity(new Intent(this, ConversationActivity.class));
                break;
            case R.id.deletecache_layout:
                AnalyticsHelper.onEvent(SettingActivity.this, "clear_cache_click_count");
                try {
                    // The size is measured before asking; any exception here is only logged, and
                    // no dialog or toast appears.
                    long cacheSize = FileUtil.getDirectorySize(new File(StoragePath.cacheDir));

                    // A zero size skips the confirm dialog and shows the "nothing to clear" toast
                    // instead.
                    if (cacheSize > 0) {
                        String size = FileUtil.formatFileSize(cacheSize);
                        System.out.println("size=" + size);
                        ConfirmDialog cacheConfirmDialog = new ConfirmDialog(this);
                        cacheConfirmDialog.setContentText("确定要清除" + size + "缓存吗？");
                        cacheConfirmDialog.setCanceledOnTouchOutside(true);
                        cacheConfirmDialog
                                .setSureListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The loading dialog stays up until msgCacheCleared
                                        // dismisses it.
                                        showLoadingDialog("清理中...");
                                        postEmptyToWorker(msgClearCache);
                                    }
                                });
                        cacheConfirmDialog.show();
                    } else {
                        ToolUtils.showToast(SettingActivity.this, "没有缓存需要清除！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.about:
                startActivity(new Intent(this, AboutActivity.class));
                break;
            case R.id.exit:
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setContentText("确定要退出登录吗？");
                confirmDialog.setCanceledOnTouchOutside(true);
                confirmDialog.setSureListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logout runs without a loading dialog; msgLogoutDone then closes this
                        // screen.
                        postEmptyToWorker(msgLogout);


                    }
                });
                confirmDialog.show();
                break;
            default:
                break;
        }
    }

    UpdateDialog updateDialog = null;

    /**
     * The four show methods share loadingDialog: each dismisses it if it is showing, then
     * reconfigures it. The loading state cannot be cancelled by an outside tap, does not
     * auto-dismiss, and shows the spinner without a face.
     */
    private void showLoadingDialog(String tip) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setAutoDismiss(false);
        loadingDialog.hideFace();
        loadingDialog.showLoading();
        loadingDialog.setNoNetText(tip);
        loadingDialog.show();
    }

    /**
     * Error state: cancellable, auto-dismissing, with the no-network face and no spinner.
     */
    private void showNoNetDialog(String tip) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setAutoDismiss(true);
        loadingDialog.hideLoading();
        loadingDialog.showFace();
        loadingDialog.setFaceImage(R.drawable.no_net_face);
        loadingDialog.setNoNetText(tip);
        loadingDialog.show();
    }

    /**
     * Success state: same behaviour as the error state, but with the success face.
     */
    private void showSuccessDialog(String tip) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setAutoDismiss(true);
        loadingDialog.hideLoading();
        loadingDialog.showFace();
        loadingDialog.setFaceImage(R.drawable.success_face);
        loadingDialog.setNoNetText(tip);
        loadingDialog.show();
    }

    /**
     * Updating state: auto-dismissing text only, with neither a spinner nor a face.
     */
    private void showUpdatingDialog(String tip) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setAutoDismiss(true);
        loadingDialog.hideLoading();
        loadingDialog.hideFace();
        loadingDialog.setNoNetText(tip);
        loadingDialog.show();
    }

    /**
     * Null check, because nothing creates loadingDialog until one of the show methods runs.
     */
    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }


    /**
     * Maps the checked state to worker codes: checked posts 1 to register push, unchecked posts 3
     * to unregister it.
     */
    CompoundButton.OnCheckedChangeListener wifiListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                postEmptyToWorker(1);
            } else {
                postEmptyToWorker(3);
            }
        }
    };
}
