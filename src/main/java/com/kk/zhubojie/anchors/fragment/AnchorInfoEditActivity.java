/*
 * Lets a user edit a profile's nickname, description, round logo image and, for anchors only, a
 * background image, then saves the edits to the server. Starting values arrive as intent extras. A
 * new image goes from the custom camera screen (or a path it returns) into a crop screen, and the
 * cropped bitmap is written to a local PNG and flagged as changed. Saving posts a worker message
 * whose handler uploads any changed images, PUTs the text fields plus the returned image hashes,
 * and writes the user to the local database. Outcomes come back as UI messages 0x01 to 0x04, which
 * drive dialogs, a toast and the finishing result.
 */
package com.kk.zhubojie.anchors.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.kk.component.views.CircleImageView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.net.MediaUploader;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.UserUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.imagecrop.BitmapSaver;
import com.zaltatro.framework.imagecrop.CropImage;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnchorInfoEditActivity extends BaseUmengFragmentActivity implements View.OnClickListener {
    /**
     * The two JPG paths are where the camera writes its photo for the logo and the background, and
     * the crop step reads them back. The two PNG paths hold the cropped bitmaps that saveProfile
     * uploads.
     */
    public static final String headImagePath = StoragePath.anchorHeadDir + ".anchor_head_image.jpg";
    public static final String headPngPath = StoragePath.anchorHeadDir + ".anchor_head.png";
    public static final String bgImagePath = StoragePath.anchorHeadDir + ".anchor_bg_image.jpg";
    public static final String bgPngPath = StoragePath.anchorHeadDir + ".anchor_bg.png";

    private ScrollView scrollView;
    private LinearLayout bgLayout, dividerLayout;

    private ImageView backButton;
    private Button saveButton;
    private TextView titleText;

    private EditText nameEdit;
    private EditText descEdit;
    private CircleImageView logoImage;
    private RoundedImageView bgImage;

    private NoNetDialog loadingDialog;

    private MenuDialog pickMenu;

    /**
     * Filled from intent extras, defaulting to 0 when absent. isAnchor == 1 shows the background
     * section, adds platform and background fields to the request, and picks the anchor endpoint
     * instead of the account endpoint.
     */
    private int accountId, anchorId, platformId, isAnchor;

    /**
     * logoChanged and bgChanged are set only after a cropped bitmap has been saved to its PNG
     * path. They make hasChanges true and tell saveProfile which files to upload.
     */
    boolean cameraLaunched = false, pendingSave = false, logoChanged = false, bgChanged = false;
    private String logoUrl, bgUrl, anchorName, anchorDesc;
    /**
     * 1 means the logo is being picked and 2 means the background. It is set before the pick menu
     * opens and read later by the camera launch, buildCropIntent and the crop result, so it must
     * stay unchanged across that round trip.
     */
    private int pickType;
    /**
     * canSubmit gates the final profile PUT in saveProfile and becomes false when an image upload
     * fails. logoUploaded decides whether the stored user gets the new head URL.
     */
    private boolean canSubmit = true, logoUploaded = false;
    /**
     * The URLs and MD5 hashes returned by the uploads start empty. When an image was not uploaded
     * in this save, its hash field is sent as an empty string and no URL extra is put in the
     * result intent.
     */
    private String uploadedLogoUrl = "";
    private String logoHash = "";
    private String uploadedBgUrl = "";
    private String bgHash = "";

    private ActionDialog confirmDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: the extras must be read before initViews, because initViews uses
        // isAnchor to show or hide the background section, and the views must exist before
        // populateViews fills them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.anchor_info_edit);
        readIntentExtras();
        initViews();
        bindTextWatchers();
        initTitle();
        populateViews();
    }

    private void readIntentExtras() {
        // Any extra that is missing keeps the default of 0 for ints and null for strings.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            anchorId = bundle.getInt("anchorId", 0);
            accountId = bundle.getInt("accountId", 0);
            anchorName = bundle.getString("name");
            anchorDesc = bundle.getString("anchorDesc");
            logoUrl = bundle.getString("logoUrl");
            bgUrl = bundle.getString("bgUrl");
            platformId = bundle.getInt("platformId", 0);
            isAnchor = bundle.getInt("isAnchor", 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        saveButton = (Button) findViewById(R.id.save_button);
        titleText = (TextView) findViewById(R.id.title_text);
        nameEdit = (EditText) findViewById(R.id.station_info_edit_name_et);
        descEdit = (EditText) findViewById(R.id.station_info_edit_desc_et);
        scrollView = (ScrollView) findViewById(R.id.station_info_scrollview);
        logoImage = (CircleImageView) findViewById(R.id.station_info_edit_logo_iv);
        bgImage = (RoundedImageView) findViewById(R.id.station_info_edit_bg_iv);
        // Gives the background preview rounded corners, with the radius taken from
        // ToolUtils.pxToDp of 10.
        bgImage.setCornerRadius(ToolUtils.pxToDp(this, 10.0F));
        bgLayout = (LinearLayout) findViewById(R.id.bgLinearLayout);
        dividerLayout = (LinearLayout) findViewById(R.id.dividerLinear);
        // The background image and its divider appear only for anchors, so non-anchors can never
        // start a background pick from this screen.
        if (isAnchor == 1) {
            bgLayout.setVisibility(View.VISIBLE);
            dividerLayout.setVisibility(View.VISIBLE);
        } else {
            bgLayout.setVisibility(View.GONE);
            dividerLayout.setVisibility(View.GONE);
        }
    }

    private void bindTextWatchers() {
        if (nameEdit != null) {
            nameEdit.addTextChangedListener(nameWatcher);
        }
        if (descEdit != null) {
            descEdit.addTextChangedListener(descWatcher);
        }
    }

    private TextWatcher nameWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The cursor position is captured before any deletion, so characters are trimmed from
            // just before where the user typed rather than from the end of the text.
            selectionStart = nameEdit.getSelectionStart();
            selectionEnd = nameEdit.getSelectionEnd();
            Logger.d("edit", "editStar =" + selectionStart + ",,editEnd=" + selectionEnd);
            // The watcher is detached while it deletes text, because each delete would otherwise
            // call afterTextChanged again. It is attached again at the end.
            nameEdit.removeTextChangedListener(nameWatcher);
            //注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
            // 因为是中英文混合，单个字符而言长度是不一样的
            while (countWeightedLength(editable.toString()) > 10) {
                // When the cursor is at position 0 there is nothing before it to delete, so the
                // loop stops even if the text is still over the limit.
                if (selectionStart != 0) {
                    editable.delete(selectionStart - 1, selectionEnd);
                    selectionStart--;
                    selectionEnd--;

                } else {
                    break;
                }
            }
            nameEdit.setSelection(selectionStart);
            nameEdit.addTextChangedListener(nameWatcher);
        }
    };
    /**
     * Works the same way as nameWatcher but caps the description at a weighted length of 140.
     */
    private TextWatcher descWatcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            selectionStart = descEdit.getSelectionStart();
            selectionEnd = descEdit.getSelectionEnd();
            descEdit.removeTextChangedListener(descWatcher);
            //注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
            // 因为是中英文混合，单个字符而言长度是不一样的
            while (countWeightedLength(editable.toString()) > 140) {
                if (selectionStart != 0) {
                    editable.delete(selectionStart - 1, selectionEnd);
                    selectionStart--;
                    selectionEnd--;
                } else {
                    break;
                }
            }
            descEdit.setSelection(selectionStart);
            descEdit.addTextChangedListener(descWatcher);
        }
    };

    //统计以英文0.5字数
    private long countWeightedLength(CharSequence query) {
        double len = 0;
        for (int i = 0; i < query.length(); i++) {
            int tmp = (int) query.charAt(i);
            if (tmp > 0 && tmp < 127) {
                len += 0.5;
            } else {
                len++;
            }
        }
        return Math.round(len);
    }

    private void initTitle() {
        titleText.setText(R.string.anchor_info_edit);
    }

    @Override
    public void onBackPressed() {
        // Unsaved edits bring up a confirmation dialog whose confirm button finishes the activity.
        // With no edits, back closes the screen at once.
        if (hasChanges()) {
            showErrorDialog(R.string.isExit);
        } else {
            finish();
        }
    }

    public boolean hasChanges() {
        // Compares the untrimmed field text with the values that came in the intent. If a starting
        // value was null, equals returns false, so that field always counts as changed.
        return bgChanged || logoChanged || !nameEdit.getText().toString().equals(anchorName) || !descEdit.getText().toString().equals(anchorDesc);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any touch-down anywhere hides the soft keyboard of the focused view. The event is still
        // passed on, so taps work as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMessage(Message msg) {
        super.onMessage(msg);
        switch (msg.what) {
            // 0x01 is a successful save. After a 1500 ms delay that leaves the toast visible, the
            // screen returns result code 101 with the new name and description and any uploaded
            // URLs. The logo URL gets the same /144x144 suffix that saveProfile stores for the
            // user.
            case 0x01:
                dismissLoading();
                showToast("修改成功");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        User user = UserManager.getCurrentUser();
                        user.setNickname(anchorName);
                        Intent data = new Intent();
                        data.putExtra("anchorName", anchorName);
                        data.putExtra("anchorDesc", anchorDesc);
                        if (uploadedLogoUrl.length() > 0) {
                            data.putExtra("logoUrl", uploadedLogoUrl + "/144x144");
                        }
                        if (uploadedBgUrl.length() > 0) {
                            data.putExtra("bgUrl", uploadedBgUrl);
                        }
                        AnchorInfoEditActivity.this.setResult(101, data);
                        AnchorInfoEditActivity.this.finish();
                    }
                }, 1500);
                break;
            // 0x02 reports a network-type failure and 0x03 a server failure. Each closes the
            // loading dialog and reuses the loadingDialog field for a NoNetDialog showing the
            // error text, unless the activity is finishing.
            case 0x02:
                dismissLoading();
                if (!isFinishing()) {
                    loadingDialog = new NoNetDialog(this);
                    loadingDialog.setNoNetTextRes(R.string.unite_net_error);
                    loadingDialog.show();
                }
                break;
            case 0x03:
                dismissLoading();
                if (!isFinishing()) {
                    loadingDialog = new NoNetDialog(this);
                    loadingDialog.setNoNetTextRes(R.string.server_error);
                    loadingDialog.show();
                }
                break;
            // 0x04 is posted by saveProfile when the PUT fails with code 403. It replaces the
            // progress dialog with UiUtil's loading dialog.
            case 0x04:
                dismissLoading();
                UiUtil.showLoadingDialog(this);
                break;
        }
    }

    private void dismissLoading() {
        // loadingDialog holds either the save progress dialog or an error dialog, whichever was
        // created last. Checking isFinishing avoids dismissing a dialog while the window is being
        // torn down.
        if (!isFinishing() && loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


    private Toast toast;

    @Override
    public void showToast(final String toastMsg) {
        // Runs on the UI thread so saveProfile and delayed runnables can call it. One Toast is
        // created and then reused, so a new message replaces the text on screen instead of queuing
        // behind the old one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (toast == null) {
                    toast = Toast.makeText(AnchorInfoEditActivity.this, "", Toast.LENGTH_SHORT);
                }
                toast.setText(toastMsg);
                toast.show();
            }
        });
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            // 0x01 is posted by postEmptyToWorker from the save button, and this handler runs
            // saveProfile, which makes the blocking upload and HTTP calls.
            case 0x01:
                saveProfile();
                break;
        }
    }

    public void saveProfile() {
        // Uploads the cropped logo PNG first. A thrown ApiException reports a network error. A
        // null result reports a server error. A result that is not enabled reports a server error
        // when its status is 400 or higher and a network error otherwise. Every failure returns
        // before the profile PUT.
        if (logoChanged) {
            String apiUrl = ApiUrls.accountLogo;
            MediaUploader.ImageResult result;
            try {
                result = MediaUploader.uploadImageFile(headPngPath, apiUrl);
            } catch (ApiException e) {
                postEmptyMessage(0x02);
                e.printStackTrace();
                return;
            }
            if (result == null) {
                postEmptyMessage(0x03);
                canSubmit = false;
                logoUploaded = false;
                return;
            }
            if (!result.isEnabled()) {
                if (result.getStatus() >= 400) {
                    postEmptyMessage(0x03);
                } else {
                    postEmptyMessage(0x02);
                }
                canSubmit = false;
                logoUploaded = false;
                return;
            }
            // On success, the URL is kept for the result intent and the stored user, and the MD5
            // is sent as logo_image_hash.
            canSubmit = true;
            logoUploaded = true;
            uploadedLogoUrl = result.getUrl();
            logoHash = result.getMd5();
        }
        // The background upload follows the same failure rules but goes to the account's image
        // endpoint built from accountId. If only the logo upload succeeded before a failure here,
        // the profile is not submitted.
        if (bgChanged) {
            String apiUrl = ApiUrls.accountSetting + accountId + "/image";
            MediaUploader.ImageResult result;
            try {
                result = MediaUploader.uploadImageFile(bgPngPath, apiUrl);
            } catch (ApiException e) {
                postEmptyMessage(0x02);
                e.printStackTrace();
                return;
            }
            if (result == null) {
                postEmptyMessage(0x03);
                canSubmit = false;
                return;
            }
            if (!result.isEnabled()) {
                if (result.getStatus() >= 400) {
                    postEmptyMessage(0x03);
                } else {
                    postEmptyMessage(0x02);
                }
                canSubmit = false;
                return;
            }
            canSubmit = true;
            uploadedBgUrl = result.getUrl();
            bgHash = result.getMd5();
        }
        if (canSubmit) {
            // The text is trimmed here, and these trimmed values replace anchorName and
            // anchorDesc. They are what the result intent and the stored user receive.
            String uploadUrl = isAnchor == 1 ? ApiUrls.anchorPlay + anchorId : ApiUrls.accountInfo + accountId;
            anchorDesc = descEdit.getText().toString().trim();
            anchorName = nameEdit.getText().toString().trim();
            JSONObject jsonObject = new JSONObject();
            try {
                if (isAnchor == 1) {
                    jsonObject.put("platform_id", platformId);
                    jsonObject.put("nickname", anchorName);
                    jsonObject.put("description", anchorDesc);
                    jsonObject.put("logo_image_hash", logoHash);
                    jsonObject.put("background_image_hash", bgHash);
                } else {
                    jsonObject.put("nickname", anchorName);
                    jsonObject.put("description", anchorDesc);
                    jsonObject.put("logo_image_hash", logoHash);
                }
                LookupEntry entry = HttpHelper.put(uploadUrl, jsonObject.toString(), HeaderUtil.buildHeaders(true, true));
                // The save counts as successful only when the response has a non-empty label and
                // its code is exactly 200. Any other response reports a server error.
                boolean errorMsg = !TextUtils.isEmpty(entry.getLabel());
                boolean codeOk = entry.getCode() == 200;
                if (errorMsg & codeOk) {
                    // The success message is posted before the local user is updated. The UI side
                    // waits 1500 ms before it reads the user, which gives this work time to
                    // finish.
                    postEmptyMessage(0x01);
                    User user = UserManager.getCurrentUser();
                    user.setNickname(anchorName);
                    user.setUserDescription(anchorDesc);
                    if (logoUploaded) {
                        user.setUserHeadUrl(uploadedLogoUrl + "/144x144");
                    }
                    ContentValues cv = UserUtil.toContentValues(user);
                    // Inserts the user if no row matches the user_id, and otherwise updates that
                    // row from the same user turned into ContentValues. The in-memory current user
                    // is then set to the updated object.
                    if (UserDao.getInstance().queryUser("user_id = ?", new String[]{user.getUserId() + ""}) == null) {
                        UserDao.getInstance().insertUser(user);
                    } else {
                        UserDao.getInstance().updateUser(cv, "user_id=" + user.getUserId(), null);
                    }
                    UserManager.setCurrentUser(user);
                } else {
                    postEmptyMessage(0x03);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                postEmptyMessage(0x02);
            } catch (ApiException e) {
                e.printStackTrace();
                // A code of 0 is treated as a network failure, 403 as the case that needs UiUtil's
                // loading dialog, and any other code of 400 or higher as a server error.
                if (e.getCode() == 0) {
                    postEmptyMessage(0x02);
                } else if (e.getCode() >= 400) {
                    if (e.getCode() == 403) {
                        sendMessage(handler.obtainMessage(0x04, e));
                    } else {
                        postEmptyMessage(0x03);
                    }
                }
            } catch (IOException e) {
                postEmptyMessage(0x02);
                e.printStackTrace();
            }
        }

    }

    /**
     * The dialog's confirm button finishes without saving, and its cancel button only closes the
     * dialog. Both back paths use it with the exit prompt text.
     */
    public void showErrorDialog(int text) {
        confirmDialog = new ActionDialog(this);
        confirmDialog.setContentTextRes(text);

        confirmDialog.setSureListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                AnchorInfoEditActivity.this.finish();
            }
        });
        confirmDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.client_layer_back_button:
                if (hasChanges()) {
                    showErrorDialog(R.string.isExit);
                } else {
                    AnchorInfoEditActivity.this.finish();
                }
                break;
            case R.id.save_button:
                // Both fields must be non-empty after trimming before anything is sent. The name
                // is checked first, so only one warning shows at a time.
                if (ToolUtils.isEmpty(nameEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.anchor_name_not_null, Toast.LENGTH_LONG).show();
                } else if (ToolUtils.isEmpty(descEdit.getText().toString().trim())) {
                    Toast.makeText(this, R.string.anchor_desc_not_null, Toast.LENGTH_LONG).show();
                } else {
                    if (hasChanges()) {
                        // The progress dialog cannot be cancelled by back or by an outside touch,
                        // so the user cannot leave while the worker is saving. It stays up until a
                        // result message dismisses it.
                        loadingDialog = new NoNetDialog(this);
                        loadingDialog.setNoNetTextRes(R.string.mofifyuserinfo);
                        loadingDialog.setAutoDismiss(false);
                        loadingDialog.showLoading();
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        postEmptyToWorker(0x01);
                    } else {
                        // With nothing changed, the screen shows the success toast and closes
                        // after 1500 ms without any request, and it sets no result.
                        showToast("修改成功");
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                AnchorInfoEditActivity.this.finish();
                            }
                        }, 1500);
                    }
                }
                break;

            case R.id.station_info_edit_logo_iv:
                pickType = 1;
                showPickMenu();
                break;
            case R.id.station_info_edit_bg_iv:
                pickType = 2;
                showPickMenu();
                break;
            // Both image kinds use request code 105. pickType decides which JPG path the camera
            // writes to, and the crop step later reads from that same path.
            case R.id.menu_fromCamera:
                switch (pickType) {
                    case 1:
                        startCamera(105, headImagePath);
                        break;
                    case 2:
                        startCamera(105, bgImagePath);
                        break;
                }
                dismissPickMenu();
                break;

            case R.id.cancel:
                dismissPickMenu();
                break;
        }
    }

    private void populateViews() {
        nameEdit.setText(anchorName);
        // Puts the cursor at the end of the starting name, so typing adds to it. With the cursor
        // there, the length watcher trims from the end.
        nameEdit.setSelection(anchorName.length());
        descEdit.setText(anchorDesc);
        ToolUtils.dpToPx(this, 110.0F);
        if (!ToolUtils.isEmpty(bgUrl)) {
            // Every state of the background (loading, empty URI, failure) shows the same
            // placeholder. Images are cached on disk, and the view is reset before loading so an
            // old bitmap does not flash.
            DisplayImageOptions bgOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.picnewbg)
                    .showImageForEmptyUri(R.drawable.picnewbg)
                    .showImageOnFail(R.drawable.picnewbg)
                    .resetViewBeforeLoading(true).cacheOnDisk(true).build();
            ImageLoader.getInstance().displayImage(bgUrl,
                    bgImage, bgOptions, null);
        }
        if (!ToolUtils.isEmpty(logoUrl)) {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.user_pic_default)
                    .showImageForEmptyUri(R.drawable.user_pic_default)
                    .showImageOnFail(R.drawable.user_pic_default)
                    .resetViewBeforeLoading(true).cacheOnDisk(true).build();
            // The logo is loaded through a listener rather than bound to the view directly. The
            // listener shows the register placeholder while loading, on failure and on cancel, and
            // puts the bitmap in the circle view only when loading completes.
            ImageLoader.getInstance().loadImage(logoUrl,
                    displayImageOptions,
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                            logoImage.setImageResource(R.drawable.registerheadbg);
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            logoImage.setImageResource(R.drawable.registerheadbg);
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            logoImage.setImageBitmap(bitmap);
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            logoImage.setImageResource(R.drawable.registerheadbg);
                        }
                    }
            );
            // -1 is the ARGB int for opaque white, so the logo gets a white border 2 dp wide.
            logoImage.setBorderColor(-1);
            logoImage.setBorderWidth(ToolUtils.dpToPx(this, 2.0F));

        }
    }

    /**
     * The logo is cropped square at 400x400, and the background at 3:2 as 600x400. Any other
     * pickType returns a bare intent with only the target screen set.
     */
    public Intent buildCropIntent(Activity context) {
        Intent intent = new Intent(context, CropImage.class);
        if (pickType == 1) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 400);
            intent.putExtra("outputY", 400);
            intent.putExtra("scale", true);
            intent.putExtra("setWallpaper", false);
            intent.putExtra("noFaceDetection", true); // no face detection
        }
        if (pickType == 2) {
            intent.putExtra("aspectX", 3);
            intent.putExtra("aspectY", 2);
            intent.putExtra("outputX", 600);
            intent.putExtra("outputY", 400);
            intent.putExtra("scale", true);
            intent.putExtra("setWallpaper", false);
            intent.putExtra("noFaceDetection", true); // no face detection
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled. Requests 100 and 102 crop the fixed head or
        // background JPG, and 101 and 103 crop the file named by the picPath extra. Every branch
        // then starts the crop screen with request code 104.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100: {
                    Intent intent1 = buildCropIntent(this);
                    intent1.setData(Uri.fromFile(new File(headImagePath)));
                    startActivityForResult(intent1, 104);
                    break;
                }
                case 101: {
                    if (data != null) {
                        Bundle b = data.getExtras();
                        if (b != null) {
                            String headPicPath = b.getString("picPath");
                            Intent intent1 = buildCropIntent(this);
                            intent1.setData(Uri.fromFile(new File(headPicPath)));
                            startActivityForResult(intent1, 104);
                        }
                    }
                    break;
                }
                case 102: {
                    Intent intent1 = buildCropIntent(this);
                    intent1.setData(Uri.fromFile(new File(bgImagePath)));
                    startActivityForResult(intent1, 104);
                    break;
                }
                case 103: {
                    if (data != null) {
                        Bundle b = data.getExtras();
                        if (b != null) {
                            String bgPicPath = b.getString("picPath");
                            Intent intent1 = buildCropIntent(this);
                            intent1.setData(Uri.fromFile(new File(bgPicPath)));
                            startActivityForResult(intent1, 104);
                        }
                    }
                    break;
                }
                case 104:
                    // A crop result that comes back without data is reported to the user with a
                    // toast, and nothing changes.
                    if (data == null) {
                        showToast("图片不可用");
                        break;
                    }
                    String action = data.getAction();
                    Bitmap bitmap = null;
                    // The crop screen returns the image in one of two ways. With the action
                    // "inline-data", the bitmap is in the data extra. Otherwise the action string
                    // is a content Uri: the image is read from it and the entry is then deleted. A
                    // read failure leaves bitmap null, so nothing changes.
                    if (!TextUtils.isEmpty(action) && "inline-data".equals(action)) {
                        Bundle extras = data.getExtras();
                        bitmap = (Bitmap) extras.get("data");
                    } else {
                        Uri uri = Uri.parse(action);
                        try {
                            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                        } catch (FileNotFoundException fileEx) {
                        } catch (IOException ioEx) {
                        }
                        getContentResolver().delete(uri, null, null);
                    }
                    if (bitmap != null) {
                        switch (pickType) {
                            case 1:
                                // The preview is drawn as a round bitmap 45 dp wide, but the full
                                // crop is what gets saved to headPngPath and uploaded.
                                logoImage.setImageBitmap(ToolUtils.toRoundBitmap(bitmap, ToolUtils.dpToPx(this, 45.0F), 0));
                                BitmapSaver.save(headPngPath, bitmap);
                                logoChanged = true;
                                break;
                            case 2:
                                bgImage.setImageBitmap(bitmap);
                                BitmapSaver.save(bgPngPath, bitmap);
                                bgChanged = true;
                                break;
                        }
                    }
                    break;

                case 105: {
                    // The custom camera can return an image picked from the gallery (isFromLib).
                    // Only the first path in listPaths is used, which matches the maxNumPictures
                    // of 1 passed at launch.
                    if (data.getBooleanExtra("isFromLib", false)) {
                        Bundle bundles = data.getExtras();
                        ArrayList<String> listPaths = bundles.getStringArrayList("listPaths");
                        Intent intent1 = buildCropIntent(this);
                        intent1.setData(Uri.fromFile(new File(listPaths.get(0))));
                        startActivityForResult(intent1, 104);
                    } else {
                        // For a camera shot, the photo is at the savePath that startCamera passed,
                        // so the path is rebuilt from pickType.
                        Intent intent1 = buildCropIntent(this);
                        if (pickType == 1) {
                            intent1.setData(Uri.fromFile(new File(headImagePath)));
                        } else {
                            intent1.setData(Uri.fromFile(new File(bgImagePath)));
                        }
                        startActivityForResult(intent1, 104);
                    }
                    break;
                }
            }
        }

    }


    public void startCamera(int REQ_FROMCAMERA, String filePath) {
        // Any old file at the target path is deleted first, so the crop step cannot pick up an
        // earlier photo if no new one is written.
        FileUtil.deleteRecursively(filePath);

        if (ToolUtils.hasCamera(this)) {
            // The camera screen is asked for at most one picture and to save it at filePath. The
            // result comes back to onActivityResult under the request code given here.
            Intent intent = new Intent(this, CustomCameraActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("selectedCount", 0);
            intent.putExtra("savePath", filePath);
            intent.putExtra("maxNumPictures", 1);
            cameraLaunched = true;
            startActivityForResult(intent, REQ_FROMCAMERA);
        } else {
            ToolUtils.showToast(this, "没有摄像头");
        }

    }

    private void showPickMenu() {
        // The menu is inflated only once and then reused. Its cancel and camera rows send their
        // clicks to this activity's onClick, which tells them apart by view id.
        if (pickMenu == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.menu, null);
            TextView cancel = (TextView) view.findViewById(R.id.cancel);
            TextView fromCamera = (TextView) view.findViewById(R.id.menu_fromCamera);
            cancel.setOnClickListener(this);
            fromCamera.setOnClickListener(this);
            pickMenu = MenuDialog.create(this, view);
        }
        if (!pickMenu.isShowing()) {
            pickMenu.show();
        }
    }

    private void dismissPickMenu() {
        // The same guard as dismissLoading, so a menu that is already closed or never built is
        // ignored.
        if (!isFinishing() && pickMenu != null && pickMenu.isShowing()) {
            pickMenu.dismiss();
        }
    }
}
