/*
 * Lets the user publish a recorded video post made of a cover picture, the video and an optional
 * text. The starting intent supplies the cover path, video path, duration and bitrate. The screen
 * shows the scaled cover and the duration, and keeps a live counter of characters left under a
 * 1000 limit. Tapping the right button posts code 1 to onWorkerMessage, which uploads the
 * compressed cover, then the video, then sends the post built by buildAvJson. Each outcome returns
 * to onMessage as a code from 2 to 7. Code 2 records the video in the media store, broadcasts the
 * parsed post and opens the main screen; error codes show a dialog.
 */
package com.kk.zhubojie.publish;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.DialogUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布视频页面
 */
public class PublishAVActivity extends BaseUmengFragmentActivity implements View.OnClickListener {

    private TextView titleText;
    private ImageView rightButton;
    private ImageView backButton;
    private EditText contentEditText;
    private TextView wordCountView;
    private ImageView photoImage;
    /**
     * Set by the text watcher to 1000 minus the trimmed text length, and a negative value blocks
     * publishing in onClick. It stays 0 until the first text change, so an untouched field passes
     * the check.
     */
    public int remainingCount;

    private String picPath;
    private String avFilePath;
    /**
     * Milliseconds: loadIntent divides it by 1000 for display, and it goes unchanged into the post
     * JSON and into MediaStore DURATION.
     */
    private int recordDuration = 0;
    private int avBitrate = 0;
    private String dynamicContent;
    private TextView durationView;

