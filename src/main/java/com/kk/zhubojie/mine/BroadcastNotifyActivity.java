/*
 * Screen for creating, editing or cancelling one live-broadcast start notice: a short text, a
 * start and end time each on today or tomorrow, and an optional picture. At startup it asks
 * NoticeApi for the user's notices through worker message 101. When onMessage gets loadDoneWhat,
 * it fills the form from the first notice, or keeps the defaults that initDefaultTimes built from
 * saved preferences. Save sends worker message 9 (update) or 1 (create), and cancel sends 7
 * (delete). Each worker handler replies with a numeric code that onMessage turns into a dialog, an
 * error tip or a delayed finish. The original* snapshots let confirmLeave tell whether anything
 * was edited.
 */
package com.kk.zhubojie.mine;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.praise.NoticeApi;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.model.AllNoticeResult;
import com.kk.zhubojie.model.LivePreview;
import com.kk.zhubojie.model.NoticeRequest;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.DateUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.utils.DialogUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import multi_image.ImageDetailActivity;

/**
 * Two numeric channels are in use: postEmptyToWorker codes handled in onWorkerMessage (101 load, 1
 * create, 9 update, 7 delete), and postEmptyMessage codes handled in onMessage (results, errors
 * and screen states).
 */
public class BroadcastNotifyActivity extends BaseUmengFragmentActivity
        implements View.OnClickListener {

    /**
     * Request code for CustomCameraActivity in onActivityResult. It is unrelated to worker message
     * 101, which travels on a different channel.
     */
    private final int photoRequestCode = 101;

    /**
     * Message code posted by the load step in onWorkerMessage once existingNotice has been set,
     * whether to a notice or to null. It switches the screen from loading to content.
     */
    private final int loadDoneWhat = 201;

    /**
     * Only one of contentLayout, loadingLayout and tipLayout is visible at a time; showLoading,
     * showError and showContent switch between them.
     */
    private RelativeLayout contentLayout;
    private LinearLayout loadingLayout;
    private LinearLayout tipLayout;

    private AnimationDrawable loadingAnimation;
    private TextView tipText;
    private ImageView tipImage;

    /* Dialog */
    private MenuDialog menuDialog;

    /**
     * Each time has an "HH:mm" text and a day label. The time text is later split on ':' by
     * showTimePicker, checkTimeRange and the submit methods, so it must always hold that format.
     */
    RelativeLayout startLayout, endLayout;
    TextView startTimeText, endTimeText;
    TextView startDayText, endDayText;

    /* 当前正在编辑的是 开始/结束 */
    boolean isEditingStart = false;

    /**
     * remainingCount is written by the text watcher on every change and is 20 minus the trimmed
     * text length, so it goes negative when the text is too long.
     */
    private EditText notifyEdit;
    private TextView countText;
    public int remainingCount;
    private TextView cancelButton;

    private TextView titleText;
    private ImageView backButton;
    private ImageView saveButton;

    private LinearLayout addAnchorLayout;
    private ImageView anchorImage;
    private DisplayImageOptions imageOptions;
    private TextView photoLoadingText;

    /**
     * True only after a picture has been copied into tempPicPath during this session. It decides
     * whether submit uploads tempPicPath and whether the preview shows tempPicPath or the notice's
     * remote URL.
     */
    private boolean hasNewPicture = false;
    /**
     * Working copy of the chosen or captured picture. Picture sources are copied here so that
     * preview and upload read one fixed path.
     */
    String tempPicPath = StoragePath.anchorNotifyDir + "/anchor_temp_notify_1.jpg";
    /**
     * Scratch file holding the compressed upload; it is deleted right after uploadImage returns.
     */
    String compressedPicPath = StoragePath.anchorNotifyDir + "/anchor_temp_notify_dest.jpg";

    /**
     * Null means create mode and non-null means edit mode. The load step sets it from the first
     * item returned by getNotices, and it is read by the save, delete, preview and result-message
     * code.
     */
    private LivePreview existingNotice = null;

    /**
     * Day offsets are 0 for today and 1 for tomorrow. They are added as whole days of minutes in
     * checkTimeRange and pick the date part in the submit methods.
     */
    private int startDayOffset = 0;
    private int endDayOffset = 0;
    /**
     * Snapshots of the form as first shown, compared by confirmLeave. They are set by
     * initDefaultTimes and overwritten by showExistingNotice when a notice exists; originalText
     * stays "" in create mode.
     */
    private String originalText = "";
    private String originalStartDay, originalStartTime, originalEndDay, originalEndTime;

    MusicAlarmPickerDialog timePickerDialog;
    /**
     * Current time plus two minutes, computed in initDefaultTimes and passed to every new time
     * picker.
     */
    private int defaultHour, defaultMinute;

    /**
     * Path CustomCameraActivity is told to save to. openCamera deletes it before each launch, so a
     * leftover file is never mistaken for a new photo.
     */
    public static final String noticePicPath =
            StoragePath.anchorNotifyDir + "/anchor_tmp_notice_pic.jpg";

    /**
     * Built by submitNewNotice or submitModifiedNotice and read later by buildResultMessage when
     * the success message arrives, so it must be set before codes 2 or 10 are handled.
     */
    NoticeRequest noticeRequest = null;

    /**
     * Builds the views and default times first, then shows the loading state and starts the notice
     * lookup. The tip layout retries this same pair of steps.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.broadcast_notify);
        System.out.println("onCreate.......");

        initViews();
        showLoading();
        postEmptyToWorker(101);
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.allcontent);
        loadingLayout = (LinearLayout) findViewById(R.id.loading_progressbar_root);
        loadingAnimation =
                (AnimationDrawable) loadingLayout.findViewById(R.id.loading_progressbar)
                        .getBackground();

        tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
        tipText = (TextView) findViewById(R.id.tip_textview);
        tipImage = (ImageView) findViewById(R.id.tip_imageview);
        tipLayout.setOnClickListener(this);

        startLayout = (RelativeLayout) findViewById(R.id.bn_start_rl);
        endLayout = (RelativeLayout) findViewById(R.id.bn_end_rl);
        startTimeText = (TextView) findViewById(R.id.start_text);
        startDayText = (TextView) findViewById(R.id.start_day_text);
        endTimeText = (TextView) findViewById(R.id.end_text);
        endDayText = (TextView) findViewById(R.id.end_day_text);
        countText = (TextView) findViewById(R.id.add_dynamic_number_textview);

        initDefaultTimes();

        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.photo_default)
                .showImageForEmptyUri(R.drawable.photo_default).showImageOnFail(R.drawable.photo_default)
                .cacheInMemory(true).cacheOnDisk(true).build();

        notifyEdit = (EditText) findViewById(R.id.bn_edit_notify_text);
        bindTextLimit(notifyEdit, countText, 20);

        cancelButton = (TextView) findViewById(R.id.bn_btn_cancel_notify);
        cancelButton.setOnClickListener(this);

        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        titleText.setText("设置开播通知");

        saveButton = (ImageView) findViewById(R.id.client_layer_help_button);
        saveButton.setImageResource(R.drawable.save_btn_selector);
        saveButton.setOnClickListener(this);

        addAnchorLayout = (LinearLayout) findViewById(R.id.add_anchor_img);
        addAnchorLayout.setClickable(true);
        addAnchorLayout.setOnClickListener(this);

        anchorImage = (ImageView) findViewById(R.id.show_anchor_img);
        anchorImage.setOnClickListener(this);
        photoLoadingText = (TextView) findViewById(R.id.photo_loading_txt);
        photoLoadingText.setText("上传预告图片");

        startLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isEditingStart = true;
                showTimePicker();
            }
        });

        endLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isEditingStart = false;
                showTimePicker();
            }
        });

    }

    /**
     * 输入框字数监听器
     * 
     * @param editText 编辑输入框
     * @param countText 计数文本
     * @param count 最大长度
     */
    private void bindTextLimit(final EditText editText, final TextView countText,
            final int count) {

        // The watcher only updates the counter; it does not block input, and length limits are
        // enforced again in the submit methods.
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int lengthAfter) {
                String tagText = editText.getText().toString().trim();

                // Example with count 20: trimmed text "hello" gives 15 in the normal colour, and
                // exactly 20 characters gives 0, which already uses the limit colour.
                remainingCount = count - tagText.length();

                if (remainingCount > 0) {
                    countText.setTextColor(getResources().getColor(R.color.normal_color));
                } else {
                    countText.setTextColor(getResources().getColor(R.color.limit_color));
                }

                countText.setText("" + remainingCount);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 显示时间选择的Dialog
     */
    private void showTimePicker() {
        // A new dialog is built on every open, so each one starts from the current text of the
        // time being edited.
        timePickerDialog = new MusicAlarmPickerDialog(this, defaultHour, defaultMinute);
        timePickerDialog.setCancelable(true);
        String time = "";
        int day = 0;
        if (isEditingStart) {
            timePickerDialog.setTitle("设置开始时间");
            time = startTimeText.getText().toString();
            day = startDayOffset;
        } else {
            timePickerDialog.setTitle("设置结束时间");
            time = endTimeText.getText().toString();
            day = endDayOffset;
        }

        // Takes "HH:mm" from the label, e.g. "09:05" gives hour 9 and minute 5 through
        // Integer.valueOf.
        String[] startStr = time.split(":");
        String hour = startStr[0];
        String minute = startStr[1];
        // The current day offset is handed to the dialog before its style is initialised, so the
        // dialog opens on the same day the label shows.
        timePickerDialog.setDay(day);
        timePickerDialog.initDialogStyle();
        timePickerDialog.setHour(Integer.valueOf(hour));
        timePickerDialog.onHourChanged();
        timePickerDialog.setMinute(Integer.valueOf(minute));
        timePickerDialog.onMinuteChanged();
        timePickerDialog.setOkText("确定");
        timePickerDialog.setCancelText("取消");

        // The listener reads isEditingStart when OK is pressed, so it writes back to whichever
        // time opened the dialog.
        timePickerDialog.setOkListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newTime = timePickerDialog.getTime();
                int day = timePickerDialog.getDay();
                // An empty time from the dialog leaves both labels and offsets unchanged.
                // Otherwise day 0 is labelled today and any other value tomorrow.
                if (!TextUtils.isEmpty(newTime)) {
                    if (isEditingStart) {
                        startTimeText.setText(newTime);
                        startDayOffset = day;
                        String dayText = day == 0 ? "今天" : "明天";
                        startDayText.setText(dayText);
                    } else {
                        endTimeText.setText(newTime);
                        endDayOffset = day;
                        String dayText = day == 0 ? "今天" : "明天";
                        endDayText.setText(dayText);
                    }
                }
            }
        });

        timePickerDialog.showWithAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // 返回按钮
            case R.id.client_layer_back_button: {
                confirmLeave();
                break;
            }

            // Save chooses update or create only by whether existingNotice was loaded. Validation
            // and network work both happen on the worker side.
            case R.id.client_layer_help_button: {
                if (existingNotice != null) {
                    postEmptyToWorker(9);
                } else {
                    postEmptyToWorker(1);
                }
                break;
            }

            // 添加预告图片
            case R.id.add_anchor_img:
            case R.id.show_anchor_img: {
                // A visible preview means a picture is present. Tapping opens it in
                // ImageDetailActivity with request code 103, which can delete it; otherwise the
                // camera menu is shown.
                if (anchorImage.getVisibility() == View.VISIBLE) {
                    ArrayList<String> paths = new ArrayList<String>();
                    if (hasNewPicture) {
                        paths.add(tempPicPath);
                    } else {
                        // With no new picture, the preview comes from the loaded notice's remote
                        // URL.
                        paths.add(existingNotice.getPicUrl());
                    }
                    // The same one-item list is passed as both arguments of setImageLists, and
                    // position 0 is opened.
                    ImageDetailActivity.setImageLists(paths, paths);
                    Intent intent = new Intent(this, ImageDetailActivity.class);
                    intent.putExtra("isEditModel", true);
                    intent.putExtra("showImgPosition", 0);
                    startActivityForResult(intent, 103);
                    overridePendingTransition(R.anim.disappear_bottom_right_in,
                            R.anim.disappear_bottom_right_out);
                } else {
                    showMenu();
                }
                break;
            }
            // 取消通知
            case R.id.bn_btn_cancel_notify: {
                // Confirming shows a blocking loading dialog and posts delete message 7. The
                // result arrives later as 8 on success or as an error code.
                final ActionDialog dialog = new ActionDialog(this);
                dialog.setContentText("是否取消本次开播通知？");
                dialog.setSureListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        DialogUtil.showNonCancelableLoading(BroadcastNotifyActivity.this,
                                R.string.action_doing);
                        postEmptyToWorker(7);

                    }
                });
                dialog.setCancelListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The confirmation dialog is shown 700 ms after the click through the activity
                // handler, not at once.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        dialog.show();
                    }
                }, 700);
                break;
            }

            // 拍照
            case R.id.menu_fromCamera: {
                // The menu is dismissed after the camera is launched, and only if it is still
                // showing.
                openCamera();
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                break;
            }
            case R.id.cancel:
                menuDialog.dismiss();
                break;
            // The retry tip repeats the startup load: loading state, then worker message 101.
            case R.id.tip_layout:
                showLoading();
                postEmptyToWorker(101);
                break;
            default:

                break;
        }
    }

    /**
     * Leaves at once when the trimmed text, every day label and every time label match their
     * snapshots and no new picture was added. Otherwise it asks before discarding.
     */
    private void confirmLeave() {
        // Any single difference, including only a day label switching between today and tomorrow,
        // triggers the discard prompt.
        if (notifyEdit.getText().toString().trim().equals(originalText) && !hasNewPicture
                && startDayText.getText().toString().trim().equals(originalStartDay)
                && startTimeText.getText().toString().trim().equals(originalStartTime)
                && endDayText.getText().toString().trim().equals(originalEndDay)
                && endTimeText.getText().toString().trim().equals(originalEndTime)) {
            finish();
        } else {
            final ActionDialog dialog = new ActionDialog(this);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentText("确定放弃编辑？");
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
                    finish();
                }
            });
            dialog.show();
        }
    }

    /* 打开照相机 */
    public void openCamera() {
        // The notice directory is created before use, because the camera output and both temp
        // pictures live in it.
        File dir = new File(StoragePath.anchorNotifyDir);
        if (!dir.exists()) {
            // 创建文件夹
            dir.mkdirs();
        }
        // Deleting the old output first means the later copy from noticePicPath fails unless the
        // camera wrote a new file.
        FileUtil.deleteRecursively(noticePicPath);

        // Without a camera, a toast is shown and no activity is started, so onActivityResult never
        // runs for this request.
        if (ToolUtils.hasCamera(this)) {
            Intent intent = new Intent(this, CustomCameraActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("maxNumPictures", 1);
            intent.putExtra("savePath", noticePicPath);
            startActivityForResult(intent, photoRequestCode);
        } else {
            ToolUtils.showToast((Context) this, (CharSequence) "没有摄像头");
        }
    }

    /* 菜单 */
    private void showMenu() {
        // The menu dialog and its content view are built once and reused. Both buttons route back
        // to this activity's onClick.
        if (menuDialog == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.menu, null);
            TextView cancelBtn = (TextView) contentView.findViewById(R.id.cancel);
            TextView fromCamera = (TextView) contentView.findViewById(R.id.menu_fromCamera);
            cancelBtn.setOnClickListener(this);
            fromCamera.setOnClickListener(this);
            menuDialog = MenuDialog.create(this, contentView);
        }
        // Calling show only when hidden avoids stacking a second show on an open menu.
        if (!menuDialog.isShowing()) {
            menuDialog.show();
        }
    }

    /* 回调 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code ends in the same display state on success: add layout gone, preview
        // visible and hasNewPicture set.
        switch (requestCode) {
            // resultCode is not read; a null Intent means nothing was returned.
            case photoRequestCode:
                if (data != null) {
                    // The camera result has two paths. With isFromLib true, the picked file from
                    // listPaths is copied on a background thread; otherwise the photo already
                    // written to noticePicPath is copied on the UI thread.
                    boolean bool = data.getBooleanExtra("isFromLib", false);
                    if (bool) {
                        final Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            ArrayList<String> listPath = bundle
                                    .getStringArrayList("listPaths");
                            // Only the first entry is used, matching the single picture the camera
                            // was asked for.
                            final String picPath = listPath.get(0);
                            if (!TextUtils.isEmpty(picPath)) {
                                photoLoadingText.setText("图片加载中...");
                                addAnchorLayout.setClickable(false);
                                // The copy and bitmap decode run off the UI thread, and all view
                                // changes are posted back with runOnUiThread. The add layout is
                                // made unclickable meanwhile so a second pick cannot start during
                                // the copy.
                                new Thread(new Runnable() {
                                    public void run() {
                                        int state = FileUtil.copyFile(picPath, tempPicPath);
                                        // copyFile returning 0 is treated as success. On any other
                                        // value the add layout becomes clickable again and its
                                        // label is restored.
                                        if (state == 0) {
                                            final Bitmap bitmap =
                                                    loadBitmap(tempPicPath, true);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addAnchorLayout.setVisibility(View.GONE);
                                                    anchorImage.setVisibility(View.VISIBLE);
                                                    anchorImage.setImageBitmap(bitmap);
                                                    hasNewPicture = true;
                                                }
                                            });
                                            AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                                                    "mine_notice_upload_pic");
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addAnchorLayout.setClickable(true);
                                                    photoLoadingText.setText("上传预告图片");
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }
                        // Returns so the library result does not fall through to the camera-file
                        // copy below.
                        return;
                    }
                    // Copies the camera's output into tempPicPath. Because openCamera deleted
                    // noticePicPath, a non-zero result means no new photo, and the view is left
                    // unchanged.
                    int picFlag = FileUtil.copyFile(noticePicPath, tempPicPath);
                    if (picFlag == 0) {
                        addAnchorLayout.setVisibility(View.GONE);
                        anchorImage.setVisibility(View.VISIBLE);
                        Bitmap bitmap = loadBitmap(tempPicPath, true);
                        anchorImage.setImageBitmap(bitmap);
                        hasNewPicture = true;
                        AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                                "mine_notice_upload_pic");
                    }
                }
                break;
            // Result with a single picPath string. It is copied in the background like the library
            // case, but a failed copy leaves the add layout unclickable and showing the loading
            // label.
            case 102:
                if (data != null) {
                    final Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final String picPath = bundle.getString("picPath");
                        if (!TextUtils.isEmpty(picPath)) {
                            photoLoadingText.setText("图片加载中...");
                            addAnchorLayout.setClickable(false);
                            new Thread(new Runnable() {
                                public void run() {
                                    int state = FileUtil.copyFile(picPath, tempPicPath);
                                    if (state == 0) {
                                        final Bitmap bitmap =
                                                loadBitmap(tempPicPath, true);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                addAnchorLayout.setVisibility(View.GONE);
                                                anchorImage.setVisibility(View.VISIBLE);
                                                anchorImage.setImageBitmap(bitmap);
                                                hasNewPicture = true;
                                            }
                                        });

                                        AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                                                "mine_notice_upload_pic");
                                    }
                                }
                            }).start();
                        }
                    }
                }
                break;
            // Result from ImageDetailActivity. A non-empty deletePic resets the form to the
            // no-picture state.
            case 103:
                if (data != null) {
                    String deletePic = data.getStringExtra("deletePic");
                    if (!TextUtils.isEmpty(deletePic)) {
                        addAnchorLayout.setVisibility(View.VISIBLE);
                        addAnchorLayout.setClickable(true);
                        photoLoadingText.setText("上传预告图片");
                        anchorImage.setVisibility(View.GONE);
                        hasNewPicture = false;
                        // Blanking the loaded notice's URL stops submitModifiedNotice from reusing
                        // the old remote picture.
                        if (existingNotice != null) {
                            existingNotice.setPicUrl("");
                        }

                    }
                }
                break;
            default:

                break;
        }

    }

    /**
     * Runs the UI side of every code posted back from the load, submit and delete steps. 12 and 13
     * are load errors shown in the tip layout, and the rest are dialogs or success handling.
     */
    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            // 13 is a server error during load (an error code of 400 or more other than 403), and
            // 12 covers any lower code.
            case 13:
                showError();
                tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
                tipText.setText(getResources().getString(R.string.tip_layout_server_error));
                break;

            case 12:
                showError();
                tipImage.setImageResource(R.drawable.tips_layout_network_error_icon);
                tipText.setText(getResources().getString(R.string.tip_layout_net_error));
                break;
            // Load finished: show the form, then fill it from existingNotice if one was found.
            case loadDoneWhat:

                showContent();
                showExistingNotice();
                break;

            // 2 (created), 10 (updated) and 8 (deleted) all broadcast the same update action,
            // store the current times as the next defaults, show a message and finish after 1500
            // ms.
            case 2: {
                sendBroadcast(new Intent("com.kk.zhubojie.notice.info.update"));
                saveTimeSettings();
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_publish_sucess");
                DialogUtil.showLoadingMessage(BroadcastNotifyActivity.this, buildResultMessage());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                break;
            }
            case 10: {
                sendBroadcast(new Intent("com.kk.zhubojie.notice.info.update"));
                saveTimeSettings();
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_modify_sucess");
                DialogUtil.showLoadingMessage(BroadcastNotifyActivity.this, buildResultMessage());
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                break;
            }
            case 8: {
                sendBroadcast(new Intent("com.kk.zhubojie.notice.info.update"));
                saveTimeSettings();
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this, "mine_notice_del_sucess");
                DialogUtil.showLoadingResMessage(BroadcastNotifyActivity.this,
                        R.string.notice_cancel_success);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 1500);
                break;
            }
            // A non-empty string in msg.obj is a server description for codes 10008 to 10010 and
            // is shown as is. Without one, the generic server-error string is shown.
            case 4: {
                String error = (String) msg.obj;
                if (TextUtils.isEmpty(error)) {
                    DialogUtil.showLoadingNoOutsideCancel(this, R.string.server_error);
                } else {
                    DialogUtil.showDialogMessage(this, error);
                }
                break;
            }
            case 6: {
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.dynamic_text_too_short);
                break;
            }
            case 3: {
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.unite_net_error);
                break;
            }
            // 301 is posted by checkTimeRange when the end is not after the start.
            case 301: {
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.time_start_more_end);
                break;
            }
            case 302: {
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.time_excess_limit);
                break;
            }
            // 403 from load, create, update or delete switches the screen to the server-error tip
            // and also calls UiUtil.showLoadingDialog.
            case 403:
                showError();
                tipImage.setImageResource(R.drawable.tips_layout_server_error_icon);
                tipText.setText(getResources().getString(R.string.tip_layout_server_error));
                UiUtil.showLoadingDialog(this);
                break;

            // Posted by the submit methods just before network work, showing a dialog that cannot
            // be cancelled.
            case 11: {
                DialogUtil.showNonCancelableLoading(this, R.string.action_doing);
                break;
            }
            default:

                break;
        }
    }

    /**
     * Handles messages posted with postEmptyToWorker and reports each outcome back only by posting
     * codes for onMessage. It does not touch views directly, apart from the submit methods reading
     * the form.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case 101: {
                final AllNoticeResult noticeResult =
                        NoticeApi.getNotices(UserManager.getCurrentUser().getUserId());
                // A non-empty list means edit mode with the first notice, and an empty list means
                // create mode. Both report loadDoneWhat.
                if (noticeResult.getItems() != null && noticeResult.getItems().size() > 0) {
                    existingNotice = noticeResult.getItems().get(0);
                    postEmptyMessage(loadDoneWhat);
                } else if (noticeResult.getItems() != null) {
                    existingNotice = null;
                    postEmptyMessage(loadDoneWhat);
                } else {
                    // A null list is a failure. Its error code string is parsed as an int: 403
                    // gives 403, other values of 400 or more give 13, and anything lower gives 12.
                    int errorCode = Integer.parseInt(noticeResult.getErrorCode());
                    if (errorCode == 403) {
                        postEmptyMessage(403);
                    } else if (errorCode >= 400 && errorCode != 403) {
                        super.postEmptyMessage(13);
                    } else {
                        super.postEmptyMessage(12);
                    }
                }
                break;
            }

            case 9: // 修改通知
                submitModifiedNotice();
                break;
            case 1: // 创建通知
                submitNewNotice();
                break;
            case 7: // 删除通知
                // Deletes the loaded notice by its id, so this path depends on existingNotice
                // being non-null. The cancel button is made visible only in showExistingNotice's
                // non-null branch.
                LookupEntry lookupEntry =
                        NoticeApi.deleteNotice(UserManager.getCurrentUser().getUserId(),
                                existingNotice.getId());
                // Only code 204 counts as deleted. Failures map as 403 to 403, 10008 to 10010 to 4
                // with the description, other codes of 400 or more to 4, and a null entry or a
                // lower code to 3.
                if (lookupEntry != null && lookupEntry.getCode() == 204) {
                    postEmptyMessage(8);
                } else {
                    AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                            "mine_notice_del_falure");
                    if (lookupEntry != null && lookupEntry.getCode() == 403) {
                        postEmptyMessage(403);
                    } else if (lookupEntry != null && lookupEntry.getCode() >= 10008
                            && lookupEntry.getCode() <= 10010) {
                        super.sendMessage(handler.obtainMessage(4, lookupEntry.getDescription()));
                    } else if (lookupEntry != null && lookupEntry.getCode() >= 400) {
                        super.postEmptyMessage(4);
                    } else {
                        super.postEmptyMessage(3);
                    }
                }
                break;
            default:

                break;
        }
    }

    /**
     * In create mode only the title and an analytics event change, so the defaults from
     * initDefaultTimes stay on screen.
     */
    private void showExistingNotice() {
        if (existingNotice == null) {
            titleText.setText("设置开播通知");
            AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this, "mine_notice_null_enter");
        } else {
            titleText.setText("修改开播通知");
            originalText = existingNotice.getContent();
            notifyEdit.setText(originalText);

            String startTime = existingNotice.getStartTime();

            // Server times use "yyyy-MM-dd'T'HH:mm:ss". Only "HH:mm" is shown, and the snapshot is
            // taken from that same formatted value.
            long start = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", startTime);
            originalStartTime = DateUtil.formatTime("HH:mm", start);
            startTimeText.setText(originalStartTime);
            // Compares only the day of month: the same day gives today and offset 0, and any other
            // day gives tomorrow and offset 1. For example, now on the 5th and start on the 6th
            // gives tomorrow.
            if (new Date().getDate() == new Date(start).getDate()) {
                startDayOffset = 0;
                startDayText.setText("今天");
                originalStartDay = "今天";
            } else {
                startDayOffset = 1;
                startDayText.setText("明天");
                originalStartDay = "明天";
            }

            String endTime = existingNotice.getEndTime();

            long end = DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", endTime);
            originalEndTime = DateUtil.formatTime("HH:mm", end);
            endTimeText.setText(originalEndTime);
            if (new Date().getDate() == new Date(end).getDate()) {
                endDayOffset = 0;
                endDayText.setText("今天");
                originalEndDay = "今天";
            } else {
                endDayOffset = 1;
                endDayText.setText("明天");
                originalEndDay = "明天";
            }
            // Records whether the notice is being opened after its start time (already live) or
            // before it.
            if (new Date().getTime() >= start) {
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_in_enter");
            } else {
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_before_enter");
            }
            // With a remote picture, the preview is shown. A decode of tempPicPath is set first,
            // then ImageLoader loads the URL into the same view, using photo_default while
            // loading, on an empty URI and on failure.
            if (!TextUtils.isEmpty(existingNotice.getPicUrl())) {
                addAnchorLayout.setVisibility(View.GONE);
                anchorImage.setVisibility(View.VISIBLE);
                Bitmap bitmap = loadBitmap(tempPicPath, true);
                anchorImage.setImageBitmap(bitmap);
                ImageLoader.getInstance().displayImage(existingNotice.getPicUrl(), anchorImage,
                        imageOptions);
            }
            // The cancel-notice button only appears in edit mode.
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /* 创建新通知 */
    private void submitNewNotice() {

        // Text must be 5 to 20 characters counting spaces, otherwise 6 is posted. The counter, by
        // contrast, uses the trimmed length.
        if (TextUtils.isEmpty(notifyEdit.getText().toString())
                || notifyEdit.getText().toString().length() < 5
                || notifyEdit.getText().toString().length() > 20) {
            super.postEmptyMessage(6);

        } else if (checkTimeRange()) {
            // 检查通过则提交

            super.postEmptyMessage(11);
            // checkTimeRange has passed at this point. A failed time check has already posted 301
            // and nothing is sent.
            noticeRequest = new NoticeRequest();
            String picUrl = "";
            // A new picture is compressed, uploaded, and the compressed file deleted before the
            // request is built. An empty URL posts 3, and an ApiException posts 4; both stop the
            // create.
            if (hasNewPicture) {
                try {
                    ToolUtils.compressAndSave(BroadcastNotifyActivity.this, tempPicPath,
                            compressedPicPath);
                    ServerApi serverApi = new ServerApi();
                    picUrl =
                            serverApi.uploadImage(String.valueOf(UserManager.getUserId()),
                                    compressedPicPath);
                    new File(compressedPicPath).delete();
                    if (TextUtils.isEmpty(picUrl)) {
                        super.postEmptyMessage(3);
                        return;
                    }
                } catch (ApiException e1) {
                    e1.printStackTrace();
                    super.postEmptyMessage(4);
                    return;
                }
            }
            // Date parts for today and tomorrow are taken now. Start and end become "yyyy-MM-dd
            // HH:mm:00" strings, using tomorrow's date when their offset is 1.
            Date date = new Date();
            SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdFormatter.format(date);

            // Adding one DAY_OF_MONTH through Calendar rolls over month and year ends correctly.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String strDate2 = sdFormatter.format(calendar.getTime());

            if (startDayOffset == 1) {
                noticeRequest.setStartTime(strDate2 + " " + startTimeText.getText().toString()
                        + ":00");
            } else {
                noticeRequest.setStartTime(strDate + " "
                        + startTimeText.getText().toString() + ":00");
            }

            if (endDayOffset == 1) {
                noticeRequest.setEndTime(strDate2 + " " + endTimeText.getText().toString() + ":00");
            } else {
                noticeRequest.setEndTime(strDate + " " + endTimeText.getText().toString() + ":00");
            }

            // The picture path is set only when an upload returned a URL, so a notice without a
            // picture sends none.
            if (!TextUtils.isEmpty(picUrl)) {
                noticeRequest.setPicPath(picUrl);
            }

            noticeRequest.setContent(notifyEdit.getText().toString());

            LookupEntry entry =
                    NoticeApi.createNotice(UserManager.getCurrentUser().getUserId(), noticeRequest);
            // Any code from 200 to 209 is success (2). Failures map like delete: 403 to 403, 10008
            // to 10010 to 4 with the description, other codes of 400 or more to 4, and a null
            // entry or a lower code to 3.
            if (entry != null && (entry.getCode() >= 200 && entry.getCode() < 210)) {
                postEmptyMessage(2);
            } else {
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_publish_falure");
                if (entry != null && entry.getCode() == 403) {
                    postEmptyMessage(403);
                } else if (entry != null && entry.getCode() >= 10008 && entry.getCode() <= 10010) {
                    super.sendMessage(handler.obtainMessage(4, entry.getDescription()));
                } else if (entry != null && entry.getCode() >= 400) {
                    super.postEmptyMessage(4);
                } else {
                    super.postEmptyMessage(3);
                }
            }

        }

    }

    /* 提交修改 */
    private void submitModifiedNotice() {
        // Same validation, upload and time formatting as submitNewNotice, plus the notice id. It
        // calls updateNotice and reports 10 on success.
        if (TextUtils.isEmpty(notifyEdit.getText().toString())
                || notifyEdit.getText().toString().length() < 5
                || notifyEdit.getText().toString().length() > 20) {

            super.postEmptyMessage(6);

        } else if (checkTimeRange()) {
            // 检查通过则提交

            super.postEmptyMessage(11);
            // Uses existingNotice throughout, which holds because message 9 is only sent when it
            // is non-null.
            noticeRequest = new NoticeRequest();
            String picUrl = "";
            if (hasNewPicture) {
                try {
                    ToolUtils.compressAndSave(BroadcastNotifyActivity.this, tempPicPath,
                            compressedPicPath);
                    ServerApi serverApi = new ServerApi();
                    picUrl =
                            serverApi.uploadImage(String.valueOf(UserManager.getUserId()),
                                    compressedPicPath);
                    new File(compressedPicPath).delete();
                    if (TextUtils.isEmpty(picUrl)) {
                        super.postEmptyMessage(3);
                        return;
                    }
                } catch (ApiException e1) {
                    e1.printStackTrace();
                    super.postEmptyMessage(4);
                    return;
                }
            } else if (!TextUtils.isEmpty(existingNotice.getPicUrl())) {
                // Without a new picture, the old remote URL is resent unless the preview deleted
                // it (onActivityResult 103 blanks it).
                picUrl = existingNotice.getPicUrl();
            }
            Date date = new Date();
            SimpleDateFormat sdFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = sdFormatter.format(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String strDate2 = sdFormatter.format(calendar.getTime());

            if (startDayOffset == 1) {
                noticeRequest.setStartTime(strDate2 + " " + startTimeText.getText().toString()
                        + ":00");
            } else {
                noticeRequest.setStartTime(strDate + " "
                        + startTimeText.getText().toString() + ":00");
            }

            if (endDayOffset == 1) {
                noticeRequest.setEndTime(strDate2 + " " + endTimeText.getText().toString() + ":00");
            } else {
                noticeRequest.setEndTime(strDate + " " + endTimeText.getText().toString() + ":00");
            }

            if (!TextUtils.isEmpty(picUrl)) {
                noticeRequest.setPicPath(picUrl);
            }

            noticeRequest.setContent(notifyEdit.getText().toString());
            // The id ties the request to the notice being edited.
            noticeRequest.setId(existingNotice.getId());

            // Success and failure codes are mapped exactly as in submitNewNotice, except that
            // success posts 10.
            LookupEntry entry =
                    NoticeApi.updateNotice(UserManager.getCurrentUser().getUserId(), noticeRequest);
            if (entry != null && (entry.getCode() >= 200 && entry.getCode() < 210)) {
                postEmptyMessage(10);
            } else {
                AnalyticsHelper.recordEvent(BroadcastNotifyActivity.this,
                        "mine_notice_modify_falure");
                if (entry != null && entry.getCode() == 403) {
                    postEmptyMessage(403);
                } else if (entry != null && entry.getCode() >= 10008 && entry.getCode() <= 10010) {
                    super.sendMessage(handler.obtainMessage(4, entry.getDescription()));
                } else if (entry != null && entry.getCode() >= 400) {
                    super.postEmptyMessage(4);
                } else {
                    super.postEmptyMessage(3);
                }
            }

        }
    }

    /**
     * Decodes the file scaled to fit 150 dp square bounds when isReduce is true, or the screen
     * size otherwise. It then rotates by the EXIF angle read from the same file, so photos taken
     * sideways appear upright.
     */
    private Bitmap loadBitmap(String path, boolean isReduce) {
        int photoOrientation = ToolUtils.getExifRotation(path);
        Bitmap rightBitmap = null;
        if (isReduce) {
            int width = ToolUtils.dpToPx(this, 150.0F);
            rightBitmap = ToolUtils.decodeFileScaled(path, width, width);
        } else {
            int screenWidth = ToolUtils.getScreenWidth(this);
            int screenHeight = ToolUtils.getScreenHeight(this);
            rightBitmap = ToolUtils.decodeFileScaled(path, screenWidth, screenHeight);
        }
        if (photoOrientation != 0) {
            rightBitmap = ToolUtils.rotateBitmap(photoOrientation, rightBitmap);
        }
        return rightBitmap;
    }

    /**
     * Only logs. No form state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("onSaveInstanceState........");
    }

    /**
     * 检查时间合理性, 当开始时间不早于结束时间时返回false,并给出对应的提示, 否则返回true
     * */
    private Boolean checkTimeRange() {
        // Converts each time to minutes from today's midnight, adding 1440 for tomorrow. The
        // current hour and minute read here do not enter the comparison.
        Boolean isRight = true;
        Date currentDate = new Date();
        int hour = currentDate.getHours();
        int minute = currentDate.getMinutes();

        String[] startStr = startTimeText.getText().toString().split(":");
        int startH = Integer.parseInt(startStr[0]);
        // Example: start 23:30 today gives 30 + 1380 = 1410, and end 00:30 tomorrow gives 30 + 0 +
        // 1440 = 1470, so the range passes; end 00:30 today would give 30 ≤ 1410 and post 301.
        int startM = Integer.parseInt(startStr[1]) + startH * 60 + startDayOffset * 60 * 24;
        String[] endStr = endTimeText.getText().toString().split(":");
        int endH = Integer.parseInt(endStr[0]);
        int endM = Integer.parseInt(endStr[1]) + endH * 60 + endDayOffset * 60 * 24;

        // An end equal to the start is also rejected.
        if (endM <= startM) {
            isRight = false;
            super.postEmptyMessage(301);
        }

        return isRight;
    }

    /**
     * Stored after each successful create, update or delete. initDefaultTimes reads these values
     * to prefill the next visit.
     */
    private void saveTimeSettings() {
        // 保存开始和结束时间
        ZhuBoJiePrefs.setNoticeStartDay(startDayOffset);
        ZhuBoJiePrefs.setNoticeStartTime(startTimeText.getText().toString());
        ZhuBoJiePrefs.setNoticeEndDay(endDayOffset);
        ZhuBoJiePrefs.setNoticeEndTime(endTimeText.getText().toString());

    }

    /* 初始化开始时间和结束时间 */
    private void initDefaultTimes() {
        // The default is now plus two minutes. Its hour and minute seed the picker and define
        // "now" for the saved-time checks below.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, 2);
        defaultHour = calendar.getTime().getHours();
        defaultMinute = calendar.getTime().getMinutes();

        // With a saved start time, the saved values are reused but adjusted so they still fit
        // after the day has moved on; without one, the defaults are built from the clock.
        if (!TextUtils.isEmpty(ZhuBoJiePrefs.getNoticeStartTime())) {
            startDayOffset = ZhuBoJiePrefs.getNoticeStartDay();

            // A saved start earlier in the day than now plus two minutes moves to tomorrow. For
            // example, at 10:00 the threshold is 602, so a saved 09:00 (540) becomes offset 1.
            int startH = Integer.parseInt(ZhuBoJiePrefs.getNoticeStartTime().split(":")[0]);
            int startM = Integer.parseInt(ZhuBoJiePrefs.getNoticeStartTime().split(":")[1]) + startH
                    * 60;
            int timeNow = defaultHour * 60 + defaultMinute;
            if (startM < timeNow) {
                startDayOffset = 1;
            }
            String dateStr = "";
            if (startDayOffset == 0) {
                dateStr = "今天";
            } else {
                dateStr = "明天";
            }

            startDayText.setText(dateStr);
            startTimeText.setText(ZhuBoJiePrefs.getNoticeStartTime());
            originalStartDay = dateStr;
            originalStartTime = ZhuBoJiePrefs.getNoticeStartTime();

            endDayOffset = ZhuBoJiePrefs.getNoticeEndDay();
            if (startDayOffset == 1) { //开始时间是明天, 结束时间也只能是明天
                endDayOffset = 1;
            }

            // The saved end in minutes, compared against the start with both day offsets applied.
            int endM =
                    Integer.parseInt(ZhuBoJiePrefs.getNoticeEndTime().split(":")[0]) * 60
                            + Integer.parseInt(ZhuBoJiePrefs.getNoticeEndTime().split(":")[1]);
            // An end before the start is replaced by 23:59 on the end day. For example, start
            // 09:00 tomorrow (1980) and saved end 08:00 tomorrow (1920) gives end 23:59 tomorrow.
            if (startM + startDayOffset * 24 * 60 > endM + endDayOffset * 24 * 60) {
                endTimeText.setText("23:59");
                originalEndTime = "23:59";
            } else {

                endTimeText.setText(ZhuBoJiePrefs.getNoticeEndTime());
                originalEndTime = ZhuBoJiePrefs.getNoticeEndTime();
            }

            if (endDayOffset == 0) {
                dateStr = "今天";
            } else {
                dateStr = "明天";
            }

            endDayText.setText(dateStr);
            originalEndDay = dateStr;
        } else {
            // With no saved times, the start is now plus two minutes and is labelled tomorrow if
            // that crosses midnight.
            long start = calendar.getTimeInMillis();
            String startTime = DateUtil.formatTime("HH:mm", start);
            startTimeText.setText(startTime);
            originalStartTime = startTime;
            if (new Date().getDate() == new Date(start).getDate()) {
                startDayOffset = 0;
                startDayText.setText("今天");
                originalStartDay = "今天";
            } else {
                startDayOffset = 1;
                startDayText.setText("明天");
                originalStartDay = "明天";
            }

            // The end is the start plus 60 minutes, for example 23:30 giving 00:30, which is
            // labelled tomorrow by the day-of-month check.
            calendar.add(Calendar.MINUTE, 60);
            long end = calendar.getTimeInMillis();
            String endTime = DateUtil.formatTime("HH:mm", end);
            endTimeText.setText(endTime);
            originalEndTime = endTime;
            if (new Date().getDate() == new Date(end).getDate()) {
                endDayOffset = 0;
                endDayText.setText("今天");
                originalEndDay = "今天";
            } else {
                endDayOffset = 1;
                endDayText.setText("明天");
                originalEndDay = "明天";
            }
        }
    }

    /* 新建的开播通知或者修改开始时间后的提示 */
    private String buildResultMessage() {
        // Reads the start of the request just sent, in "yyyy-MM-dd HH:mm:ss" form, so it must run
        // after a submit has built noticeRequest.
        long now = new Date().getTime();
        long target = DateUtil.parseTime("yyyy-MM-dd HH:mm:ss", noticeRequest.getStartAt());
        String message = "";
        // A new notice, or an edited one that had not started yet, gets a countdown from now to
        // the new start. Editing a notice already past its start just reports success.
        if (existingNotice != null) {
            if (DateUtil.parseTime("yyyy-MM-dd'T'HH:mm:ss", existingNotice.getStartTime()) > now) {
                // 说明之前是未开播的
                message = "将在" + DateUtil.formatTimeUntil(now, target) + "通知你的粉丝";
            } else {
                message = "修改成功";
            }

        } else {
            message = "将在" + DateUtil.formatTimeUntil(now, target) + "通知你的粉丝";
        }
        return message;
    }

    /**
     * Also hides the save button, so nothing can be submitted before the load completes.
     */
    private void showLoading() {
        contentLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.start();
    }

    /**
     * Shows the retry tip; the caller sets its icon and text afterwards.
     */
    private void showError() {
        contentLayout.setVisibility(View.GONE);
        saveButton.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        loadingAnimation.stop();
    }

    private void showContent() {
        contentLayout.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        loadingAnimation.stop();
    }

    /**
     * Routes the hardware back key through the same unsaved-changes check as the title-bar back
     * button, consuming the event.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmLeave();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}
