/*
 * Collects photos and text for a new dynamic post, uploads what is needed and publishes it. All
 * picture paths live in photoList, which the grid adapter and the preview screen receive; camera,
 * gallery and delete results in onActivityResult change it in place. The right button shows the
 * loading dialog and posts message 1 through postEmptyToWorker, and onWorkerMessage then runs
 * publishDynamic. publishDynamic compresses and uploads local images, sends the post, and reports
 * only by posting numbered messages that onMessage turns into dialogs, a login screen, or a
 * success broadcast and finish. Back presses ask for confirmation while any photo or text is
 * present.
 */
package com.kk.zhubojie.publish;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.hot.GrapeGridview;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.ImageInfo;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.BitmapCompressUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import multi_image.ImageDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddDynamicActivity extends BaseUmengFragmentActivity implements View.OnClickListener {

    /**
     * openCamera deletes this file before each launch, and request 101 copies it into a numbered
     * publish_dynamic name.
     */
    public static final String tmpPicPath = StoragePath.dynamicDir + "/anchor_tmp_pic.jpg";

    /**
     * Passed to the camera as savePath; request 104 copies the shot from here when the result did
     * not come from the library.
     */
    public static final String dynamicTmpPicPath = StoragePath.dynamicDir + "/anchor_dynamic_tmp_pic.jpg";

    private TextView titleText;
    private ImageView backButton;
    private ImageView rightButton;
    /**
     * Created by getLoadingDialog on the first publish tap, then reused for progress and for the
     * short notices in onMessage.
     */
    public NoNetDialog loadingDialog;
    private GrapeGridview photoGridView;
    private EditText contentEdit;
    private TextView numberText;
    private PhotoGridAdapter photoAdapter;
    /**
     * Local file paths or http URLs in grid order; the adapter is built on this same list, so
     * changes here show after notifyDataSetChanged.
     */
    private List<String> photoList;
    private MenuDialog menuDialog;
    /**
     * Holds the text restored from saved state, which setupViews puts in the edit box; it stays
     * null on a fresh start.
     */
    public String draftContent;
    /**
     * Holds 1000 minus the trimmed text length, kept current by watchTextLimit; a negative value
     * blocks publishing, and it stays 0 until the text first changes.
     */
    public int remainingCount;

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case 1:
                publishDynamic();
                break;
        }
    }

    /**
     * Skipped once the activity is finishing, so no new dialog is attached to a closing window.
     */
    private void showTipDialog(final int txtRes) {
        if (!isFinishing()) {
            final NoNetDialog dialog = new NoNetDialog(this);
            dialog.setNoNetTextRes(txtRes);
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_dynamic);
        // initData runs first so photoList always exists; saved state then replaces both draft
        // text and photos, so a recreated screen keeps edits rather than the intent's pictures.
        initData();
        if (savedInstanceState != null) {
            Logger.log("publish", "saveInstanceState is not null");
            draftContent = savedInstanceState.getString("content");
            photoList = savedInstanceState.getStringArrayList("mPhotoList");
        }
        // Views are bound after photoList is final, so the adapter gets the restored list.
        initViews();
        setupViews();
    }

    /**
     * A camera launch yields a single path; otherwise listBundle's listPaths replaces the empty
     * list, and with neither extra the list stays empty.
     */
    private void initData() {
        photoList = new ArrayList<String>();
        Intent intent = getIntent();
        boolean isFromCamera = intent.getBooleanExtra("isFromCamera", false);
        if (isFromCamera) {
            String picPath = intent.getStringExtra("picPath");
            photoList.add(picPath);
        } else {
            if (intent.hasExtra("listBundle")) {
                Bundle listBundle = intent.getBundleExtra("listBundle");
                photoList = listBundle.getStringArrayList("listPaths");
            }
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        rightButton = (ImageView) findViewById(R.id.client_layer_right_button);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        photoGridView = (GrapeGridview) findViewById(R.id.publish_photo_gridview);
        contentEdit = (EditText) findViewById(R.id.add_dynamic_edittext);
        numberText = (TextView) findViewById(R.id.add_dynamic_number_textview);
    }

    private void setupViews() {
        contentEdit.setText(draftContent);
        titleText.setText(R.string.publish_title);

        // The limit counts trimmed characters, so surrounding spaces do not use up the 1000.
        this.watchTextLimit(contentEdit, numberText, 1000);
        backButton.setOnClickListener(this);
        photoAdapter = new PhotoGridAdapter(this, photoList);
        // onClick dispatches by view id, and its hot_girdview_item_iv case opens the photo menu.
        photoAdapter.setOnAddClickListener(this);
        photoGridView.setAdapter(photoAdapter);

        // The right button is the publish action handled in onClick.
        rightButton.setImageResource(R.drawable.btn_nav_plus);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setOnClickListener(this);

        setupItemClickListener();
    }

    private void setupItemClickListener() {
        if (photoGridView != null) {
            photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View onclickView, int position, long l) {
                    // With no photos there is nothing to preview, so any tap opens the photo menu.
                    if (photoList == null || photoList.isEmpty()) {
                        showMenu();
                    } else {
                        // At the cap of 9 every position is a photo and opens the preview; below
                        // it, positions at or past count open the menu, e.g. with 3 photos
                        // positions 0 to 2 preview and 3 opens the menu.
                        int maxCount = 9;
                        int count = photoList.size();
                        if (maxCount <= count) {
                            ImageDetailActivity.setImageLists((ArrayList<String>) photoList, (ArrayList<String>) photoList);
                            Intent intent = new Intent(AddDynamicActivity.this, ImageDetailActivity.class);
                            intent.putExtra("isEditModel", true);
                            intent.putExtra("showImgPosition", position);
                            // Request 103 comes back with a deletePic path that onActivityResult
                            // removes from the list.
                            AddDynamicActivity.this.startActivityForResult(intent, 103);
                            overridePendingTransition(R.anim.disappear_bottom_right_in, R.anim.disappear_bottom_right_out);
                        } else {
                            if (position < count) {
                                ImageDetailActivity.setImageLists((ArrayList<String>) photoList, (ArrayList<String>) photoList);
                                Intent intent = new Intent(AddDynamicActivity.this, ImageDetailActivity.class);
                                intent.putExtra("isEditModel", true);
                                intent.putExtra("showImgPosition", position);
                                AddDynamicActivity.this.startActivityForResult(intent, 103);
                                overridePendingTransition(R.anim.disappear_bottom_right_in, R.anim.disappear_bottom_right_out);
                            } else {
                                showMenu();
                            }
                        }
                    }
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.log("publish", "saveInstanceState");
        // The cast holds because photoList is only ever assigned a new ArrayList or a list from
        // getStringArrayList.
        outState.putString("content", contentEdit.getText().toString().trim());
        outState.putStringArrayList("mPhotoList", (ArrayList<String>) photoList);
    }

    /**
     * Every failure posts an error message and returns before sending, so a post is sent only
     * after every local picture has uploaded.
     */
    private void publishDynamic() {
        ServerApi serverApi = new ServerApi();
        DynamicMessage message = new DynamicMessage();
        List<PicInfo> picInfoListT = new ArrayList<PicInfo>();
        for (int i = 0; i < photoList.size(); i++) {
            String uri = photoList.get(i);
            // Entries after the first empty one are ignored.
            if (ToolUtils.isEmpty(uri)) {
                break;
            }
            // A remote entry is added as this PicInfo with no size or URL set.
            PicInfo picInfo = new PicInfo();
            if (uri.contains("http://")) {
                //不需要压缩和上传
            } else {
                String uploadPath = StoragePath.isSdCardMounted() ? StoragePath.dynamicDir : StoragePath.uploadImagePath;
                // A null result posts 4, the server error notice, and abandons the whole publish.
                ImageInfo imageInfo = BitmapCompressUtil.compressImage(uri);
                if (imageInfo == null) {
                    postEmptyMessage(4);
                    return;
                }
                String key = "";
                try {
                    // The upload runs under the current user id, and the returned key becomes the
                    // picture URL; an empty key counts as failure.
                    key = serverApi.uploadImage(String.valueOf(UserManager.getUserId()), imageInfo.getPath());
                    if (ToolUtils.isEmpty(key)) {
                        AnalyticsHelper.recordEvent(this, "dynamic_publish_fail_count");
                        postEmptyMessage(4);
                        return;
                    }
                } catch (ApiException e) {
                    e.printStackTrace();
                    // handleException maps 403 to login (7), other codes of 400 and up to a server
                    // error (4), and the rest to a network error (3).
                    handleException(e);
                    return;
                }
                picInfo.setHeight(imageInfo.getHeight());
                picInfo.setWidth(imageInfo.getWidth());
                picInfo.setUrl(key);
            }
            picInfoListT.add(picInfo);
        }
        // A post needs at least one picture; with none, including when the first entry is empty,
        // message 8 shows a no-picture notice.
        if (picInfoListT != null && !picInfoListT.isEmpty()) {//有图片
            // The title is the trimmed text passed through ServerApi.truncate, then cut to 100
            // characters by truncateContent; e.g. a 250-character result keeps its first 100.
            String title = ServerApi.truncate(contentEdit.getText().toString().trim());
            message.title = truncateContent(title);
            // The content field carries the JSON body, which holds the full trimmed text and every
            // picture.
            String keyList = buildPostBody(picInfoListT);
            message.content = keyList;

            try {
                LookupEntry entry = serverApi.sendAnchorMessage(UserManager.getCurrentUser().getUserId(), message.title, message.content);

                String resultStr = entry.getLabel();
                int responseCode = entry.getCode();
                Logger.log("dynamic", resultStr);
                // Only a 201 with a non-empty body counts as success; the parsed post rides to
                // onMessage as the object of message 2.
                if (responseCode == 201 && !TextUtils.isEmpty(resultStr)) {
                    DynamicMessage dynamicMessage = this.parseDynamicInfo(resultStr);
                    this.sendMessage(handler.obtainMessage(2, dynamicMessage));
                } else {
                    AnalyticsHelper.recordEvent(this, "dynamic_publish_fail_count");
                    this.handleStatusCode(responseCode);
                }
            } catch (ApiException e) {
                e.printStackTrace();
                AnalyticsHelper.recordEvent(this, "dynamic_publish_fail_count");
                // Send failures always show the network notice, unlike upload failures, which go
                // through handleException.
                postEmptyMessage(3);
            } catch (JSONException e) {
                e.printStackTrace();
                AnalyticsHelper.recordEvent(this, "dynamic_publish_fail_count");
                postEmptyMessage(4);
            }
        } else {
            postEmptyMessage(8);
        }
    }

    /**
     * 解析动态实体类
     *
     * @return DynamicMessage
     */
    private DynamicMessage parseDynamicInfo(String jsonStr) throws JSONException {
        // Builds the local copy of the created post. Id, title and creation time come from the
        // response, the modified time repeats the creation time, counters start at 0, and author
        // fields come from the current user. A missing required key throws JSONException, which
        // publishDynamic turns into message 4.
        DynamicMessage dynamicMessage = null;
        JSONObject jsonObject = new JSONObject(jsonStr);
        dynamicMessage = new DynamicMessage();
        dynamicMessage.messageId = jsonObject.getInt("message_id");
        dynamicMessage.title = jsonObject.getString("message_title");
        dynamicMessage.createdAt = jsonObject.getString("message_created_at");
        dynamicMessage.modifiedAt = dynamicMessage.createdAt;
        dynamicMessage.likeCount = 0;
        dynamicMessage.commentCount = 0;
        dynamicMessage.accountId = UserManager.getCurrentUser().getUserId();
        dynamicMessage.token = UserManager.getCurrentUser().getUserId();
        dynamicMessage.nickName = UserManager.getCurrentUser().getNickname();
        dynamicMessage.anchorLogoUrl = UserManager.getCurrentUser().getUserHeadUrl();
        dynamicMessage.gender = UserManager.getCurrentUser().getGender();
        // The value is discarded, but a missing message_content key still throws.
        jsonObject.getString("message_content");
        // Each entry must have picHeight and picWidth; picture is optional, and without it the url
        // is left unset.
        JSONArray picJsonArray = jsonObject.getJSONArray("message_logo_urls");
        if (picJsonArray != null || picJsonArray.length() > 0) {
            List<PicInfo> picInfoList = new ArrayList<PicInfo>();
            for (int j = 0; j < picJsonArray.length(); j++) {
                PicInfo picInfo = new PicInfo();
                picInfo.setHeight(picJsonArray.getJSONObject(j).getDouble("picHeight"));
                picInfo.setWidth(picJsonArray.getJSONObject(j).getDouble("picWidth"));
                if (picJsonArray.getJSONObject(j).has("picture")) {
                    picInfo.setUrl(picJsonArray.getJSONObject(j).getString("picture"));
                }
                picInfoList.add(picInfo);
            }
            dynamicMessage.pictures = picInfoList;
        }
        return dynamicMessage;
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            case 2:
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                DynamicMessage dynamicMessage = (DynamicMessage) msg.obj;
                // Listeners pick up the new post from the dynamicInfo extra of this broadcast
                // action.
                sendBroadcast(new Intent("com.kk.zhubojie.publish.dynamic.success")
                        .putExtra("dynamicInfo", dynamicMessage));
                AnalyticsHelper.recordEvent(this, "dynamic_publish_success_count");
                finish();
                break;
            case 3:
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                showTipDialog(R.string.unite_net_error);
                break;
            case 4:
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                showTipDialog(R.string.server_error);
                break;
            case 5:
                // Cases 5, 6 and 8 reuse the loading dialog as a notice that closes itself after
                // 2000 ms.
                loadingDialog.showFace();
                loadingDialog.setNoNetTextRes(R.string.empty_dynamic);
                loadingDialog.setDelay(2000);
                loadingDialog.setAutoDismiss(true);
                loadingDialog.show();
                break;
            case 6:
                loadingDialog.showFace();
                loadingDialog.hideFace();
                loadingDialog.setNoNetTextRes(R.string.dynamic_text_too_short);
                loadingDialog.setDelay(2000);
                loadingDialog.setAutoDismiss(true);
                loadingDialog.show();
                break;
            case 7:
                if (loadingDialog != null && loadingDialog.isShowing() && !isFinishing()) {
                    loadingDialog.dismiss();
                }
                // Login opens on top, leaving this screen and its draft in place.
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case 8:
                loadingDialog.showFace();
                loadingDialog.hideFace();
                loadingDialog.setNoNetTextRes(R.string.dynamic_no_picture);
                loadingDialog.setDelay(2000);
                loadingDialog.setAutoDismiss(true);
                loadingDialog.show();
                break;
        }
        // Re-enables the publish button that onClick disabled, whatever the message was.
        enableRightButton();
    }

    private void enableRightButton() {
        if (rightButton != null) {
            rightButton.setEnabled(true);
        }
    }

    /**
     * E.g. 403 gives 7, 404 or 500 gives 4, and 0 or 302 gives 3.
     */
    private void handleException(ApiException e) {
        if (e.getCode() == 403) {
            postEmptyMessage(7);
        } else if (e.getCode() >= 400) {
            postEmptyMessage(4);
        } else {
            postEmptyMessage(3);
        }
    }

    /**
     * A 403 sends the user to login and any other code is treated as a server error.
     */
    private void handleStatusCode(int statusCode) {
        if (statusCode == 403) {
            postEmptyMessage(7);
        } else {
            postEmptyMessage(4);
        }
    }

    /**
     * 拼装发送近况json格式
     */
    public String buildPostBody(List<PicInfo> picInfoList) {
        JSONObject jo = new JSONObject();
        String returnString = "";
        try {
            jo.put("textTemplate", "UpDownTemplate");
            jo.put("text", contentEdit.getText().toString().trim());
            jo.put("version", "1.0");
            if (picInfoList != null && !picInfoList.isEmpty()) {
                JSONArray picJsonArray = new JSONArray();
                for (int j = 0; j < picInfoList.size(); j++) {
                    JSONObject jsonArrayObject = new JSONObject();
                    jsonArrayObject.put("picHeight", picInfoList.get(j).getHeight());
                    jsonArrayObject.put("picWidth", picInfoList.get(j).getWidth());
                    jsonArrayObject.put("picture", picInfoList.get(j).getUrl());
                    picJsonArray.put(jsonArrayObject);
                }
                jo.put("picArray", picJsonArray);
            } else {
                jo.put("picArray", new JSONArray());
            }
            returnString = jo.toString();
        } catch (Exception e) {
            return returnString;
        }
        return returnString;
    }

    /**
     * Empty input, as ToolUtils.isEmpty judges it, gives "", text of up to 100 characters is
     * returned whole, and longer text keeps its first 100, e.g. 120 becomes 100.
     */
    public static String truncateContent(String content) {
        return !ToolUtils.isEmpty(content) ? content.substring(0, content.length() <= 100 ? content.length() : 100) : "";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 101: {
                // The new name is numbered by list size plus one, e.g. 3 photos gives
                // publish_dynamic4.jpg.
                String tmpPath = StoragePath.dynamicDir + "/publish_dynamic" + (photoList.size() + 1) + ".jpg";

                // Creates a directory named publish_dynamic; the copied file itself sits beside it
                // in dynamicDir.
                File file = new File(StoragePath.dynamicDir + "/publish_dynamic");
                if (!file.exists()) {
                    file.mkdirs();
                }

                int copyResult = FileUtil.copyFile(tmpPicPath, tmpPath);
                // This code takes 0 from copyFile as success and adds the path only then.
                if (copyResult == 0) {
                    photoList.add(tmpPath);
                    photoAdapter.notifyDataSetChanged();
                }

                break;
            }
            // Appends every path from listPaths after the current ones.
            case 102:
                if (data != null) {
                    Bundle bl = data.getExtras();
                    if (bl != null) {
                        ArrayList<String> list = bl.getStringArrayList("listPaths");
                        photoList.addAll(list);
                        photoAdapter.notifyDataSetChanged();
                    }
                }
                break;
            // Removes only the first entry equal to deletePic; a null or unmatched path leaves the
            // list unchanged.
            case 103://返回删除按钮

                if (data != null) {
                    String deletePic = data.getStringExtra("deletePic");

                    int size = photoList.size();
                    int j = -1;
                    for (int i = 0; i < size; i++) {
                        String temp = photoList.get(i);
                        if (temp.equals(deletePic)) {
                            j = i;
                            break;
                        }
                    }
                    if (j >= 0) {
                        photoList.remove(j);
                        photoAdapter.notifyDataSetChanged();
                    }

                }
                break;
            // A library result appends its listPaths; otherwise the single shot at
            // dynamicTmpPicPath is copied to an unused numbered name.
            case 104://从相机中选取多张照片
                if (data != null) {
                    boolean isFromLib = data.getBooleanExtra("isFromLib", false);
                    if (isFromLib) {
                        Bundle bl = data.getExtras();
                        if (bl != null) {
                            ArrayList<String> list = bl.getStringArrayList("listPaths");
                            photoList.addAll(list);
                            photoAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // The loop skips names already in the list, e.g. with publish_dynamic1 and
                        // publish_dynamic3 present (size 2) it tries 3, finds it taken, and uses
                        // 4.
                        int picNumber = photoList.size() + 1;
                        String picTmpPath = StoragePath.dynamicDir + "/publish_dynamic" + picNumber + ".jpg";
                        while (photoList.contains(picTmpPath)) {
                            picTmpPath = StoragePath.dynamicDir + "/publish_dynamic" + (++picNumber) + ".jpg";
                        }

                        File file = new File(StoragePath.dynamicDir + "/publish_dynamic");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        int copyResult = FileUtil.copyFile(dynamicTmpPicPath, picTmpPath);
                        if (copyResult == 0) {
                            photoList.add(picTmpPath);
                            photoAdapter.notifyDataSetChanged();
                        }

                    }
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // handleBack finishes or asks first; the default back would close the screen under the question.
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Configured once to stay up until dismissed, with no face and no dismissal on outside touch,
     * so it stays put while publishing runs.
     */
    private NoNetDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
            loadingDialog.setAutoDismiss(false);
            loadingDialog.hideFace();
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        return loadingDialog;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.client_layer_back_button:
                handleBack();
                break;
            case R.id.hot_girdview_item_iv:
                showMenu();
                break;
            case R.id.menu_fromCamera:
                openCamera();
                // menuDialog exists here because this id only lives in the view showMenu inflates
                // for it.
                if (menuDialog.isShowing()) {
                    menuDialog.dismiss();
                }
                break;
            case R.id.cancel:
                menuDialog.dismiss();
                break;
            case R.id.client_layer_right_button:
                // Disabled first to block repeat taps; it is turned back on by the over-limit
                // return below or when onMessage handles the result.
                rightButton.setEnabled(false);
                // Negative means the trimmed text is over 1000 characters, so a toast appears and
                // nothing is sent.
                if (remainingCount < 0) {
                    Toast.makeText(this, "超过最大字数限制", 1500).show();
                    rightButton.setEnabled(true);
                    return;
                }
                // A showing dialog means a publish is already running.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }
                if (loadingDialog == null) {
                    loadingDialog = getLoadingDialog();
                }
                loadingDialog.showLoading();
                loadingDialog.setNoNetTextRes(R.string.add_committing);
                loadingDialog.show();
                // The worker's message 1 runs publishDynamic.
                postEmptyToWorker(1);
                AnalyticsHelper.recordEvent(this, "iamge_text_dynamic_publish_btn_click_count");
                break;
            default:
                break;
        }
    }

    /**
     * Asks before leaving when any photo or any text is present; confirming finishes the screen,
     * and cancelling only closes the dialog.
     */
    private void handleBack() {
        if ((photoList != null && !photoList.isEmpty()) || !ToolUtils.isEmpty(contentEdit.getText().toString())) {
            final ActionDialog dialog = new ActionDialog(AddDynamicActivity.this);
            dialog.setContentTextRes(R.string.confirm_cancel);
            dialog.setSureListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AddDynamicActivity.this.finish();
                }
            });
            dialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * Builds the menu once and reuses it; its camera and cancel rows report to onClick.
     */
    private void showMenu() {
        if (menuDialog == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.menu, null);
            TextView cancel = (TextView) view.findViewById(R.id.cancel);
            TextView fromCamera = (TextView) view.findViewById(R.id.menu_fromCamera);
            cancel.setOnClickListener(this);
            fromCamera.setOnClickListener(this);
            menuDialog = MenuDialog.create(this, view);
        }
        if (!menuDialog.isShowing()) {
            menuDialog.show();
        }
    }

    /**
     * Deletes the stale tmpPicPath, then tells the camera how many photos are already chosen and
     * where to save, with the result coming back as request 104; a device without a camera gets a
     * toast instead.
     */
    public void openCamera() {
        File file = new File(StoragePath.dynamicDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtil.deleteRecursively(tmpPicPath);
        if (ToolUtils.hasCamera(AddDynamicActivity.this)) {
            Intent intent = new Intent(AddDynamicActivity.this, CustomCameraActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("selectedCount", photoList.size());
            intent.putExtra("isAddPhoto", true);
            intent.putExtra("savePath", dynamicTmpPicPath);
            startActivityForResult(intent, 104);
        } else {
            ToolUtils.showToast(this, "没有摄像头");
        }
    }

    /**
     * Only onTextChanged does work. E.g. with limit 1000, 998 trimmed characters show 2 in the
     * normal colour, 1000 show 0 in the limit colour, and 1005 show -5, which also blocks
     * publishing.
     */
    private void watchTextLimit(final EditText editText, final TextView numberView, final int limit) {
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String content = editText.getText().toString().trim();
                int length = content.length();
                remainingCount = limit - length;
                if (remainingCount > 0) {
                    numberView.setTextColor(getResources().getColor(R.color.normal_color));
                } else {
                    numberView.setTextColor(getResources().getColor(R.color.limit_color));
                }
                numberView.setText(remainingCount + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