    /**
     * Read only from the saved-instance bundle under the key content, and shown in the edit text
     * before loadIntent runs.
     */
    public String content;
    /**
     * Side length in pixels of the square cover view, computed in setupViews and used as the
     * decode bound in loadScaledBitmap.
     */
    private int photoSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_av_activity);
        if (savedInstanceState != null) {
            content = savedInstanceState.getString("content");
        }
        // The order matters: views must be found before setupViews uses them, and setupViews
        // computes photoSize before loadIntent decodes the cover at that size. A non-empty
        // dynamiccontent extra then replaces any restored text.
        initViews();
        setupViews();
        loadIntent();
    }

    /**
     * 初始化
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        rightButton = (ImageView) findViewById(R.id.client_layer_right_button);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        contentEditText = (EditText) findViewById(R.id.publish_av_edittext);
        wordCountView = (TextView) findViewById(R.id.publish_av_number_textview);
        durationView = (TextView) findViewById(R.id.publish_player_duration);
        photoImage = (ImageView) findViewById(R.id.publish_av_photo_img);
    }

    private void setupViews() {
        contentEditText.setText(content);
        titleText.setText("发布视频");
        // The limit of 1000 here is the same limit that onClick enforces through remainingCount.
        bindTextCounter(contentEditText, wordCountView, 1000);
        backButton.setOnClickListener(this);
        rightButton.setImageResource(R.drawable.btn_nav_plus);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);
        photoImage.setOnClickListener(this);
        photoImage.setOnClickListener(this);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) photoImage.getLayoutParams();
        // Three covers fit across the screen after 52dp of margins. For example, a 1080 px wide
        // screen at density 3 gives (1080 - 156) / 3 = 308 px per side.
        photoSize = (ToolUtils.getScreenWidth(this) - ToolUtils.dpToPx(this, 52.0F)) / 3;
        params.width = photoSize;
        params.height = photoSize;
        photoImage.setLayoutParams(params);
    }

    /**
     * 加载intent
     */
    private void loadIntent() {
        Intent intent = getIntent();
        picPath = intent.getStringExtra("picPath");
        avFilePath = intent.getStringExtra("avFilePath");
        // Carries text back from the preview screen, since onClick puts the current text under
        // this key when it opens AVPreviewActivity.
        dynamicContent = getIntent().getStringExtra("dynamiccontent");
        // Read as a long and narrowed to int, so it is a millisecond count.
        recordDuration = (int) intent.getLongExtra("recordDuration", 0L);
        avBitrate = intent.getIntExtra("avBitrate", 0);
        // The cover is decoded only if the file exists; otherwise the view keeps whatever its
        // layout gives it.
        if (FileUtil.fileExists(picPath)) {
            Bitmap bmp = loadScaledBitmap(picPath, true);
            photoImage.setImageBitmap(bmp);
        }
        // Integer division drops the remainder, so 9999 ms shows as 9''.
        durationView.setText(recordDuration / 1000 + "''");
        if (!TextUtils.isEmpty(dynamicContent)) {
            contentEditText.setText(dynamicContent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        loadIntent();

    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // With no network, the upload is not attempted and code 3 goes straight to the UI.
                if (ToolUtils.isNetworkAvailable(this)) {
                    publish();
                } else {
                    postEmptyMessage(3);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 2:
                // The video is registered locally before the success broadcast is sent, and the
                // activity finishes only after the main screen is started.
                insertMediaRecord();
                DynamicMessage message = (DynamicMessage) msg.obj;
                sendBroadcast(new Intent("com.kk.zhubojie.publish.dynamic.success").putExtra("dynamicInfo", message));
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            case 3:
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.unite_net_error);
                // Codes 3 and 4 put back the click listener that onClick removed, so the user can
                // retry publishing.
                rightButton.setOnClickListener(this);
                break;
            case 4:
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.server_error);
                rightButton.setOnClickListener(this);
                break;
            case 5:
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.empty_dynamic);
                break;
            case 6:
                DialogUtil.showLoadingNoOutsideCancel(this, R.string.dynamic_text_too_short);
                break;
            case 7:
                rightButton.setOnClickListener(this);
                startActivity(new Intent(this, LoginActivity.class));
                break;
            default:
                break;

        }
        // Runs for every code, including success, and undoes the setEnabled(false) done in
        // onClick.
        enablePublishButton();
    }

    private void enablePublishButton() {
        if (rightButton != null) {
            rightButton.setEnabled(true);
        }
    }

    /**
     * Runs in three steps: upload the cover, upload the video, then send the post. Any failure
     * posts one error code and stops, and no later step runs.
     */
    private void publish() {
        ServerApi api = new ServerApi();
        DynamicMessage message = new DynamicMessage();
        PicInfo picInfo = new PicInfo();

        String localPath = picPath;
        String uploadedPicPath = null;
        String uploadedTmpPath = null;
        // A cover is uploaded only for a non-empty local path. Otherwise uploadedPicPath stays
        // null, and the check after the video upload ends in code 4.
        if (!ToolUtils.isEmpty(localPath) && !localPath.contains("http://")) {
            // The temporary file goes to the dynamic directory when external storage is mounted,
            // and to the upload image path otherwise.
            String cachePath = StoragePath.isSdCardMounted() ? StoragePath.dynamicDir : StoragePath.uploadImagePath;
            uploadedTmpPath = cachePath + "/upload_temp.img.dst";

            // 压缩图片
            Bitmap bitmap = ToolUtils.compressAndSave(this, localPath, uploadedTmpPath);

            // 上传图片到服务器
            try {
                uploadedPicPath = api.uploadImage(
                        String.valueOf(UserManager.getCurrentUser().getUserId()), uploadedTmpPath);
                // The temporary file is deleted once the upload call returns, whether or not a URL
                // came back. When an ApiException is thrown, this line is skipped.
                new File(uploadedTmpPath).delete();
                if (uploadedPicPath == null) {
                    postEmptyMessage(4);
                    return;
                }
            } catch (ApiException e) {
                e.printStackTrace();
                handleApiError(e);
                return;
            }
            // The size comes from the compressed bitmap, which is the image that was uploaded.
            picInfo.setHeight(bitmap.getHeight());
            picInfo.setWidth(bitmap.getWidth());
            picInfo.setUrl(uploadedPicPath);
        }

        String uploadedAvPath = null;
        // The video is uploaded only if the file is present. A missing file leaves uploadedAvPath
        // null, which leads to code 4 below.
        if (FileUtil.fileExists(avFilePath)) {
            try {
                uploadedAvPath = api.uploadVideo(String.valueOf(UserManager.getCurrentUser().getUserId()),
                        avFilePath);
            } catch (ApiException e) {
                e.printStackTrace();
                handleApiError(e);
                return;
            }
        }

        String content = contentEditText.getText().toString().trim();
        // A post needs both uploaded URLs. If either is missing, the failure is counted for
        // analytics and reported as a server error.
        if (TextUtils.isEmpty(uploadedPicPath) || TextUtils.isEmpty(uploadedAvPath)) {
            AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
            postEmptyMessage(4);
        } else {
            // The title is the trimmed text passed through ServerApi.truncate, while the full text
            // goes into the content JSON.
            message.title = ServerApi.truncate(content);
            message.content = buildAvJson(picInfo, uploadedAvPath);
            try {
                // 发贴
                LookupEntry result = api.sendAnchorMessage(UserManager.getCurrentUser().getUserId(),
                        message.title, message.content);
                final String label = result.getLabel();
                int errorCode = result.getCode();
                // 201 means the message was created; the label holds its JSON
                if (errorCode == 201 && !TextUtils.isEmpty(label)) {
                    message = parseMessage(label);
                    // Hands the parsed post to the UI handler as code 2, which onMessage casts
                    // back to DynamicMessage.
                    sendMessage(handler.obtainMessage(2, message));
                } else {
                    AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
                    handleErrorCode(errorCode);
                }
            } catch (ApiException e) {
                // Unlike the uploads, a failure while sending the post is always reported as a
                // network error and does not go through handleApiError.
                e.printStackTrace();
                AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
                postEmptyMessage(3);
            } catch (JSONException e) {
                // Raised when the returned label is not valid JSON or lacks a required av field,
                // and reported as a server error.
                e.printStackTrace();
                AnalyticsHelper.onEvent(this, "dynamic_publish_fail_count");
                postEmptyMessage(4);
            }
        }
    }

    /**
     * Builds the local copy of a new post from the server's JSON. Keys that are absent or null
     * leave their defaults. The author fields come from the current user, and the counts start at
     * zero. message_content is itself a JSON string, so it is parsed a second time.
     */
    private DynamicMessage parseMessage(String json) throws JSONException {

        JSONObject jsonobj = new JSONObject(json);

        DynamicMessage dynamicInfo = new DynamicMessage();
        if (!jsonobj.isNull("message_id")) {
            dynamicInfo.messageId = jsonobj.getInt("message_id");
        }

        if (!jsonobj.isNull("message_title")) {
            dynamicInfo.title = jsonobj.getString("message_title");
        }
        if (!jsonobj.isNull("message_created_at")) {
            dynamicInfo.createdAt = jsonobj.getString("message_created_at");
        }
        if (!jsonobj.isNull("message_modify_at")) {
            dynamicInfo.modifiedAt = jsonobj.getString("message_modify_at");
        }

        dynamicInfo.commentCount = 0;
        dynamicInfo.likeCount = 0;

        dynamicInfo.accountId = UserManager.getCurrentUser().getUserId();
        dynamicInfo.anchorId = UserManager.getCurrentUser().getAnchorId();
        dynamicInfo.nickName = UserManager.getCurrentUser().getNickname();
        dynamicInfo.anchorLogoUrl = UserManager.getCurrentUser().getUserHeadUrl();
        dynamicInfo.level = UserManager.getCurrentUser().getUserType();

        if (!jsonobj.isNull("message_content")) {
            String content = jsonobj.getString("message_content");
            JSONObject contentObj = new JSONObject(content);
            if (!contentObj.isNull("message_type")) {
                dynamicInfo.messageType = contentObj.getInt("message_type");
            }
            if (!contentObj.isNull("text")) {
                dynamicInfo.content = contentObj.getString("text");
            }
            if (!contentObj.isNull("av")) {
                // Inside av, each key is read with a getter that throws when the key is missing,
                // so one missing field fails the whole parse.
                JSONObject avObj = contentObj.getJSONObject("av");
                AudioInfo audio = new AudioInfo();
                audio.setUrl(avObj.getString("av_url"));
                audio.setDuration(avObj.getLong("av_duration"));
                audio.setBitrate((long) avObj.getInt("av_bitrate"));
                audio.setPicUrl(avObj.getString("av_pic_url"));
                audio.setPicHeight(avObj.getDouble("av_pic_height"));
                audio.setPicWidth(avObj.getDouble("av_pic_width"));
                dynamicInfo.audio = audio;
            }
        }

        return dynamicInfo;
    }

    /**
     * Produces the post content as a JSON string, with message_type 2, the trimmed text, the app
     * version and an av object holding the video URL, duration, bitrate and cover URL and size. If
     * any exception occurs, the empty string is returned instead.
     */
    public String buildAvJson(PicInfo picInfo, String avPath) {
        JSONObject jsonObject = new JSONObject();
        String json = "";
        try {
            jsonObject.put("message_type", 2);
            jsonObject.put("textTemplate", "UpDownTemplate");
            jsonObject.put("text", contentEditText.getText().toString().trim());
            jsonObject.put("version", ToolUtils.getVersionName(this));
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("av_url", avPath);
            jsonContent.put("av_duration", recordDuration);
            jsonContent.put("av_bitrate",avBitrate);
            jsonContent.put("av_pic_url", picInfo.getUrl());
            jsonContent.put("av_pic_height", picInfo.getHeight());
            jsonContent.put("av_pic_width", picInfo.getWidth());
            jsonObject.put("av", jsonContent);
            json = jsonObject.toString();
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * 绑定字数计数器
     */
    private void bindTextCounter(final EditText editText, final TextView counterView,
            final int maxNumber) {
        // Counts the trimmed text, so leading and trailing spaces are free. For example, 1003
        // characters give -3 in the limit colour, and exactly 1000 give 0, also in the limit
        // colour.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = editText.getText().toString().trim();
                int number = maxNumber - text.length();
                PublishAVActivity.this.remainingCount = number;
                if (number > 0) {
                    counterView.setTextColor(getResources().getColor(R.color.normal_color));
                } else {
                    counterView.setTextColor(getResources().getColor(R.color.limit_color));
                }
                counterView.setText("" + number);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 按钮点击
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.client_layer_back_button:
                confirmCancel();
                break;
            case R.id.client_layer_right_button:
                // Disabled at once to block double taps. It is re-enabled on the over-limit path
                // here, or by onMessage when any result code arrives.
                rightButton.setEnabled(false);
                AnalyticsHelper.onEvent(this, "video_dynamic_publish_btn_click_count");
                if (remainingCount < 0) {
                    Toast.makeText(this, "超过最大字数限制", 1500).show();
                    enablePublishButton();
                } else {
                    // The listener is removed for the whole upload. It is put back on network or
                    // server errors and on the way to login (codes 3, 4 and 7).
                    rightButton.setOnClickListener(null);
                    DialogUtil.showNonCancelableLoading(this, R.string.add_committing);
                    postEmptyToWorker(1);
                }
                break;

            case R.id.publish_av_photo_img:
                Intent intent = new Intent(this, AVPreviewActivity.class);
                intent.putExtra("pagefrom", "avpublish");
                // The current text travels to the preview screen, so it can come back through the
                // dynamiccontent extra.
                dynamicContent = contentEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(dynamicContent)) {
                    intent.putExtra("dynamiccontent", dynamicContent);
                }
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Maps an upload failure to a UI code. 403 sends the user to login (7), any other status of
     * 400 or more is a server error (4), and anything lower, including 0, is a network error (3).
     * For example, a status of 500 gives 4.
     */
    private void handleApiError(ApiException e) {
        if (e.getStatusCode() == 403) {
            postEmptyMessage(7);
        } else if (e.getStatusCode() >= 400) {
            postEmptyMessage(4);
        } else {
            postEmptyMessage(3);
        }
    }

    private void handleErrorCode(int errorCode) {
        // A 403 sends the user to login and any other code is treated as a server error.
        if (errorCode == 403) {
            postEmptyMessage(7);
        } else {
            postEmptyMessage(4);
        }
    }

    /**
     * Asks before leaving. On confirm, it deletes the video file on a new thread, broadcasts the
     * cancel action and opens the main screen with the current text. The cancel button only closes
     * the dialog.
     */
    private void confirmCancel() {
        final ActionDialog dialog = new ActionDialog(this);
        dialog.setContentTextRes(R.string.confirm_cancel);
        dialog.setSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        FileUtil.deleteRecursively(avFilePath);
                    }

                }).start();
                sendBroadcast(new Intent("com.kk.zhubojie.publish.dynamic.av.cancel"));
                Intent intent = new Intent(PublishAVActivity.this, MainActivity.class);
                intent.putExtra("dynamiccontent", contentEditText.getText().toString()
                        .trim());
                startActivity(intent);
                finish();
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Adds the video file to the external video table of MediaStore. DATE_ADDED is stored in
     * seconds, the MIME type is always video/mp4, and the returned URI is sent to the media
     * scanner. Any exception is ignored, so success handling in onMessage goes on regardless.
     */
    private void insertMediaRecord() {
        try {
            File file = new File(avFilePath);
            ContentValues values = new ContentValues();
            long current = System.currentTimeMillis();
            values.put(MediaStore.Video.Media.TITLE, file.getName());
            values.put(MediaStore.Video.Media.DATE_ADDED, (int) (current / 1000));
            values.put(MediaStore.Video.Media.DURATION, recordDuration);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.DATA, avFilePath);
            Uri uri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    values);
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
        }
    }

    /**
     * With resize set to true, the image is decoded within a photoSize square; otherwise it is
     * decoded within the screen size. Any EXIF rotation is applied after decoding, so a photo
     * tagged 90 degrees comes out upright.
     */
    private Bitmap loadScaledBitmap(String path, boolean resize) {
        int degree = ToolUtils.getExifRotation(path);
        Bitmap bitmap;
        if (resize) {
            bitmap = ToolUtils.decodeFileScaled(path, photoSize, photoSize);
        } else {
            bitmap = ToolUtils.decodeFileScaled(path, ToolUtils.getScreenWidth(this),
                    ToolUtils.getScreenHeight(this));
        }
        if (degree != 0) {
            bitmap = ToolUtils.rotateBitmap(degree, bitmap);
        }
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        // The system back key gives the same confirmation as the title bar's back button.
        confirmCancel();
    }
}
