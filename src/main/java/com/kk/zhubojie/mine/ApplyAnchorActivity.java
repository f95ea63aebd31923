/*
 * Runs a two-step application form for becoming a streamer: first a list where the user picks a
 * platform and a category and enters a room number, an optional user ID and an optional invite
 * code, then a photo page where the user takes or picks a 3:4 picture and submits it. Network work
 * runs in onWorkerMessage and reports back through message codes that onMessage turns into screen
 * states, dialogs or a finished activity with a result code. The four show*State methods swap
 * which of the loading, tip, form and photo views is visible, and they keep showPhotoView in step
 * for saving state. Form values are copied into fields when the user leaves the form, and they are
 * saved and restored across recreation so either page can be rebuilt.
 */
package com.kk.zhubojie.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.model.ApplyAnchorEntity;
import com.kk.zhubojie.model.ImageInfo;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.net.MediaUploader;
import com.kk.zhubojie.user.UserAgreementActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.BitmapCompressUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.UserUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.imagecrop.BitmapSaver;
import com.zaltatro.framework.imagecrop.CropImage;
import com.zaltatro.framework.roundimageview.RoundedImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyAnchorActivity extends BaseUmengFragmentActivity implements View.OnClickListener, View.OnTouchListener,
        ApplyAnchorLinearLayout.OnAnchorClickListener{

    //申请主播上传的logo图片路径
    public static final String checkImagePath = StoragePath.anchorHeadDir + ".anchor_check.jpg";
    //动态照相图片
    public static final String cameraImagePath = StoragePath.anchorHeadDir + ".anchor_check_image.jpg";

    /**
     * The ids and the two positions below stay at -1 until the user passes the form's checks with
     * the next button or the values are restored from saved state.
     */
    private int platId = -1;// platform标志
    private int categoryId = -1;
    private String roomNumber = "";// 房间号
    private String inviteCode = "";
    private String yyId = "";

    /**
     * Request codes for startActivityForResult; all three paths end in the cropper under
     * CROP_APPLY_LOGO.
     */
    private static final int CAMERA_APPLY_LOGO = 100;// 动态相册照片选择
    private static final int IMAGE_CAMERA = 101;//相机选择照片功能
    private static final int CROP_APPLY_LOGO = 102;//切图功能

    //返回结果码
    private static final int REQUEST_PHOTO = 50;//申请
    /**
     * REQUEST_PHOTO and REQUEST_LOGO are handed to setResult when the server's submit response
     * carries status 0 or 1.
     */
    private static final int REQUEST_LOGO = 51;

    boolean cameraLaunched = false;
    boolean logoChanged = false;

    /**
     * Message codes shared by the worker and UI handlers; NO_NET reuses the HTTP 403 value and is
     * sent whenever a request answers 403.
     */
    private static final int UPLOAD_APPLY_ANCHOR = 1;// 提交申请主播
    private static final int NEED_CHANGE_LOGO = 2;
    private static final int UPLOAD_FAILED = 3;// 上传失败
    private static final int SERVER_ERROR = 4;//服务器错误
    private static final int NO_NET = 403;//服务器响应错误
    private static final int GET_PLAT_CATEGORY = 5;
    private static final int GET_PLAT_CATEGORY_SUCCESS = 6;
    private static final int NET_ERROR = 7;
    private static final int DATA_ERROR = 8;//数据错误
    /**
     * The form is an ApplyAnchorLinearLayout filled by ApplyAnchorAdapter inside this scroll view;
     * the next button lives in footerView, which is appended after the adapter is set.
     */
    private ScrollView platformScrollView = null;//申请主播
    private ApplyAnchorLinearLayout platformList = null;
    private View photoView = null;//提交照片
    private ImageView backButton;//返回按钮
    private TextView titleText;//标题文字

    //提交照片界面
    private LinearLayout photoContainer;
    private RelativeLayout leftPhotoLayout;
    private RelativeLayout rightPhotoLayout;
    private RoundedImageView leftPhotoImage;
    private Button photoSubmitButton;
    private CheckBox agreementCheckBox;
    private TextView agreementText;
    private View footerView;//底栏布局
    /**
     * True while the photo page is showing; saved so that onCreate can reopen the photo page
     * instead of reloading the form.
     */
    private boolean showPhotoView = false;
    private int itemWidth = 0;
    private int itemHeight = 0;

    private MenuDialog photoMenu;
    /**
     * Set true only by a restored Bundle, because onSaveInstanceState always writes true; it tells
     * showContentState and handleBack that the form must be rebuilt from the saved values.
     */
    private Boolean fromGc = false;//是否从保存的状态恢复

    // prompt
    private TextView tipText;
    private ImageView tipImage;
    private View tipLayout;
    private View rootLayout;
    private View loadingRoot;
    private Button nextButton;
    private NoNetDialog loadingDialog;

    private AnimationDrawable loadingAnimation;
    private ArrayList<ApplyAnchorEntity> items;
    private ArrayList<ApplyAnchorEntity> platforms;
    private ArrayList<ApplyAnchorEntity> categories;

    /**
     * Adapter row indexes of the chosen platform and category, kept so a restored form can
     * reselect them.
     */
    private int platPosition = -1;
    private int categoryPosition = -1;
    private Boolean showYyId = false;

    /**
     * Saves the page flag, the logo flag and the ids, and always marks the Bundle as restored.
     * When the form adapter exists, its live inputs and selections are saved; otherwise the copies
     * taken at the last next-button press are saved, so a recreation on the photo page keeps what
     * the user entered.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPlatId", platId);
        outState.putBoolean("isShowPhotoView", showPhotoView);
        outState.putBoolean("isLogoChange", logoChanged);
        outState.putInt("mCategoryId", categoryId);
        outState.putBoolean("isFromGC", true);
        if (platformAdapter != null) {
            outState.putString("mInviteCode", platformAdapter.getInviteText());
            outState.putString("mRoomNumber",platformAdapter.getChannelText());
            outState.putInt("mPlatPostion", platformAdapter.getSelectedPlatPosition());
            outState.putInt("mCategoryPostion", platformAdapter.getSelectedCategoryPosition());
            outState.putString("mYYId", platformAdapter.getYyIdText());
            outState.putBoolean("isShowYY", platformAdapter.isIdVisible());
        } else {
            outState.putString("mInviteCode", inviteCode);
            outState.putString("mRoomNumber", roomNumber);
            outState.putInt("mPlatPostion", platPosition);
            outState.putInt("mCategoryPostion", categoryPosition);
            outState.putString("mYYId", yyId);
            outState.putBoolean("isShowYY", showYyId);

        }


    }

    /**
     * Null until both lists have loaded; the next-button handler and onSaveInstanceState check it
     * before reading user input.
     */
    private ApplyAnchorAdapter platformAdapter = null;

    /**
     * Restores saved values before building views, so showPhotoState can see logoChanged and
     * redraw a saved photo. Then it sizes the photo row and either reopens the photo page or asks
     * the worker to load the platform and category lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.apply_anchor_layout);

        // getString returns null for keys that are absent; every key read here is written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            platId = savedInstanceState.getInt("mPlatId");
            showPhotoView = savedInstanceState.getBoolean("isShowPhotoView");
            logoChanged = savedInstanceState.getBoolean("isLogoChange");
            inviteCode = savedInstanceState.getString("mInviteCode");
            categoryId = savedInstanceState.getInt("mCategoryId");
            roomNumber = savedInstanceState.getString("mRoomNumber");
            fromGc = savedInstanceState.getBoolean("isFromGC");
            platPosition = savedInstanceState.getInt("mPlatPostion");
            categoryPosition = savedInstanceState.getInt("mCategoryPostion");
            yyId = savedInstanceState.getString("mYYId");
            showYyId = savedInstanceState.getBoolean("isShowYY");
        }
        initViews();
        bindListeners();

        // Two photo cells share the screen width minus three 16dp gaps, and each is 3:4. Example:
        // 1080px wide at density 3 gives 16dp = 48px, so (1080 - 144) / 2 = 468px wide and 468 * 4
        // / 3 = 624px tall; the row height is set to 624.
        itemWidth =(ToolUtils.getScreenWidth(this) - 3*ToolUtils.dpToPx(this,16.0F))/2;
        itemHeight = itemWidth*4/3;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) photoContainer.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = itemHeight;
        photoContainer.setLayoutParams(layoutParams);

        // The lists are created here and are cleared and refilled by the worker on each load.
        items = new ArrayList<ApplyAnchorEntity>();
        platforms = new ArrayList<ApplyAnchorEntity>();
        categories = new ArrayList<ApplyAnchorEntity>();
        if (showPhotoView) {
            showPhotoState();
        } else {
            if (workerHandler != null) {
                workerHandler.sendEmptyMessage(GET_PLAT_CATEGORY);
            }
        }
    }

    private void initViews() {
        rootLayout = findViewById(R.id.apply_anchor_layout);
        titleText = (TextView) findViewById(R.id.client_layer_title_text);
        backButton = (ImageView) findViewById(R.id.client_layer_back_button);
        titleText.setText(getString(R.string.apply_anchor_title));

        loadingRoot = findViewById(R.id.loading_progressbar_root);
        tipLayout = rootLayout.findViewById(R.id.tip_layout);
        tipImage = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
        tipText = (TextView) tipLayout.findViewById(R.id.tip_textview);

        // The loading animation starts at once because the activity opens on the loading view; the
        // state methods stop or restart it.
        loadingAnimation = (AnimationDrawable) loadingRoot.findViewById(R.id.loading_progressbar)
                .getBackground();
        loadingAnimation.start();

        platformScrollView = (ScrollView) findViewById(R.id.apply_plat_layout);
        platformList = (ApplyAnchorLinearLayout) findViewById(R.id.apply_plat_linearlayout);
        // Inflated without a parent, because it is added to platformList only after the adapter
        // has been set.
        footerView = LayoutInflater.from(this).inflate(R.layout.apply_anchor_list_footer, null);
        nextButton = (Button) footerView.findViewById(R.id.apply_plat_next_btn);

        photoView = findViewById(R.id.apply_anchor_photo_layout);
        photoContainer = (LinearLayout) findViewById(R.id.apply_photo_layout);

        leftPhotoLayout = (RelativeLayout) findViewById(R.id.apply_photo_left_layout);
        rightPhotoLayout = (RelativeLayout) findViewById(R.id.apply_photo_right_layout);
        leftPhotoImage = (RoundedImageView) findViewById(R.id.apply_photo_left_img);
        photoSubmitButton = (Button) findViewById(R.id.apply_photo_btn);

        agreementCheckBox = (CheckBox) findViewById(R.id.apply_user_agreement_btn);
        agreementText = (TextView) findViewById(R.id.apply_user_agreement_text);

    }

    /**
     * Wires every click and touch to this activity; the submit button starts disabled and is
     * enabled only once a photo is present.
     */
    private void bindListeners() {
        backButton.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        leftPhotoImage.setOnClickListener(this);

        photoSubmitButton.setOnClickListener(this);
        // Turned on by showPhotoState when a saved photo exists or by a successful crop, and
        // turned off again by handleBack.
        photoSubmitButton.setEnabled(false);
        photoSubmitButton.setClickable(false);

        rootLayout.setOnTouchListener(this);

        platformScrollView.setOnTouchListener(this);

        platformList.setOnAnchorClickListener(this);

        agreementText.setOnClickListener(this);

        tipLayout.setOnClickListener(this);
    }

    /**
     * Handles network work. UPLOAD_APPLY_ANCHOR uploads the cropped photo, then posts the
     * application JSON using the returned hash. GET_PLAT_CATEGORY fetches both lists and builds
     * the form rows. Each outcome is reported as a message code for onMessage.
     */
    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case UPLOAD_APPLY_ANCHOR: {
                try {
                    // The upload address is accountSetting followed by the current user id and
                    // "/image".
                    String url = ApiUrls.accountSetting + UserManager.getUserId() + "/image";

                    if (ToolUtils.isEmpty(checkImagePath) || checkImagePath.contains("http://")) {
                        return;
                    }
                    // A null result from compression means the file could not be read or
                    // processed, and it is reported as a server error.
                    ImageInfo imageInfo = BitmapCompressUtil.compressImage(checkImagePath);
                    if (imageInfo == null) {
                        postEmptyMessage(SERVER_ERROR);
                        return;
                    }

                    // MediaUploader returns null on failure; isEnabled gates the success path, and
                    // a 403 status is handled separately below.
                    MediaUploader.ImageResult response = MediaUploader.submitImageBytes(imageInfo.getBytes(), url);

                    if (response == null) {
                        postEmptyMessage(SERVER_ERROR);
                    } else if (response.isEnabled()) {
                        response.getUrl();
                        // The md5 returned for the uploaded image is what links the application to
                        // its photo, through check_logo_hash.
                        String logoHash = response.getMd5();

                        // 提交流程
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("platform_id", platId);
                        jsonObject.put("description", UserManager.getCurrentUser().getUserDescription());
                        jsonObject.put("check_logo_hash", logoHash);
                        jsonObject.put("room_number", roomNumber);
                        jsonObject.put("category_id", categoryId);
                        // The platform account id and the invite code are sent only when they are
                        // non-empty, so blank optional inputs leave the keys out.
                        if (!TextUtils.isEmpty(yyId)) {
                            jsonObject.put("platform_account_id", yyId);
                        }
                        if (!TextUtils.isEmpty(inviteCode)) {
                            jsonObject.put("invication_code", inviteCode);
                        }
                        // Posts the application with both header flags set; the response code
                        // decides the branch below.
                        LookupEntry data = HttpHelper.create(ApiUrls.anchorBase, jsonObject.toString(), HeaderUtil.buildHeaders(true, true));
                        int code = data.getCode();
                        switch (code) {
                            // Created: the body carries a status that onMessage maps to a result
                            // code. An empty body sends no message, so the loading dialog stays
                            // up.
                            case 201: {
                                String label = data.getLabel();
                                if (!TextUtils.isEmpty(label)) {
                                    JSONObject json = new JSONObject(label);
                                    int status = json.getInt("status");
                                    Message submitMessage = new Message();
                                    submitMessage.what = NEED_CHANGE_LOGO;
                                    submitMessage.obj = status;
                                    sendMessage(submitMessage);
                                }
                                break;
                            }
                            // 403 is the only non-201 code treated apart from the rest; every
                            // other code counts as a server error.
                            case 403: {
                                postEmptyMessage(NO_NET);
                                break;
                            }
                            default: {
                                postEmptyMessage(SERVER_ERROR);
                                break;
                            }
                        }
                    } else if (response.getStatus() == 403) {
                        postEmptyMessage(NO_NET);
                    } else {
                        postEmptyMessage(SERVER_ERROR);
                    }
                } catch (ApiException ex) {
                    postEmptyMessage(UPLOAD_FAILED);
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    postEmptyMessage(SERVER_ERROR);
                    ex.printStackTrace();
                }
                break;
            }
            // Both lists are fetched one after the other, and the form is built only when both
            // answer 200 with a non-empty body; if either answers 403, NO_NET is posted.
            case GET_PLAT_CATEGORY: {
                try {
                    LookupEntry platformData = HttpHelper.get(ApiUrls.platformList, HeaderUtil.buildHeaders(true, true));
                    LookupEntry categoryData = HttpHelper.get(ApiUrls.categoryList, HeaderUtil.buildHeaders(true, true));

                    int platformCode = platformData.getCode();
                    int categoryCode = categoryData.getCode();
                    if (platformCode == 200 && categoryCode == 200) {
                        String platformLabel = platformData.getLabel();
                        String categoryLabel = categoryData.getLabel();
                        if (platformLabel == null || TextUtils.isEmpty(platformLabel)) {
                            postEmptyMessage(DATA_ERROR);
                        } else if (categoryLabel == null || TextUtils.isEmpty(categoryLabel)) {
                            postEmptyMessage(DATA_ERROR);
                        } else {
                            JSONObject jsonObject = new JSONObject(platformLabel);
                            JSONObject jsonObject1 = new JSONObject(categoryLabel);
                            JSONArray platfromArray = jsonObject.getJSONArray("objects");
                            JSONArray categoryArray = jsonObject1.getJSONArray("objects");

                            // The three lists are cleared first, so a retry from the tip view does
                            // not duplicate rows.
                            items.clear();
                            platforms.clear();
                            categories.clear();
                            // Row types are encoded as ints for the adapter. The layout is a
                            // type-1 header at index 0, one type-2 row per platform at indexes
                            // 1..P, then types 3, 4, 9, 10 and 5 at P+1..P+5, categories as type 6
                            // at P+6..P+5+C, and finally types 7 and 8. The next-button range
                            // checks depend on this exact order.
                            ApplyAnchorEntity headerEntity = new ApplyAnchorEntity();
                            headerEntity.setItemType(1);
                            items.add(headerEntity);

                            // Each platform object must carry platform_id and platform_name, or
                            // getInt/getString throws and the load ends as a data error.
                            for (int i = 0; i < platfromArray.length(); i++) {
                                JSONObject object = platfromArray.getJSONObject(i);
                                ApplyAnchorEntity entity = new ApplyAnchorEntity();
                                entity.setItemType(2);
                                entity.setPlatformId(object.getInt("platform_id"));
                                entity.setPlatformName(object.getString("platform_name"));
                                platforms.add(entity);
                                items.add(entity);
                            }
                            ApplyAnchorEntity headerEntity1 = new ApplyAnchorEntity();
                            headerEntity1.setItemType(3);
                            items.add(headerEntity1);

                            ApplyAnchorEntity headerEntity2 = new ApplyAnchorEntity();
                            headerEntity2.setItemType(4);
                            items.add(headerEntity2);

                            ApplyAnchorEntity headerEntity4 = new ApplyAnchorEntity();
                            headerEntity4.setItemType(9);
                            items.add(headerEntity4);

                            ApplyAnchorEntity headerEntity5 = new ApplyAnchorEntity();
                            headerEntity5.setItemType(10);
                            items.add(headerEntity5);

                            ApplyAnchorEntity headerEntity3 = new ApplyAnchorEntity();
                            headerEntity3.setItemType(5);
                            items.add(headerEntity3);

                            // Each category object needs category_id and category_name. Example:
                            // with 3 platforms and 4 categories, the categories land at indexes 9
                            // to 12.
                            for (int i = 0; i < categoryArray.length(); i++) {
                                JSONObject object = categoryArray.getJSONObject(i);
                                ApplyAnchorEntity entity = new ApplyAnchorEntity();
                                entity.setItemType(6);
                                entity.setCategoryId(object.getInt("category_id"));
                                entity.setCategoryName(object.getString("category_name"));
                                categories.add(entity);
                                items.add(entity);
                            }

                            ApplyAnchorEntity headerEntity6 = new ApplyAnchorEntity();
                            headerEntity6.setItemType(7);
                            items.add(headerEntity6);

                            ApplyAnchorEntity headerEntity7 = new ApplyAnchorEntity();
                            headerEntity7.setItemType(8);
                            items.add(headerEntity7);

                            // The lists were filled on the worker; the UI side reads them only
                            // after this message arrives.
                            postEmptyMessage(GET_PLAT_CATEGORY_SUCCESS);

                        }
                    } else if (platformCode == 403 || categoryCode == 403) {
                        postEmptyMessage(NO_NET);
                    } else {
                        postEmptyMessage(DATA_ERROR);
                    }

                } catch (ApiException ex) {
                    postEmptyMessage(NET_ERROR);
                    ex.printStackTrace();
                } catch (JSONException ex) {
                    postEmptyMessage(DATA_ERROR);
                    ex.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Runs the UI side of each message. The open dialog is dismissed first, so every worker result
     * ends the loading dialog before its own dialog or state appears.
     */
    @Override
    protected void onMessage(Message msg) {
        dismissDialog();
        switch (msg.what) {
            // Submit succeeded. Status 0 finishes with REQUEST_PHOTO and 1 with REQUEST_LOGO; any
            // other status finishes without setting a result here.
            case NEED_CHANGE_LOGO: {
                showToast("申请资料提交成功");
                int status = (Integer) msg.obj;
                if (status == 0) {
                    setResult(REQUEST_PHOTO);
                    finish();
                } else if (status == 1) {
                    setResult(REQUEST_LOGO);
                    finish();
                } else {
                    finish();
                }
                break;
            }
            case UPLOAD_FAILED:
                showErrorDialog(getString(R.string.unite_net_error));
                break;
            case SERVER_ERROR:
                showErrorDialog(getString(R.string.server_error));
                break;
            // A 403 from any request opens the app-wide dialog from UiUtil rather than the local
            // error dialog.
            case NO_NET:
                UiUtil.showLoadingDialog(this);
                break;
            case GET_PLAT_CATEGORY_SUCCESS:
                // Empty platform or category lists count as a data error, so the form is never
                // shown without something to choose.
                if (items == null || items.size() <= 0 || platforms == null || platforms.size() <= 0 ||
                        categories == null || categories.size() <= 0) {
                    postEmptyMessage(DATA_ERROR);
                    return;
                }
                // A fresh adapter is built for every successful load; showContentState may replace
                // it right after with one that holds restored input.
                platformAdapter = new ApplyAnchorAdapter(this);
                platformAdapter.setAnchorLists(items, platforms, categories);
                platformList.setAdapter(platformAdapter);
                platformList.addView(footerView);
                showContentState();
                break;
            case NET_ERROR:
                showTipState(R.string.tip_layout_net_error, R.drawable.tips_layout_network_error_icon);
                break;
            case DATA_ERROR:
                showTipState(R.string.tip_layout_server_error, R.drawable.tips_layout_server_error_icon);
                break;
        }
    }

    /**
     * Dispatches clicks for this activity's views and for the photo menu, whose views are given
     * this listener in showPhotoMenu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.client_layer_back_button: {
                handleBack();
                break;
            }
            case R.id.apply_photo_left_img:
                showPhotoMenu();
                break;
            case R.id.apply_user_agreement_text: {
                Intent intent = new Intent();
                intent.setClass(this, UserAgreementActivity.class);
                intent.putExtra("webViewAddress",
                        ApiUrls.anchorProtocol);
                intent.putExtra("userType", 1);
                startActivity(intent);
                break;
            }
            // Submit requires the agreement box to be ticked (showPhotoState ticks it) and a
            // network connection. Any queued upload is removed first, so a double tap sends only
            // one request.
            case R.id.apply_photo_btn: {
                if (!agreementCheckBox.isChecked()) {
                    showErrorDialog("请阅读并同意主播协议");
                    return;
                }
                if (ToolUtils.isNetworkAvailable(this)) {
                    showLoadingDialog("资料提交中...");
                    workerHandler.removeMessages(UPLOAD_APPLY_ANCHOR);
                    workerHandler.sendEmptyMessage(UPLOAD_APPLY_ANCHOR);
                } else {
                    // With no network the failure goes straight to the UI handler and no worker
                    // request is made.
                    handler.removeMessages(UPLOAD_FAILED);
                    handler.sendEmptyMessage(UPLOAD_FAILED);
                }
                break;
            }
            // Checks the form in a fixed order, each step showing its own error and stopping: a
            // platform is chosen, a room number is filled in, an ID is filled in when the platform
            // requires one, a category is chosen, and the room number passes
            // UserUtil.isAlphanumeric. Only then is the input copied into fields and the photo
            // page shown.
            case R.id.apply_plat_next_btn: {
                hideKeyboard(this);
                // Nothing happens until both lists have loaded and the adapter exists.
                if (platformAdapter == null || items.size() <= 0 || platforms.size() <= 0 || categories.size() <= 0) {
                    return;
                }
                // Platform rows sit at adapter indexes 1..P, so any position outside that range
                // (including -1) means no platform is chosen.
                if (platformAdapter.getSelectedPlatPosition() >= 1 && platformAdapter.getSelectedPlatPosition() <= platforms.size()) {
                    if (TextUtils.isEmpty(platformAdapter.getChannelText())) {
                        showErrorDialog("请输入您的直播房间号");
                        return;
                    }
                    // The ID field is required only when the chosen platform's name equals either
                    // of the two names compared here; for any other platform this check passes.
                    if (!(items.get(platformAdapter.getSelectedPlatPosition()).getPlatformName().equals("YY") || items.get(platformAdapter.getSelectedPlatPosition()).getPlatformName().equals(
                            "齐齐互动")) || !TextUtils.isEmpty(platformAdapter.getYyIdText())) {
                        // Category rows sit at P+6..P+5+C. Example: P = 3 and C = 4 accept
                        // positions 9 to 12 only.
                        if (platformAdapter.getSelectedCategoryPosition() >= platforms.size()+6 && platformAdapter.getSelectedCategoryPosition() <= platforms.size() + 5 + categories.size()) {
                            if (!UserUtil.isAlphanumeric(platformAdapter.getChannelText())) {
                                showErrorDialog("频道号为15位以内的数字或字母");
                                return;
                            }
                            showPhotoState();
                            // The stored ids come from the item rows at the chosen indexes, and
                            // the text inputs are trimmed before they are saved for upload.
                            platId = items.get(platformAdapter.getSelectedPlatPosition()).getPlatformId();
                            categoryId = items.get(platformAdapter.getSelectedCategoryPosition()).getCategoryId();
                            roomNumber = platformAdapter.getChannelText().trim();
                            yyId = platformAdapter.getYyIdText().trim();
                            inviteCode = platformAdapter.getInviteText().trim();
                            platPosition = platformAdapter.getSelectedPlatPosition();
                            categoryPosition = platformAdapter.getSelectedCategoryPosition();
                            fromGc = false;
                        } else {
                            showErrorDialog("请选择您的分类标签 ");
                        }
                    } else {
                        showErrorDialog("请输入您的用户ID号");
                    }
                } else {
                    showErrorDialog("请选择您的直播平台 ");
                }
                break;
            }
            // Camera capture writes to cameraImagePath; the menu is closed once the camera has
            // been launched.
            case R.id.menu_fromCamera: {
                openCamera(CAMERA_APPLY_LOGO, cameraImagePath);
                dismissPhotoMenu();
                break;
            }
            case R.id.cancel:
                dismissPhotoMenu();
                break;
            // Tapping the error tip retries the list load and shows the loading view until a reply
            // arrives.
            case R.id.tip_layout:
                showLoadingState();
                postEmptyToWorker(GET_PLAT_CATEGORY);
                break;
        }
    }

    /**
     * Each state method shows exactly one of the four content views, sets showPhotoView and starts
     * or stops the loading animation to match.
     */
    private void showLoadingState() {
        showPhotoView = false;
        loadingAnimation.start();
        platformScrollView.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.VISIBLE);
        tipLayout.setVisibility(View.GONE);
    }

    private void showTipState(int tipTextId, int tipImageId) {
        showPhotoView = false;
        loadingAnimation.stop();
        platformScrollView.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.VISIBLE);
        tipText.setText(tipTextId);
        tipImage.setImageResource(tipImageId);
    }

    /**
     * After a restore, the adapter made in onMessage is replaced by one that holds the saved
     * selections and text, so a recreated form shows what the user had entered.
     */
    private void showContentState() {
        showPhotoView = false;
        loadingAnimation.stop();
        platformScrollView.setVisibility(View.VISIBLE);
        photoView.setVisibility(View.GONE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);

        if (fromGc) {
            if(platformAdapter != null){
                platformAdapter = new ApplyAnchorAdapter(this);
                platformAdapter.setAnchorLists(items, platforms, categories);
                platformAdapter.setSelectedPlatPosition(platPosition);
                platformAdapter.setSelectedCategoryPosition(categoryPosition);
                platformAdapter.setChannelText(roomNumber);
                platformAdapter.setYyIdText(yyId);
                platformAdapter.setIdVisible(showYyId);
                platformAdapter.setInviteText(inviteCode);
                platformList.setAdapter(platformAdapter);
                platformList.addView(footerView);
            }
        }
    }


    /**
     * Ticks the agreement box, and when a photo had been chosen before and its file still exists,
     * redraws it from disk and enables submit.
     */
    private void showPhotoState() {
        showPhotoView = true;
        loadingAnimation.stop();
        platformScrollView.setVisibility(View.GONE);
        photoView.setVisibility(View.VISIBLE);
        loadingRoot.setVisibility(View.GONE);
        tipLayout.setVisibility(View.GONE);
        agreementCheckBox.setChecked(true);


        if (logoChanged && FileUtil.exists(checkImagePath)) {
            Bitmap bmp = BitmapFactory.decodeFile(checkImagePath);
            leftPhotoImage.setImageBitmap(bmp);
            photoSubmitButton.setEnabled(true);
            photoSubmitButton.setClickable(true);
        }
    }

    /**
     * Loading and error dialogs share one NoNetDialog. Loading mode blocks outside touches and
     * stays open until dismissed, which onMessage does on every reply.
     */
    private void showLoadingDialog(String text) {
        if (loadingDialog == null) {
            loadingDialog = new NoNetDialog(this);
        } else if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setAutoDismiss(false);
        loadingDialog.hideFace();
        loadingDialog.showLoading();
        loadingDialog.setNoNetText(text);
        loadingDialog.show();
    }

    /**
     * Error mode can be closed by an outside touch, closes itself automatically and shows the face
     * image in place of the spinner.
     */
    private void showErrorDialog(String text) {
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
        loadingDialog.setNoNetText(text);
        loadingDialog.show();
    }

    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * On the form, back closes the activity. On the photo page it returns to the form, reloading
     * the lists when the activity was restored (its adapter may hold no rows yet), and it discards
     * the chosen photo and disables submit.
     */
    private void handleBack() {

        if (photoView.getVisibility() == View.GONE) {//申请界面
            finish();
        } else if (platformScrollView.getVisibility() == View.GONE && photoView.getVisibility() == View.VISIBLE) {//照片界面
            if (fromGc) {
                showLoadingState();
                postEmptyToWorker(GET_PLAT_CATEGORY);
            } else {
                showContentState();
            }
            logoChanged = false;
            leftPhotoImage.setImageBitmap(null);
            photoSubmitButton.setEnabled(false);
            photoSubmitButton.setClickable(false);
        }
    }

    /**
     * Back is always consumed here so it follows handleBack instead of closing the activity
     * directly.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * The menu is inflated once and reused; its two items send their clicks to onClick.
     */
    private void showPhotoMenu() {
        if (photoMenu == null) {
            View menuView = LayoutInflater.from(this).inflate(R.layout.menu, null);
            TextView cancel = (TextView) menuView.findViewById(R.id.cancel);
            TextView fromCamera = (TextView) menuView.findViewById(R.id.menu_fromCamera);
            cancel.setOnClickListener(this);
            fromCamera.setOnClickListener(this);

            photoMenu = MenuDialog.create(this, menuView);
        }
        if (!photoMenu.isShowing()) {
            photoMenu.show();
        }

    }

    private void dismissPhotoMenu() {
        if (photoMenu != null) {
            if (photoMenu.isShowing()) {
                photoMenu.dismiss();
            }
        }
    }

    /**
     * Touching the background or the form's scroll area hides the keyboard; returning false lets
     * the touch continue to the touched view.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.apply_anchor_layout:
            case R.id.apply_plat_layout:
                hideKeyboard(this);
                break;

            default:
                break;

        }
        return false;
    }

    /**
     * Platform rows sit at positions 1..P, so only those taps tick the row's radio button.
     */
    @Override
    public void onItemClick(View parent, View view, int position, long id) {
        if (position > 0 && position <= platforms.size()) {
            ((RadioButton) view.findViewById(R.id.apply_anchor_item_plat_radiobtn)).setChecked(true);
        }

    }

    /**
     * The save path is cleared before launch. Without a camera, a toast is shown and nothing
     * starts; otherwise the camera screen gets type 2, no prior selections and a limit of one
     * picture.
     */
    public void openCamera(int request, String flag) {
        FileUtil.deleteRecursively(flag);
        if (!ToolUtils.hasCamera(this)) {
            ToolUtils.showToast(this, "没有摄像头");
            return;
        }
        Intent intent = new Intent(this, CustomCameraActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("selectedCount", 0);
        intent.putExtra("savePath", flag);
        intent.putExtra("maxNumPictures", 1);

        cameraLaunched = true;
        startActivityForResult(intent, request);
    }

    /**
     * Only RESULT_OK results are handled. Every source of an image sends it to the cropper under
     * CROP_APPLY_LOGO, and only the crop result changes the photo page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case CAMERA_APPLY_LOGO: {
                // When the camera screen returns a library pick, the first entry of listPaths is
                // cropped; otherwise the image it saved at cameraImagePath is used.
                if (data.getBooleanExtra("isFromLib", false)) {
                    Bundle variable = data.getExtras();
                    ArrayList<String> listFilePath = variable.getStringArrayList("listPaths");
                    Intent cropIntent = createCropIntent(this);
                    cropIntent.setData(Uri.fromFile(new File(listFilePath.get(0))));
                    startActivityForResult(cropIntent, CROP_APPLY_LOGO);
                } else {
                    Intent cropIntent = createCropIntent(this);
                    cropIntent.setData(Uri.fromFile(new File(cameraImagePath)));
                    startActivityForResult(cropIntent, CROP_APPLY_LOGO);
                }
                break;
            }
            case IMAGE_CAMERA:
                if (data != null) {
                    Bundle variable = data.getExtras();
                    if (variable != null) {
                        String url = variable.getString("picPath");
                        Intent cropIntent = createCropIntent(this);
                        cropIntent.setData(Uri.fromFile(new File(url)));
                        startActivityForResult(cropIntent, CROP_APPLY_LOGO);
                    }
                }
                break;
            // The cropper returns the bitmap either inline, under the "data" extra with action
            // "inline-data", or as a content URI carried in the action string. That URI is deleted
            // after reading, and a failed read leaves photo null and ends quietly.
            case CROP_APPLY_LOGO:
                if (data == null) {
                    showErrorDialog("图片不可用");
                    return;
                }
                Bitmap photo = null;
                String action = data.getAction();
                if (!TextUtils.isEmpty(action) && "inline-data".equals(action)) {
                    Bundle extras = data.getExtras();
                    photo = (Bitmap) extras.get("data");
                    System.out.println("with=" + photo.getWidth() + ",height=" + photo.getHeight());
                } else {
                    Uri uri = Uri.parse(action);
                    try {
                        photo = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    } catch (FileNotFoundException e) {
                    } catch (IOException e) {
                    }
                    getContentResolver().delete(uri, null, null);
                }
                if (photo == null) {
                    break;
                }
                leftPhotoImage.setImageBitmap(photo);
                // The crop is written to checkImagePath, which the upload step compresses;
                // logoChanged lets showPhotoState redraw it after recreation.
                BitmapSaver.save(checkImagePath, photo);
                logoChanged = true;
                photoSubmitButton.setEnabled(true);
                photoSubmitButton.setClickable(true);
                break;
            default:
                break;
        }
    }

    /**
     * Requests a 3:4 crop scaled to 375x500 pixels, which matches the 3:4 photo cells sized in
     * onCreate.
     */
    public Intent createCropIntent(Activity activity) {
        Intent intent = new Intent(activity, CropImage.class);
        int x = 3;
        int y = 4;
        int width = 375;
        int height = 500;
        intent.putExtra("aspectX", x);
        intent.putExtra("aspectY", y);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("setWallpaper", false);
        intent.putExtra("noFaceDetection", true); // no face detection
        return intent;
    }

}
