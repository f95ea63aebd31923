/*
 * Shows a user's home page: a header with avatar, background, counts and description above one
 * list whose adapter switches between an anchor's dynamics, an anchor's photo album, or, for other
 * accounts, the anchors that account follows. Network calls run in onWorkerMessage, keyed by
 * integer codes, and each result is posted back as a code that onMessage turns into view updates.
 * The account info request (code 4) runs first; once it has read is_anchor it chains the dynamics
 * or following-list request. Album edits upload images, PUT the whole album back, then rebuild
 * photoJsonList and photoPaths in step.
 */
package com.kk.zhubojie.anchors.fragment;

import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.kk.component.views.Callback;
import com.kk.component.views.CircleImageView;
import com.kk.component.views.HomePageListView;
import com.kk.component.views.UserHomePageViewFlipper;
import com.kk.component.views.ZhibojieListView;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.detail.DynamicDetailActivity;
import com.kk.zhubojie.dialog.ActionDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.mine.AnchorSearchAdapter;
import com.kk.zhubojie.model.AudioInfo;
import com.kk.zhubojie.model.DynamicMessage;
import com.kk.zhubojie.model.ImageInfo;
import com.kk.zhubojie.model.PicInfo;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.praise.ServerApi;
import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.kk.zhubojie.user.LoginActivity;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.BitmapCompressUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ImagePagerLauncher;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UiUtil;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.net.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import multi_image.ImageDetailActivity;
import multi_image.ImagePagerWithWHActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for clicks, list item clicks, both tab radio groups, the list's
 * pull-to-refresh and load-more, and the list's Callback, whose onTrigger toggles the floating tab
 * bar.
 */
public class UserHomePage extends BaseUmengFragmentActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener,
		ZhibojieListView.OnRefreshListener, Callback {
	/**
	 * Camera output file. openCamera deletes it before each capture, and onActivityResult copies
	 * it to anchor_pic12.jpg before that copy is uploaded.
	 */
	public static final String anchorTmpPicPath = StoragePath.anchorDir
			+ "/anchor_tmp_pic.jpg";
	NoNetDialog progressDialog;
	private boolean isCamera = false;
	/**
	 * Codes shared by the worker switch and the UI switch. Some values coincide: codeDynamicList
	 * and codeDynamicLoaded are both 1, and codeNextPage and codeRefresh are both 2. So the worker
	 * case that fetches and the UI case that renders the result share one number, and changing a
	 * value changes both sides.
	 */
	private final int codeAnchorInfo = 4;
	private final int codeDynamicList = 1;
	private final int codeDynamicLoaded = 1;
	private final int codeNextPage = 2;
	private final int codeRefresh = 2;
	private final int codeNetError = 5;
	private final int codeServerError = 3;
	private final int codeNoNetwork = 6;
	private final int codeServerFail = 7;
	private final int codeFollow = 8;
	private final int codeUnfollow = 9;
	/**
	 * A first dynamics page shorter than pageSize (10) means there are no more pages.
	 */
	private final int defaultPageSize = 10;
	private final int codeLoginRefresh = 11;
	private final int codeFollowServerError = 15;
	private final int codeFollowFail = 13;
	/**
	 * codeFollowError and codeFollowNetError are both 22. On the worker side 22 fetches the first
	 * page of followed accounts, and on the UI side it renders that page. The literal 24 and 25
	 * used for upload failures equal codeFollowingListAlt and codeFollowingAppend.
	 */
	private final int codeFollowError = 22;
	private final int codeFollowNetError = 22;
	private final int codeFollowingList = 23;
	private final int codeFollowingListAlt = 24;
	private final int codeFollowingAppend = 25;
	private int pageSize = 10;
	private HomePageListView listView;
	private RadioGroup mainRadioGroup;
	private LinearLayout loadingLayout;
	private AnimationDrawable loadingAnimation;
	private LinearLayout tipLayout;
	private TextView tipText;
	private ImageView tipImage;
	private View headView;
	private View footerView;
	private View footerContent;
	private AnchorDynamicAdapter dynamicAdapter;
	private AnchorPhotoAdapter photoAdapter;
	private int accountId;
	private CircleImageView headImage;
	private ImageView bgImage;
	private TextView anchorNameText;
	private TextView renqiNumText;
	private TextView fansNumText;
	private LinearLayout numLayout;
	private TextView descriptionView;
	private LinearLayout attentionLayout;
	private TextView attentionText;
	private ProgressBar attentionLoading;
	private Button editButton;
	private TextView normalAttentionTip;
	private TextView anchorAttentionTip;
	private TextView noticeStartTimeText;
	// -----------------主播包含单元-------------------
	private LinearLayout anchorNoticeLayout;
	private ImageView anchorHeadImage;
	private TextView roomNumberText;
	private TextView descriptionText;
	private TextView noticeBroadTip;
	private LinearLayout noticeBroadLayout;
	private TextView platformNameText;
	private String platformName;
	private String roomNumber;
	// -----------------非主播包含单元-------------------
	private TextView normalDescriptionText;
	private LinearLayout includeAnchorLayout;
	private LinearLayout includeNormalLayout;
	private LinearLayout renqiLayout;// 如果是非主播则隐藏该行
	private LinearLayout fansLayout;
	private RadioButton photoRadio;
	private ImageView backButton;
	// ---------------------------------------------------
	private ArrayList<String> selectedPaths;
	private List<DynamicMessage> dynamicItems;
	private List<JSONObject> jsonItemsA = null;
	private List<JSONObject> jsonItemsB = null;
	private String nickname;
	/**
	 * Written on the worker thread by each list fetch and read on the UI thread when the matching
	 * result arrives, to turn load-more on or off.
	 */
	private boolean hasMore;
	/**
	 * Shared by dynamics paging and following-list paging. parseDynamics and both following
	 * fetches overwrite it, and onLoadMore sends no request when it is null or empty.
	 */
	private String nextPageUrl;
	private String description;
	private String logoUrl, bgUrl, imageUrl;
	private String localPicPath;
	private int anchorId;
	private int platformId;
	private int likeCount;
	private int fansCount;
	/**
	 * Index, in photoJsonList and photoPaths, of the picture being deleted. It is set in
	 * onActivityResult (request 13) and used by onMessage case 17 only after the server has
	 * accepted the shorter album.
	 */
	private int deletePosition;
	private boolean isFollowing;
	/**
	 * Tab id restored from saved state. When it is the photo tab, onCheckedChanged restores the
	 * saved photo scroll position once and then resets it to 0.
	 */
	private int selectedRadioId;
	private ActionDialog shareDialog;
	private NoNetDialog tipDialog;
	private DisplayImageOptions headOptions;
	private DisplayImageOptions bgOptions;
	private int fromSource;
	private String detailName;
	/**
	 * Restored across recreation, so each source-specific analytics event in case 4 is logged at
	 * most once per screen.
	 */
	private boolean hasCountedUmeng;
	private RadioGroup normalRadioGroup;
	private View anchorStack;
	private View normalStack;
	private int headHeight;
	private int numTopMargin;
	private int baseInfoTopMargin;
	/**
	 * Saved list positions for each tab, as first visible item plus its top offset, so that
	 * swapping adapters can return the list to where the user was.
	 */
	private int dynamicSelectPosition;
	private int photoSelectPosition;
	private int dynamicLastTop;
	private int photoLastTop;
	private ArrayList<String> photoPaths = new ArrayList<String>();
	private ArrayList<JSONObject> photoJsonList = new ArrayList<JSONObject>();
	private int photoItemSize;
	private int contentHeight;
	private boolean isMyself = false;
	private AnchorSearchAdapter followingAdapter;
	private List<JSONObject> followingJsonList = new ArrayList<JSONObject>();
	private RelativeLayout baseInfoLayout;
	/**
	 * 1 marks an anchor account; any other value takes the normal-user layout and list throughout.
	 */
	private int isAnchor;// 是否是主播
	private boolean isFromMyTab = false;// 是否来自“我的”tab页
	/**
	 * True while the header tab bar has scrolled to within 70 dp of the window top, which is when
	 * onTrigger shows the floating copy (anchorStack or normalStack).
	 */
	private boolean isScrollToTop = false;
	/**
	 * Copy of isScrollToTop taken when the photo tab is opened or refreshed. If both are true on
	 * the way back to dynamics, the saved dynamics position is restored instead of the current
	 * one.
	 */
	private boolean isCheckPhotoInTop = false;
	private boolean isRefreshing = false;
	/**
	 * Set in onDestroy; onMessage ignores every message once it is true, because worker results
	 * can arrive after the screen is gone.
	 */
	private boolean isDestroyed = false;
	private Bitmap placeholderBitmap = null;
	private MenuDialog photoMenuDialog;
	/**
	 * Chooses the path in worker code 16: false uploads every file in selectedPaths, true uploads
	 * the single file at localPicPath.
	 */
	private boolean fromCamera;
	private TextView titleText;
	/**
	 * On login success, account info is fetched again, so the own-page check and the follow state
	 * are recomputed. The logout action is received but changes nothing.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.kk.zhubojie.login.success")) {
				postEmptyToWorker(codeAnchorInfo);
			} else if (action.equals("com.kk.zhubojie.login.out")) {
			}
		}
	};

	/**
	 * Reads the launch extras, restores photo and scroll state, builds the views, shows the
	 * spinner and requests account info. initHeadView must run before showLoading, because
	 * showLoading uses views that initHeadView binds. For anchors, case 4 later clears and refills
	 * the restored photo lists from the server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anchor_homepage);
		headOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.user_pic_big).showImageForEmptyUri(R.drawable.user_pic_big)
				.cacheInMemory(true).cacheOnDisk(true).build();

		bgOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.anchorbg)
				.showImageForEmptyUri(R.drawable.anchorbg).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		if (getIntent().hasExtra("accountId")) {
			accountId = getIntent().getIntExtra("accountId", 0);
		}
		if (getIntent().hasExtra("fromSource")) {
			fromSource = getIntent().getIntExtra("fromSource", 0);
		}
		if (getIntent().hasExtra("detailName")) {
			detailName = getIntent().getStringExtra("detailName");
		}
		if (getIntent().hasExtra("isFromMyTab")) {
			isFromMyTab = getIntent().getBooleanExtra("isFromMyTab", false);
		}
		// A bundle holds these keys only when onSaveInstanceState ran for an anchor. Otherwise the
		// Bundle getters return false, 0 or null, and the null checks below keep the empty lists.
		if (savedInstanceState != null) {
			isCamera = savedInstanceState.getBoolean("isCamera");
			hasCountedUmeng = savedInstanceState.getBoolean("isCountUmeng");
			photoPaths.clear();
			selectedRadioId = savedInstanceState.getInt("selectedRadioId");
			ArrayList<String> savedPhotoPaths = savedInstanceState
					.getStringArrayList("photoListDatas");
			if (savedPhotoPaths != null) {
				photoPaths = savedPhotoPaths;
			}
			// The photo JSON list is stored as one JSON array string. If the string cannot be
			// parsed, the list stays as it was. If one element fails, the elements read before it
			// remain.
			String photoJsons = savedInstanceState
					.getString("photoJsonListDatas");
			if (photoJsons != null) {
				try {
					JSONArray photoJsonArray = new JSONArray(photoJsons);
					photoJsonList.clear();
					for (int i = 0; i < photoJsonArray.length(); i++) {
						photoJsonList.add(photoJsonArray.getJSONObject(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			dynamicSelectPosition = savedInstanceState
					.getInt("dynamicSelectPostion");
			dynamicLastTop = savedInstanceState.getInt("dynamicLastTop");
			photoSelectPosition = savedInstanceState
					.getInt("photoSelectPostion");
			photoLastTop = savedInstanceState.getInt("photoLastTop");
			isScrollToTop = savedInstanceState.getBoolean("isScrollToTop");
			isCheckPhotoInTop = savedInstanceState
					.getBoolean("isCheckPhotoInTop");
		}
		initHeadView();
		showLoading();
		postEmptyToWorker(codeAnchorInfo);
		registerLoginReceiver();
	}

	/**
	 * Binds the header, footer and overlay views and installs listeners. The header is two thirds
	 * of the screen width tall. For example, on a 1080 px screen at 3x density headHeight is 720;
	 * the counts row starts 50 dp (150 px) above its bottom at 570, and the base info starts 15 dp
	 * (45 px) above it at 675.
	 */
	@SuppressWarnings("deprecation")
	private void initHeadView() {
		// 获取控件高度
		headHeight = (ToolUtils.getScreenWidth(this) * 2) / 3;
		numTopMargin = headHeight - ToolUtils.dpToPx(this, 50);
		baseInfoTopMargin = headHeight - ToolUtils.dpToPx(this, 15);
		photoAdapter = new AnchorPhotoAdapter(this);
		// The album is capped at nine pictures, the same number openCamera passes to the camera
		// screen as maxNumPictures.
		photoAdapter.setMaxCount(9);
		photoAdapter.setOnItemClickListener(this);
		dynamicItems = new ArrayList<DynamicMessage>();
		progressDialog = new NoNetDialog(this);
		jsonItemsA = new ArrayList<JSONObject>();
		jsonItemsB = new ArrayList<JSONObject>();
		headView = LayoutInflater.from(this).inflate(
				R.layout.anchors_homepage_headview, null);
		mainRadioGroup = (RadioGroup) headView.findViewById(R.id.main_radio);
		mainRadioGroup.setOnCheckedChangeListener(this);
		photoRadio = (RadioButton) headView.findViewById(R.id.photo);
		fansLayout = (LinearLayout) headView.findViewById(R.id.fansLinear);
		fansLayout.setOnClickListener(this);
		headImage = (CircleImageView) headView
				.findViewById(R.id.item_anchro_head_img);
		headImage.setOnClickListener(this);
		headImage.setBorderColor(0xFFDDE0E3);
		headImage.setBorderWidth(ToolUtils.dpToPx(this, 2));
		bgImage = (ImageView) headView.findViewById(R.id.bgImg);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bgImage
				.getLayoutParams();
		lp.height = headHeight;
		bgImage.setLayoutParams(lp);
		numLayout = (LinearLayout) headView.findViewById(R.id.numlinear);
		lp = (android.widget.FrameLayout.LayoutParams) numLayout
				.getLayoutParams();
		lp.topMargin = numTopMargin;
		numLayout.setLayoutParams(lp);
		baseInfoLayout = (RelativeLayout) headView
				.findViewById(R.id.base_info_layout);
		RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) baseInfoLayout
				.getLayoutParams();
		lp1.topMargin = baseInfoTopMargin;
		baseInfoLayout.setLayoutParams(lp1);
		noticeStartTimeText = (TextView) headView
				.findViewById(R.id.notice_start_time_text);
		anchorNameText = (TextView) headView.findViewById(R.id.anchorName);
		renqiNumText = (TextView) headView.findViewById(R.id.renqiNum);
		fansNumText = (TextView) headView.findViewById(R.id.fansNum);
		descriptionView = (TextView) headView.findViewById(R.id.descrption);
		attentionLayout = (LinearLayout) headView
				.findViewById(R.id.attentionLinear);
		attentionText = (TextView) headView.findViewById(R.id.attention);
		attentionLoading = (ProgressBar) headView
				.findViewById(R.id.attention_loading);
		attentionLayout.setOnClickListener(this);

		// The edit button, back button, overlays, title and list come from the activity layout,
		// not from the inflated header, so they are looked up on the activity itself.
		editButton = (Button) findViewById(R.id.anchor_edit);
		editButton.setOnClickListener(this);

		anchorNoticeLayout = (LinearLayout) headView
				.findViewById(R.id.anchorNoticeLiner);
		anchorHeadImage = (ImageView) headView.findViewById(R.id.anchroHeadImg);
		roomNumberText = (TextView) headView.findViewById(R.id.roomnumber);
		descriptionText = (TextView) headView.findViewById(R.id.description);
		noticeBroadTip = (TextView) headView.findViewById(R.id.notice_broad_tip);
		noticeBroadLayout = (LinearLayout) headView
				.findViewById(R.id.notice_broad_linear);
		platformNameText = (TextView) headView.findViewById(R.id.platform_name);
		normalDescriptionText = (TextView) headView
				.findViewById(R.id.normal_description);
		includeAnchorLayout = (LinearLayout) headView
				.findViewById(R.id.include_anchor_linear);
		includeNormalLayout = (LinearLayout) headView
				.findViewById(R.id.include_normal_linear);
		renqiLayout = (LinearLayout) headView
				.findViewById(R.id.renqiLinearLayout);
		anchorAttentionTip = (TextView) headView
				.findViewById(R.id.attentionTextTip);
		footerView = LayoutInflater.from(this).inflate(
				R.layout.anchors_homepage_footerview, null);
		footerContent = footerView
				.findViewById(R.id.anchors_homepage_footerview);
		// Three photo columns share the screen width minus 52 dp. For example, 1080 px at 3x
		// density gives (1080 - 156) / 3 = 308 px per cell; adjustPhotoFooter multiplies rows by
		// this value.
		photoItemSize = (ToolUtils.getScreenWidth(this) - ToolUtils.dpToPx(this,
				52)) / 3;
		contentHeight = ToolUtils.getScreenHeight(this);
		backButton = (ImageView) findViewById(R.id.anchor_homepage_back_button);
		backButton.setOnClickListener(this);
		anchorStack = findViewById(R.id.anchor_stack);
		normalStack = findViewById(R.id.normal_stack);
		// The floating tab bar is a second RadioGroup with the same ids as the header's. Both
		// groups call onCheckedChanged, which keeps their checked states and drawables in step.
		normalRadioGroup = (RadioGroup) anchorStack.findViewById(R.id.main_radio);
		normalRadioGroup.setOnCheckedChangeListener(this);

		listView = (HomePageListView) findViewById(R.id.anchorHomePage);
		loadingLayout = (LinearLayout) findViewById(R.id.anchor_homepage_loading_progres);
		loadingAnimation = (AnimationDrawable) loadingLayout.findViewById(
				R.id.loading_progressbar).getBackground();
		tipLayout = (LinearLayout) findViewById(R.id.anchor_homepage_tip_layout);
		tipLayout.setOnClickListener(this);
		tipText = (TextView) tipLayout.findViewById(R.id.tip_textview);
		tipImage = (ImageView) tipLayout.findViewById(R.id.tip_imageview);
		titleText = (TextView) findViewById(R.id.anchor_homepage_title);
		// Looked up on the activity with the id attentionTextTip, while anchorAttentionTip uses
		// that same id inside the header. Case 4 sets the same text on both.
		normalAttentionTip = (TextView) findViewById(R.id.attentionTextTip);
		// The header and footer are added before any adapter is set. The footer cannot be
		// selected, and its inner footerContent is resized so that short lists still fill the
		// screen.
		listView.addHeaderView(headView);
		listView.addFooterView(footerView, null, false);
		listView.setOnRefreshListener(this);
		listView.setCallback(this);
		listView.setLoadMoreEnabled(true);
		listView.setOnItemClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// 在工作线程中执行网络请求
	@Override
	protected void onWorkerMessage(Message msg) {
		// Runs the request for each code off the UI thread and reports back only by posting codes.
		// Most paths map a 403 status to code 403, other statuses to a server-error code, and
		// ApiException to a network-error code. Follow and album requests use their own failure
		// codes.
		String result;
		String url;
		LookupEntry resultVo;
		int statusCode;

		switch (msg.what) {
		// First dynamics page for anchorId, which is only known after case 4 has parsed account
		// info.
		case codeDynamicList:
			url = ApiUrls.anchorRoot + anchorId + "/message/latest?page_size="
					+ pageSize;
			try {
				resultVo = HttpHelper.get(url, HeaderUtil.buildHeaders(false,
						true));
				statusCode = resultVo.getCode();
				if (statusCode == 200) {
					result = resultVo.getLabel();
					List<DynamicMessage> pageItems = parseDynamics(result);
					// A full page, for example 10 of 10, assumes more may follow; a page of 7 of
					// 10 ends paging.
					if (pageItems.size() < pageSize) {
						hasMore = false;
					} else {
						hasMore = true;
					}
					// The parsed list travels in msg.obj; UI case 1 replaces dynamicItems with it.
					sendMessage(handler.obtainMessage(codeDynamicLoaded, pageItems));
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeServerError);
				}
			} catch (JSONException e) {
				postEmptyMessage(codeServerError);
				e.printStackTrace();
			} catch (ApiException e) {
				postEmptyMessage(codeNetError);
				e.printStackTrace();
			}
			break;
		// Load-more for whichever list is shown: dynamics for anchors, the following list
		// otherwise. Both use the nextPageUrl saved from the previous page.
		case codeNextPage:
			try {
				resultVo = HttpHelper.get(nextPageUrl, HeaderUtil.buildHeaders(
						false, true));
				statusCode = resultVo.getCode();
				if (statusCode == 200) {
					if (isAnchor == 1) {
						result = resultVo.getLabel();
						List<DynamicMessage> dmList = parseDynamics(result);
						// Here an empty page, not a short one, sets hasMore false. A short
						// non-empty page is handled on the UI side, where case 2 disables
						// load-more when fewer than pageSize items arrive.
						if (dmList != null && dmList.size() <= 0) {
							hasMore = false;
						} else {
							hasMore = true;
						}
						sendMessage(handler.obtainMessage(codeRefresh, dmList));
					} else {
						result = resultVo.getLabel();
						JSONObject basejson = new JSONObject(result);
						// getString throws JSONException if next_page_url is missing, and that is
						// reported as a server error without appending anything.
						nextPageUrl = basejson.getString("next_page_url");
						JSONArray jsonArray = new JSONArray(
								basejson.getString("objects"));
						// Rows are appended to followingJsonList here on the worker thread; UI
						// case 23 only rebinds the adapter to the same list.
						for (int i = 0; i < jsonArray.length(); i++) {
							followingJsonList.add(jsonArray.getJSONObject(i));
						}
						// Fewer than 10 rows ends paging. Unlike the first following page, whether
						// a next URL exists is not checked here.
						if (jsonArray.length() < 10) {
							hasMore = false;
						} else {
							hasMore = true;
						}
						postEmptyMessage(codeFollowingList);
					}
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeServerError);
				}
			} catch (JSONException e) {
				postEmptyMessage(codeServerError);
				e.printStackTrace();
			} catch (ApiException e) {
				postEmptyMessage(codeNetError);
				e.printStackTrace();
			}
			break;
		// The raw body is passed to the UI as a string, and case 4 parses it while filling the
		// header views.
		case codeAnchorInfo:
			url = ApiUrls.accountAnchor + accountId;
			try {
				resultVo = HttpHelper.get(url, HeaderUtil.buildHeaders(false,
						true));
				statusCode = resultVo.getCode();
				if (statusCode == 200) {
					Message msg1 = new Message();
					msg1.obj = resultVo.getLabel();
					msg1.what = codeAnchorInfo;
					sendMessage(msg1);
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(codeNetError);
				e.printStackTrace();
			}
			break;
		// Follow is a PUT that expects 200, and unfollow below is a DELETE that expects 204. Each
		// posts 8 or 9 on success, 403, 15 for other statuses, or 13 on exceptions; the UI cases
		// 8, 9, 13 and 15 re-enable the button.
		case codeFollow:
			url = ApiUrls.anchorStatus + anchorId + "/follow";
			try {
				resultVo = HttpHelper.put(url, null,
						HeaderUtil.buildHeaders(false, true));
				statusCode = resultVo.getCode();
				if (statusCode == 200) {
					postEmptyMessage(codeFollow);
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeFollowServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(codeFollowFail);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(codeFollowFail);
				e.printStackTrace();
			}
			break;
		case codeUnfollow:
			url = ApiUrls.anchorCategory + anchorId + "/follow";
			try {
				resultVo = HttpHelper.delete(url,
						HeaderUtil.buildHeaders(false, true));
				statusCode = resultVo.getCode();
				if (statusCode == 204) {
					postEmptyMessage(codeUnfollow);
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeFollowServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(codeFollowFail);
				e.printStackTrace();
			}
			break;
		// Relays code 11 unchanged to the UI side.
		case codeLoginRefresh:
			postEmptyMessage(codeLoginRefresh);
			break;
		case 16:
			// 上传图片，每张图片保存为 JSONObject(picture, picWidth, picHeight)
			JSONArray jsonArray1 = new JSONArray();
			ServerApi api = new ServerApi();
			try {
				// Gallery path: each selected file is compressed and uploaded in order. The first
				// empty URL aborts the whole batch with code 24 before any album is saved, so
				// pictures already uploaded in that batch are not added to the album.
				if (!fromCamera) {
					for (int i = 0; i < selectedPaths.size(); i++) {
						ImageInfo compressImage = BitmapCompressUtil
								.compressImage(selectedPaths.get(i));
						String picUrl = api.uploadImage(
								String.valueOf(UserManager.getUserId()),
								compressImage.getPath());
						if (ToolUtils.isEmpty(picUrl)) {
							postEmptyMessage(24);
							return;
						}
						JSONObject jobj = new JSONObject();
						jobj.put("picture", picUrl);
						jobj.put("picWidth", compressImage.getWidth());
						jobj.put("picHeight", compressImage.getHeight());
						// New pictures are put first, in selection order, and the existing album
						// entries follow. For example, two new pictures plus three old ones give
						// five entries, with the new ones at index 0 and 1.
						jsonArray1.put(jobj);
					}
					// 把服务器获取到的图片集合信息与原有的集合（photoJsonList）合并
					for (int j = 0; j < photoJsonList.size(); j++) {
						jsonArray1.put(photoJsonList.get(j));
					}
					// photoJsonList and photoPaths are both rebuilt from this album on the UI
					// thread, only after uploadAlbum gets a 200 with a body.
					uploadAlbum(jsonArray1.toString(), 16);
				} else {
					// Camera path: a single file, the copy that onActivityResult stored in
					// localPicPath.
					ImageInfo compressImage = BitmapCompressUtil
							.compressImage(localPicPath);
					String picUrl = api.uploadImage(
							String.valueOf(UserManager.getUserId()),
							compressImage.getPath());
					if (ToolUtils.isEmpty(picUrl)) {
						postEmptyMessage(24);
						return;
					}
					JSONObject jobj = new JSONObject();
					jobj.put("picture", picUrl);
					jobj.put("picWidth", compressImage.getWidth());
					jobj.put("picHeight", compressImage.getHeight());
					jsonArray1.put(jobj);
					// 把服务器获取到的图片集合信息与原有的集合（photoJsonList）合并
					for (int j = 0; j < photoJsonList.size(); j++) {
						jsonArray1.put(photoJsonList.get(j));

					}
					uploadAlbum(jsonArray1.toString(), 16);
				}
			} catch (ApiException e1) {
				postEmptyMessage(25);
				e1.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 17:
			// The album string already lacks the deleted picture (onActivityResult builds it), so
			// this step only saves it on the server.
			String albumJson = (String) msg.obj;
			uploadAlbum(albumJson, 17);
			break;
		case codeFollowError:
			// Fetches the first page of anchors this account follows; case 4 requests it for
			// non-anchor pages.
			url = ApiUrls.accountStat + accountId + "/following/latest";
			try {
				resultVo = HttpHelper.get(url, HeaderUtil.buildHeaders(false,
						true));
				statusCode = resultVo.getCode();
				if (statusCode == 200) {
					List<JSONObject> firstPage = new ArrayList<JSONObject>();
					result = resultVo.getLabel();
					JSONObject basejson = new JSONObject(result);
					nextPageUrl = basejson.getString("next_page_url");
					JSONArray jsonArray = new JSONArray(
							basejson.getString("objects"));
					for (int i = 0; i < jsonArray.length(); i++) {
						firstPage.add(jsonArray.getJSONObject(i));
					}
					// Unlike dynamics, hasMore here depends only on whether a next page URL came
					// back; null or an empty string ends paging.
					if (nextPageUrl == null || nextPageUrl.length() <= 0) {
						hasMore = false;
					} else {
						hasMore = true;
					}
					sendMessage(handler.obtainMessage(codeFollowError, firstPage));
				} else if (statusCode == 403) {
					postEmptyMessage(403);
				} else {
					postEmptyMessage(codeServerError);
				}
			} catch (ApiException e) {
				postEmptyMessage(codeNetError);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(codeServerError);
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	// 把新的相册集合上传到后台更新，type 为 16 表示上传图片，17 表示删除图片
	private void uploadAlbum(String albumStr, int type) {
		// PUTs platform_id, description and the full album to the anchor's record, so the server
		// album is replaced rather than appended to. A 200 with an empty body posts 19, 403 posts
		// 403, other statuses post 24, and transport failures post 25. On success, type 16
		// forwards the album string so the UI can rebuild its lists, and type 17 only signals, so
		// the UI removes deletePosition.
		String updateAlbumUrl = ApiUrls.anchorGroup + anchorId;
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("platform_id", platformId);
			// description and platformId are the values case 4 last parsed, so they are sent back
			// unchanged along with the new album.
			jobj.put("description", description);
			// The album goes in as a string field holding JSON text, the same form case 4 reads
			// back with getString followed by new JSONArray.
			jobj.put("album", albumStr);
			LookupEntry resultVo = HttpHelper.put(updateAlbumUrl,
					jobj.toString(), HeaderUtil.buildHeaders(true, true));
			String result = resultVo.getLabel();
			if (resultVo.getCode() == 200) {
				if (!TextUtils.isEmpty(result)) {
					if (type == 16) {
						sendMessage(handler.obtainMessage(16, albumStr));

					} else if (type == 17) {
						postEmptyMessage(17);
					}
				} else {
					postEmptyMessage(19);
				}
			} else if (resultVo.getCode() == 403) {
				postEmptyMessage(403);
			} else {
				postEmptyMessage(24);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ApiException e) {
			e.printStackTrace();
			postEmptyMessage(25);
		} catch (IOException e) {
			postEmptyMessage(25);
			e.printStackTrace();
		}
	}

	/**
	 * Applies the view changes for each posted code. Every message first hides both floating tab
	 * bars; onTrigger shows one again on its next check.
	 */
	@Override
	protected void onMessage(Message msg) {
		if (!isDestroyed) {
			anchorStack.setVisibility(View.GONE);
			normalStack.setVisibility(View.GONE);
			String result;
			switch (msg.what) {
			// First dynamics page. The adapter is created on the first load and reused on later
			// loads, and the list's contents are replaced, not appended.
			case codeDynamicLoaded:
				listView.stopRefresh();
				@SuppressWarnings("unchecked")
				List<DynamicMessage> loadedItems = (List<DynamicMessage>) msg.obj;
				dynamicItems.clear();
				dynamicItems.addAll(loadedItems);
				if (dynamicAdapter != null) {
					dynamicAdapter.setData(dynamicItems);
					dynamicAdapter.notifyDataSetChanged();
				} else {
					dynamicAdapter = new AnchorDynamicAdapter(this);
					dynamicAdapter.setData(dynamicItems);
					dynamicAdapter.setOnItemClickListener(this);
				}
				if (hasMore) {
					listView.setLoadMoreEnabled(true);
				} else {
					listView.setLoadMoreEnabled(false);
				}
				// While the photo tab is checked or a progress dialog is up, the new dynamics are
				// stored, but the list keeps its current adapter; only the photo scroll position
				// and the footer are reapplied.
				if ((progressDialog != null && progressDialog.isShowing())
						|| mainRadioGroup.getCheckedRadioButtonId() == R.id.photo) {
					listView.setLoadMoreEnabled(false);
					listView.setSelectionFromTop(photoSelectPosition,
							photoLastTop);
					adjustPhotoFooter();
					footerContent.setVisibility(View.VISIBLE);
				} else {
					// isRefreshing, set by onRefresh, is read by case 4 first and cleared here, so
					// a pull-to-refresh skips the analytics events in both steps.
					if (!isRefreshing) {
						AnalyticsHelper.onEvent(this,
								"anchor_homepage_dynamic_click_count");
					} else {
						isRefreshing = false;
					}
					listView.setAdapter(dynamicAdapter);
					adjustDynamicFooter();
					footerContent.setVisibility(View.VISIBLE);
				}
				break;
			// Appended dynamics page. The worker set hasMore false only for an empty page, so an
			// empty page just turns load-more off.
			case codeRefresh:
				listView.stopLoadMore();
				listView.setRefreshEnabled(true);
				if (hasMore) {
					@SuppressWarnings("unchecked")
					List<DynamicMessage> resultItems = (List<DynamicMessage>) msg.obj;
					// An appended page of fewer than pageSize items is the last: load-more turns off.
					if (resultItems.size() < pageSize) {
						listView.setLoadMoreEnabled(false);
					}
					dynamicItems.addAll(resultItems);
					dynamicAdapter.setData(dynamicItems);
					dynamicAdapter.notifyDataSetChanged();
				} else {
					listView.setLoadMoreEnabled(false);
				}
				footerContent.setVisibility(View.GONE);
				break;
			case codeServerError:
				showErrorTip(R.string.tip_layout_server_error,
						R.drawable.tips_layout_server_error_icon);
				break;
			// Parses account_info and anchor_info, fills the header, picks the anchor or normal
			// layout, then chains the list request: code 1 for anchors, 22 otherwise. A
			// JSONException anywhere skips the chain and showContent, so the loading view stays
			// up.
			case codeAnchorInfo:
				listView.stopRefresh();
				result = (String) msg.obj;
				// fromSource 1, 2 and 3 each log one source event, at most once per screen because
				// hasCountedUmeng is then set; any other value logs nothing.
				if (fromSource == 1) {
					if (!hasCountedUmeng) {
						AnalyticsHelper.onEvent(this,
								"newest_anchor_click_head_img");
						hasCountedUmeng = true;
					}
				} else if (fromSource == 2) {
					if (!hasCountedUmeng) {
						AnalyticsHelper.onEvent(this,
								"popularity_anchor_click_count", detailName);
					}
					hasCountedUmeng = true;
				} else if (fromSource == 3) {
					if (!hasCountedUmeng) {
						AnalyticsHelper.onEvent(this,
								"today_broad_to_anchor_homepage");
					}
					hasCountedUmeng = true;
				}
				try {
					JSONObject basejson = new JSONObject(result);
					String accountInfo = basejson.getString("account_info");
					String anchorInfo = basejson.getString("anchor_info");
					JSONObject basejsonObj = new JSONObject(accountInfo);
					// The own-page check runs only when logged in. When logged out, isMyself keeps
					// its previous value, and the follow and edit controls keep their current
					// visibility until the anchor branch below.
					if (UserManager.isLoggedIn()) {
						if (accountId == UserManager.getUserId()) {
							isMyself = true;
							attentionLayout.setVisibility(View.GONE);
							editButton.setVisibility(View.VISIBLE);
						} else {
							isMyself = false;
							attentionLayout.setVisibility(View.VISIBLE);
							editButton.setVisibility(View.GONE);
						}
					}
					isAnchor = basejsonObj.getInt("is_anchor");
					if (!basejsonObj.isNull("description")) {
						description = basejsonObj.getString("description");
					}
					if (!basejsonObj.isNull("logo_image_url")) {
						logoUrl = basejsonObj.getString("logo_image_url");
					}
					// logoUrl may still be null; headOptions then shows the default head picture
					// for an empty URI.
					ImageLoader.getInstance().displayImage(logoUrl,
							headImage, headOptions, null);
					if (!basejsonObj.isNull("anchor_id")) {
						anchorId = basejsonObj.getInt("anchor_id");
					}
					nickname = basejsonObj.getString("nickname");
					anchorNameText.setText(nickname);
					titleText.setText(nickname);
					String gender = basejsonObj.getString("gender");
					if (gender.equals("m")) {
						anchorNameText.setCompoundDrawablesWithIntrinsicBounds(
								0, 0, R.drawable.male, 0);
					} else {
						anchorNameText
								.setCompoundDrawablesWithIntrinsicBounds(0, 0,
										R.drawable.female, 0);
					}
					if (isAnchor == 1) {
						if (!isFromMyTab && !isRefreshing) {
							AnalyticsHelper.onEvent(this,
									"anchor_homepage_count");
						}
						includeAnchorLayout.setVisibility(View.VISIBLE);
						includeNormalLayout.setVisibility(View.GONE);
						descriptionView.setVisibility(View.VISIBLE);
						normalDescriptionText.setVisibility(View.GONE);
						JSONObject anchorObj = new JSONObject(anchorInfo);
						fansCount = anchorObj.getInt("follower_count");
						fansNumText.setText(ToolUtils.formatCount(fansCount));
						// Logged-in visitors see the server's is_my_following state. Logged-out
						// visitors see the follow prompt, and tapping it opens the login screen
						// from onClick.
						if (UserManager.isLoggedIn()) {
							if (!isMyself) {
								isFollowing = anchorObj
										.getBoolean("is_my_following");
								if (isFollowing) {
									attentionText.setText("已关注");
									attentionText
											.setTextColor(getResources()
													.getColorStateList(
															R.color.attention_text_selector));
									attentionLayout
											.setBackgroundResource(R.drawable.attention_click_selector);
								} else {
									attentionText.setText("+关注");
									attentionText.setTextColor(getResources()
											.getColor(R.color.white));
									attentionLayout
											.setBackgroundResource(R.drawable.living_tv_selector);
								}
							}
						} else {
							attentionLayout.setVisibility(View.VISIBLE);
							attentionText.setText("+关注");
							attentionText.setTextColor(getResources().getColor(
									R.color.white));
							attentionLayout
									.setBackgroundResource(R.drawable.living_tv_selector);
						}
						if (!TextUtils.isEmpty(description)) {
							descriptionView.setText(description);
						} else {
							descriptionView
									.setText(R.string.no_description_tip);
						}
						likeCount = anchorObj.getInt("like_count");
						renqiNumText
								.setText(ToolUtils.formatCount(likeCount));
						platformId = anchorObj.getInt("platform_id");
						// album is a JSON string holding an array of objects with picture,
						// picWidth and picHeight. An empty string or the text null means no
						// pictures. Both lists are refilled together, so one index names the same
						// picture in each.
						String album = anchorObj.getString("album");
						photoPaths.clear();
						photoJsonList.clear();
						if (album != null && album.length() > 0
								&& !album.equals("null")) {
							JSONArray albumJsonArray = new JSONArray(album);
							if (albumJsonArray.length() > 0) {
								for (int i = 0; i < albumJsonArray.length(); i++) {
									JSONObject jsonObj = new JSONObject(
											albumJsonArray.getString(i));
									photoPaths
											.add(jsonObj.getString("picture"));
									photoJsonList.add(jsonObj);
								}
							}
						}
						// Whether the photo grid renders when it has no pictures follows isMyself.
						photoAdapter.setShowWhenEmpty(isMyself);
						platformName = anchorObj.getString("platform_name");
						if (!anchorObj.isNull("room_number")) {
							roomNumber = anchorObj.getString("room_number");
							if (roomNumber != null && roomNumber.length() > 0) {
							}
						}
						if (!anchorObj.isNull("background_image_url")) {
							bgUrl = anchorObj.getString("background_image_url");
						}
						ImageLoader.getInstance().displayImage(bgUrl, bgImage,
								bgOptions, null);
						// anchor_notice is itself a JSON string, and an empty object hides the
						// notice block. Its notice_content is a further nested JSON string holding
						// text and an optional pic, which falls back to the logo when null.
						if (!anchorObj.isNull("anchor_notice")) {
							String anchorNotice = anchorObj
									.getString("anchor_notice");
							JSONObject noticeObject = new JSONObject(
									anchorNotice);
							if (noticeObject.length() > 0) {
								anchorNoticeLayout.setVisibility(View.VISIBLE);
								platformNameText.setText("房间号:");
								setPlatformIcon(platformNameText, platformName);
								String noticeContent = noticeObject
										.getString("notice_content");
								JSONObject contentObject = new JSONObject(
										noticeContent);
								String txt = contentObject.getString("text");
								// start_time_1.1 takes priority over start_time when both exist;
								// with neither, the previous text stays.
								if (noticeObject.has("start_time_1.1")) {
									noticeStartTimeText.setText(noticeObject
											.getString("start_time_1.1"));
								} else if (noticeObject.has("start_time")) {
									noticeStartTimeText.setText(noticeObject
											.getString("start_time"));
								}
								roomNumberText.setText(roomNumber);
								descriptionText.setText(txt);
								if (contentObject.isNull("pic")) {
									ImageLoader
											.getInstance()
											.displayImage(logoUrl,
													anchorHeadImage, headOptions, null);
								} else {
									ImageLoader.getInstance().displayImage(
											contentObject.getString("pic"),
											anchorHeadImage, headOptions, null);
								}

								String play = noticeObject
										.getString("play_status");
								// Only the showing state sets the click that offers to open the
								// platform app. standby and every other status only change the
								// text, icon and background.
								if (play.equals("showing")) {
									noticeBroadTip.setText("直播中");
									noticeBroadTip
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													0,
													R.drawable.btn_playing_arrow,
													0);
									noticeBroadLayout
											.setBackgroundResource(R.drawable.living_tv_selector);
									noticeBroadLayout.setOnClickListener(this);
								} else if (play.equals("standby")) {
									noticeBroadTip.setText("即将开播");
									noticeBroadTip
											.setCompoundDrawablesWithIntrinsicBounds(
													0,
													0,
													R.drawable.btn_playing_wait,
													0);
									noticeBroadLayout
											.setBackgroundResource(R.drawable.btn_playing_null);
								} else {
									noticeBroadTip.setText("已结束");
									noticeBroadTip
											.setCompoundDrawablesWithIntrinsicBounds(
													0, 0, R.drawable.btn_end, 0);
									noticeBroadLayout
											.setBackgroundResource(R.drawable.btn_playing_null);
								}
							} else {
								anchorNoticeLayout.setVisibility(View.GONE);
							}
						} else {
							anchorNoticeLayout.setVisibility(View.GONE);
						}
					} else {
						// Normal accounts hide the anchor block, follow button, popularity and
						// fans rows, and use the fixed normal background instead of a server
						// image.
						includeAnchorLayout.setVisibility(View.GONE);
						includeNormalLayout.setVisibility(View.VISIBLE);
						attentionLayout.setVisibility(View.GONE);
						descriptionView.setVisibility(View.GONE);
						normalDescriptionText.setVisibility(View.VISIBLE);
						renqiLayout.setVisibility(View.GONE);
						fansLayout.setVisibility(View.GONE);
						bgImage.setImageResource(R.drawable.normalbg);
						// Label for the following list: "my" on the own page, otherwise chosen by
						// gender, where only m counts as male.
						if (isMyself) {
							normalAttentionTip.setText("我关注的主播");
							anchorAttentionTip.setText("我关注的主播");
						} else if (gender.equals("m")) {
							normalAttentionTip.setText("他关注的主播");
							anchorAttentionTip.setText("他关注的主播");
						} else {
							normalAttentionTip.setText("她关注的主播");
							anchorAttentionTip.setText("她关注的主播");
						}
						if (!TextUtils.isEmpty(description)) {
							normalDescriptionText.setText(description);
						} else {
							normalDescriptionText
									.setText(R.string.normaluser_no_description);
						}
					}
					// The list request is chained only after the header is filled, so anchorId and
					// isAnchor are set before worker code 1 or 22 reads them.
					if (isAnchor == 1) {
						postEmptyToWorker(codeDynamicList);
					} else {
						postEmptyToWorker(codeFollowError);
					}
					showContent();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case codeNetError:
				showErrorTip(R.string.tip_layout_net_error,
						R.drawable.tips_layout_network_error_icon);
				break;
			case codeNoNetwork:
				listView.stopRefresh();
				listView.stopLoadMore();
				showTipDialog(R.string.unite_net_error);
				break;
			case codeServerFail:
				listView.stopRefresh();
				listView.stopLoadMore();
				showTipDialog(R.string.server_error);
				break;
			// Follow succeeded. fansCount is increased locally instead of being fetched again, and
			// a broadcast tells other screens that the follow state changed.
			case codeFollow:
				AnalyticsHelper.onEvent(this,
						"anchor_homepage_attention_button_click_count");
				attentionLayout.setEnabled(true);
				attentionLoading.setVisibility(View.GONE);
				isFollowing = true;
				fansCount++;
				fansNumText.setText(fansCount + "");
				attentionText.setText("已关注");
				attentionText.setTextColor(getResources().getColorStateList(
						R.color.attention_text_selector));
				attentionLayout
						.setBackgroundResource(R.drawable.attention_click_selector);
				sendBroadcast(new Intent("com.kk.zhubojie.attention.success"));
				break;
			case codeUnfollow:
				attentionLayout.setEnabled(true);
				attentionLoading.setVisibility(View.GONE);
				// Mirror of case 8: the local fan count drops by one and the cancel broadcast is
				// sent.
				fansCount--;
				fansNumText.setText(fansCount + "");
				isFollowing = false;
				attentionText.setText("+关注");
				attentionText.setTextColor(getResources().getColor(
						R.color.white));
				attentionLayout
						.setBackgroundResource(R.drawable.living_tv_selector);
				sendBroadcast(new Intent(
						"com.kk.zhubojie.cancel.attention.success"));
				break;
			case codeFollowFail:
				attentionLayout.setEnabled(true);
				attentionLoading.setVisibility(View.GONE);
				showTipDialog(R.string.unite_net_error);
				break;
			case codeFollowServerError:
				attentionLayout.setEnabled(true);
				attentionLoading.setVisibility(View.GONE);
				showTipDialog(R.string.server_error);
				break;
			case 16:
				// 上传图片后更新相册的操作
				try {
					// The posted album is the merged one the server accepted, so both lists are
					// replaced wholesale rather than patched. The photo adapter is then shown.
					JSONArray albumArray = new JSONArray((String) msg.obj);
					photoJsonList.clear();
					photoPaths.clear();
					for (int i = 0; i < albumArray.length(); i++) {
						JSONObject photoObj = albumArray.getJSONObject(i);
						photoJsonList.add(photoObj);
						photoPaths.add(photoObj.getString("picture"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				isCamera = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The scroll position is read before setAdapter, which resets it, and applied
				// again after the new data is bound.
				isCheckPhotoInTop = isScrollToTop;
				View v = listView.getChildAt(0);
				photoLastTop = (v == null) ? 0 : v.getTop();
				photoSelectPosition = listView.getFirstVisiblePosition();
				listView.setLoadMoreEnabled(false);
				listView.setAdapter(photoAdapter);
				photoAdapter.setPhotos(photoPaths);
				adjustPhotoFooter();
				listView.setSelectionFromTop(photoSelectPosition, photoLastTop);
				break;
			case 17:
				// 删除图片后更新相册的操作
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				isCheckPhotoInTop = isScrollToTop;
				View v1 = listView.getChildAt(0);
				photoLastTop = (v1 != null) ? v1.getTop() : 0;
				photoSelectPosition = listView.getFirstVisiblePosition();
				// Removes the same index from both lists, keeping them aligned. deletePosition was
				// set when the picture's URL matched in onActivityResult.
				photoJsonList.remove(deletePosition);
				photoPaths.remove(deletePosition);
				photoAdapter.setPhotos(photoPaths);
				adjustPhotoFooter();
				listView.setSelectionFromTop(photoSelectPosition, photoLastTop);
				break;
			case 18:
				isCamera = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showTipDialog(R.string.upload_img_fail);
				break;
			case 19:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showTipDialog(R.string.modify_anchor_info_fail);
				break;
			// First page of followed accounts. A new adapter is created each time, so a refresh
			// discards pages appended earlier.
			case codeFollowError:
				listView.stopRefresh();
				@SuppressWarnings("unchecked")
				List<JSONObject> firstPage = (List<JSONObject>) msg.obj;
				followingJsonList.clear();
				followingJsonList.addAll(firstPage);
				followingAdapter = new AnchorSearchAdapter(this);
				if (hasMore) {
					listView.setLoadMoreEnabled(true);
				} else {
					listView.setLoadMoreEnabled(false);
				}
				followingAdapter.setData(followingJsonList);
				listView.setAdapter(followingAdapter);
				footerContent.setVisibility(View.GONE);
				break;
			// Later pages were already appended to followingJsonList by the worker; this rebinds
			// the adapter to that same list.
			case codeFollowingList:
				listView.stopLoadMore();
				if (hasMore) {
					listView.setLoadMoreEnabled(true);
				} else {
					listView.setLoadMoreEnabled(false);
				}
				followingAdapter.setData(followingJsonList);
				break;
			// Server-side failure of an upload or album save, while 25 below is a transport
			// failure. Both reset isCamera and close the progress dialog opened by uploadPhotos or
			// by the delete flow.
			case 24:
				isCamera = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showTipDialog(R.string.server_error);
				break;
			case 25:
				isCamera = false;
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showTipDialog(R.string.unite_net_error);
				break;
			// Any request answered with 403 arrives here. Paging and refresh indicators stop, and
			// the error tip replaces the list.
			case 403:
				listView.stopRefresh();
				listView.stopLoadMore();
				showErrorTip(R.string.tip_layout_server_error,
						R.drawable.tips_layout_server_error_icon);
				UiUtil.showLoadingDialog(this);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 改变直播平台图标
	 * */
	private void setPlatformIcon(TextView textView, String platName) {
		// Compares platName exactly against a fixed set of platform names and places the matching
		// drawable to the left of the text. An empty or unknown name leaves the current drawables.
		if (!ToolUtils.isEmpty(platName)) {
			if (platName.equals("YY")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.yy,
						0, 0, 0);
			} else if (platName.equals("繁星")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.fx,
						0, 0, 0);
			} else if (platName.equals("我秀")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.wx,
						0, 0, 0);
			} else if (platName.equals("6间房")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.liujianfang, 0, 0, 0);
			} else if (platName.equals("齐齐互动")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.qiqi, 0, 0, 0);
			} else if (platName.equals("新浪秀场")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.sinazhi, 0, 0, 0);
			} else if (platName.equals("9158")) {
				textView.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.jiuyi, 0, 0, 0);
			}
		}
	}

	/**
	 * One dialog is reused. If it is already showing, it is dismissed and shown again with the new
	 * text, so tips from this method never stack.
	 */
	private void showTipDialog(int strId) {
		if (tipDialog == null) {
			tipDialog = new NoNetDialog(this);
		} else if (tipDialog.isShowing()) {
			tipDialog.dismiss();
		}
		tipDialog.hideFace();
		tipDialog.setNoNetTextRes(strId);
		tipDialog.show();
	}

	/**
	 * Replaces the list with a tappable tip. Tapping it (anchor_homepage_tip_layout in onClick)
	 * shows loading and fetches account info again.
	 */
	private void showErrorTip(int text, int img) {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.VISIBLE);
		tipLayout.setOnClickListener(this);
		tipText.setText(text);
		tipImage.setImageResource(img);
		loadingAnimation.stop();
	}

	private void showContent() {
		listView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.stop();
	}

	private void showLoading() {
		listView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		tipLayout.setVisibility(View.GONE);
		loadingAnimation.start();
	}

	/**
	 * Unregisters the login receiver and sets isDestroyed, so results from requests still running
	 * are dropped by onMessage.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterLoginReceiver();
		isDestroyed = true;
	}

	/**
	 * Pull-to-refresh restarts from account info, which chains the list fetch again. Both tabs'
	 * saved positions reset to item 0 at offset 0 so that the reload starts at the top.
	 */
	@Override
	public void onRefresh() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			Logger.debug("info", "下拉刷新");
			isRefreshing = true;
			photoLastTop = 0;
			photoSelectPosition = 0;
			dynamicLastTop = photoLastTop;
			dynamicSelectPosition = photoSelectPosition;
			postEmptyToWorker(codeAnchorInfo);
		} else {
			postEmptyMessage(codeNoNetwork);
		}
	}

	/**
	 * A null or empty nextPageUrl means the last page was reached, so load-more is stopped and
	 * disabled without sending a request.
	 */
	@Override
	public void onLoadMore() {
		if (NetworkUtils.isNetworkAvailable(this)) {
			if (nextPageUrl != null && nextPageUrl.length() > 0) {
				postEmptyToWorker(codeNextPage);
			} else {
				listView.stopLoadMore();
				listView.setLoadMoreEnabled(false);
			}
		} else {
			postEmptyMessage(codeNoNetwork);
		}
	}

	/**
	 * Dispatches by view id: header controls, dynamics row buttons, photo cells and photo menu
	 * items. Row buttons carry their index into dynamicItems in the tag
	 * anchorhomepage_dynamic__key.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.anchor_homepage_back_button:
			// When the main screen is not running, it is started after this screen finishes, so
			// the user lands on it.
			if (ZhuBoJiePrefs.isMainActivityRunning()) {
				finish();
			} else {
				finish();
				startActivity(new Intent(this, MainActivity.class));
			}
			break;
		case R.id.anchor_edit:
			// Request 100: onActivityResult fetches account info again when the editor returns any
			// result other than cancel.
			Intent intent = new Intent(this, AnchorInfoEditActivity.class);
			intent.putExtra("anchorId", anchorId);
			intent.putExtra("accountId", accountId);
			intent.putExtra("name", nickname);
			// Sends the description text as currently shown, which can be the placeholder string
			// when the server had no description.
			if (isAnchor == 1) {
				intent.putExtra("anchorDesc", descriptionView.getText()
						.toString());
			} else {
				intent.putExtra("anchorDesc", normalDescriptionText.getText()
						.toString());
			}
			intent.putExtra("logoUrl", logoUrl);
			intent.putExtra("bgUrl", bgUrl);
			intent.putExtra("platformId", platformId);
			intent.putExtra("isAnchor", isAnchor);
			startActivityForResult(intent, 100);
			break;
		case R.id.anchor_homepage_tip_layout:
			showLoading();
			postEmptyToWorker(codeAnchorInfo);
			break;
		case R.id.item_praise_linearlayout:
			int position1 = (Integer) v
					.getTag(R.id.anchorhomepage_dynamic__key);
			final DynamicMessage dynamicMessage = dynamicItems.get(position1);
			if (UserManager.isLoggedIn()) {
				// The like toggle runs on a plain thread. A like updates the local count and flag
				// before the request; an unlike updates them after it. The adapter is refreshed on
				// the UI thread either way, and locking on the message keeps two quick taps on one
				// row from interleaving.
				new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (dynamicMessage) {
							if (dynamicMessage.isLike == 0) {
								// 点赞
								dynamicMessage.likeCount += 1;
								dynamicMessage.isLike = 1;
								// A failed like only logs a failure event; the local count and
								// flag stay changed.
								if (ServerApi.likeMessage(
										dynamicMessage.anchorId,
										dynamicMessage.messageId)) {
									AnalyticsHelper.onEvent(UserHomePage.this,
											"dynamic_praise_success_count");
								} else {
									AnalyticsHelper.onEvent(UserHomePage.this,
											"dynamic_praise_fail_count");
								}
							} else {
								// 取消点赞
								ServerApi.unlikeMessage(
										dynamicMessage.anchorId,
										dynamicMessage.messageId);
								dynamicMessage.likeCount -= 1;
								dynamicMessage.isLike = 0;
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dynamicAdapter.notifyDataSetChanged();
								}
							});
						}
					}
				}).start();
			} else {
				Toast.makeText(this, R.string.login_tip, 1500).show();
				UserManager.openLogin(UserHomePage.this);
			}
			break;
		case R.id.item_comment_linearlayout:
			int position2 = (Integer) v
					.getTag(R.id.anchorhomepage_dynamic__key);
			DynamicMessage message = dynamicItems.get(position2);
			Intent intent1 = new Intent(this, DynamicDetailActivity.class);
			intent1.putExtra("anchorId", message.anchorId);
			intent1.putExtra("accountId", message.accountId);
			intent1.putExtra("messageId", message.messageId);
			intent1.putExtra("position", position2);
			intent1.putExtra("nickName", message.nickName);
			intent1.putExtra("isFromCommentButton", true);
			intent1.putExtra("messageType", message.messageType);
			startActivity(intent1);
			AnalyticsHelper.onEvent(this, "dynamic_detail_open_count");
			break;
		case R.id.item_share_linearlayout:
			if (UserManager.isLoggedIn()) {
				int position3 = (Integer) v
						.getTag(R.id.anchorhomepage_dynamic__key);
				DynamicMessage message1 = dynamicItems.get(position3);
				ShareDialogHelper.getInstance().showShareDialog(UserHomePage.this, message1,
						false);
				AnalyticsHelper.onEvent(this, "dynamic_share_click_count");
			} else {
				Toast.makeText(this, R.string.login_tip, 1500).show();
				UserManager.openLogin(UserHomePage.this);
			}
			break;
		case R.id.fansLinear:
			Intent intent2 = new Intent(this, FansListActivity.class);
			intent2.putExtra("anchorId", anchorId);
			intent2.putExtra("isMyself", isMyself);
			startActivity(intent2);
			break;
		case R.id.item_anchro_head_img:
			String imgUrl = "";
			// The viewer gets logoUrl with its last path segment removed; for example, x/y/z.jpg
			// becomes x/y. An empty logoUrl passes an empty string.
			if (logoUrl.length() > 0)
				imgUrl = logoUrl.substring(0, logoUrl.lastIndexOf("/"));
			PicInfo info = new PicInfo();
			info.setHeight(400.0);
			info.setWidth(400.0);
			info.setUrl(imgUrl);
			List<PicInfo> picList = new ArrayList<PicInfo>();
			picList.add(info);
			System.out.println("url=" + imgUrl);
			ImagePagerLauncher.startUserPicPager(picList,
					UserHomePage.this, 0, false, true, null);
			break;
		case R.id.attentionLinear:
			if (UserManager.isLoggedIn()) {
				// The button is disabled and a spinner shown until the worker reports back; result
				// cases 8, 9, 13 and 15 enable the button again.
				if (NetworkUtils.isNetworkAvailable(this)) {
					attentionLayout.setEnabled(false);
					attentionLoading.setVisibility(View.VISIBLE);
					if (!isFollowing) {
						postEmptyToWorker(codeFollow);
					} else {
						postEmptyToWorker(codeUnfollow);
					}
				} else {
					showTipDialog(R.string.unite_net_error);
				}
			} else {
				startActivity(new Intent(UserHomePage.this, LoginActivity.class));
				Toast.makeText(UserHomePage.this, R.string.login_tip,
						Toast.LENGTH_SHORT).show();
			}
			break;
		// Logged-in users get the jump dialog, which copies the room number and opens the platform
		// app if installed, or otherwise its download page.
		case R.id.notice_broad_linear:
			if (UserManager.isLoggedIn()) {
				boolean isAppInstall = ToolUtils.isAppInstalled(UserHomePage.this,
						platformName);
				showJumpDialog(
						getResources().getString(R.string.click_broad_tip),
						platformName, isAppInstall);
			} else {
				startActivity(new Intent(UserHomePage.this, LoginActivity.class));
				Toast.makeText(UserHomePage.this, R.string.login_tip,
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.anchros_head_img:
			Intent intent3 = new Intent(this, ImagePagerWithWHActivity.class);
			ArrayList<PicInfo> imageUrls = new ArrayList<PicInfo>();
			PicInfo headPic = new PicInfo();
			headPic.setUrl(logoUrl.substring(0, logoUrl.lastIndexOf("/")));
			imageUrls.add(headPic);
			intent3.putExtra("image_urls", imageUrls);
			ImagePagerWithWHActivity.configure(R.drawable.header,
					R.drawable.article_img_loading, headOptions, false, true);
			startActivity(intent3);
			break;
		// Photo cells tagged with anchor_addphoto_key are pictures, addressed by their index. A
		// cell without that tag is the add cell and opens the photo menu.
		case R.id.hot_girdview_item_iv:
			if (v.getTag(R.id.anchor_addphoto_key) != null) {
				int position = (Integer) v
						.getTag(R.id.anchor_addphoto_key);
				// The owner opens the editable detail viewer with request 13, whose result names a
				// picture to delete. Visitors get a read-only pager built from the stored widths,
				// heights and URLs.
				if (isMyself) {
					ImageDetailActivity.setImageLists(photoPaths, photoPaths);
					Intent intent6 = new Intent(this,
							ImageDetailActivity.class);
					intent6.putExtra("isEditModel", true);
					intent6.putExtra("showImgPosition", position);
					startActivityForResult(intent6, 13);
				} else {
					try {
						List<PicInfo> picList1 = new ArrayList<PicInfo>();
						for (int i = 0; i < photoJsonList.size(); i++) {
							PicInfo picInfo = new PicInfo();
							picInfo.setHeight(photoJsonList.get(i).getInt(
									"picHeight"));
							picInfo.setWidth(photoJsonList.get(i).getInt(
									"picWidth"));
							picInfo.setUrl(photoJsonList.get(i).getString("picture"));
							picList1.add(picInfo);
						}
						ImagePagerLauncher.startImagePager(
								picList1, this, position, true, true, null);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} else {
				showPhotoMenu();
			}
			break;
		case R.id.menu_fromCamera:
			openCamera();
			if (photoMenuDialog.isShowing()) {
				photoMenuDialog.dismiss();
			}
			break;
		case R.id.cancel:
			photoMenuDialog.dismiss();
			break;
		case R.id.tip_layout:
			postEmptyToWorker(codeAnchorInfo);
			break;
		default:
			break;
		}
	}

	/**
	 * Creates the dialog once but replaces its text and listeners on every call, so the latest
	 * platformName and isAppInstall are the ones used.
	 */
	public void showJumpDialog(String desc, final String platformName,
			final boolean isAppInstall) {
		if (shareDialog == null) {
			shareDialog = new ActionDialog(this);
		}
		shareDialog.setContentText(desc);
		shareDialog.setSureText("马上跳转");
		shareDialog.setSureListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
				ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// roomNumber goes to the clipboard on confirm, before either the app launch or the
				// market page.
				cm.setText(roomNumber);
				if (isAppInstall) {
					AnalyticsHelper.onEvent(UserHomePage.this,
							"anchor_homepage_to_app_success");
					ToolUtils.launchApp(UserHomePage.this, platformName);
				} else {
					AnalyticsHelper.onEvent(UserHomePage.this,
							"anchor_homepage_to_market_success");
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri
							.parse(ToolUtils
									.getChannelDownloadUrl(platformName)));
					startActivity(intent);
				}
			}
		});
		shareDialog.setCancelListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
			}
		});
		shareDialog.show();
	}

	/**
	 * Only anchor pages save state, so for normal users onCreate finds none of these keys. Key
	 * spellings here, including photoSelectPostion and dynamicSelectPostion, must match the reads
	 * in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (isAnchor == 1) {
			outState.putBoolean("isCamera", isCamera);
			outState.putStringArrayList("photoListDatas", photoPaths);
			JSONArray photoJsonArray = new JSONArray();
			for (int i = 0; i < photoJsonList.size(); i++) {
				photoJsonArray.put(photoJsonList.get(i));
			}
			outState.putString("photoJsonListDatas", photoJsonArray.toString());
			outState.putInt("selectedRadioId",
					mainRadioGroup.getCheckedRadioButtonId());
			outState.putBoolean("isCountUmeng", hasCountedUmeng);
			outState.putBoolean("isScrollToTop", isScrollToTop);
			outState.putBoolean("isCheckPhotoInTop", isCheckPhotoInTop);
			outState.putInt("photoLastTop", photoLastTop);
			outState.putInt("photoSelectPostion", photoSelectPosition);
			outState.putInt("dynamicLastTop", dynamicLastTop);
			outState.putInt("dynamicSelectPostion", dynamicSelectPosition);
		}
	}

	/**
	 * Cancelled results are ignored. 14, and 30 with isFromLib, carry a listPaths gallery
	 * selection. 12, and 30 otherwise, mean a capture at anchorTmpPicPath. 100 is the profile
	 * editor, 13 the picture viewer's delete, and 10000 the dynamic detail screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == 14) {
				selectedPaths = data.getExtras().getStringArrayList("listPaths");
				fromCamera = false;
				uploadPhotos();
			} else if (requestCode == 12) {
				fromCamera = true;
				String newfile = StoragePath.anchorDir + "/anchor_pic12.jpg";
				File bigFolder = new File(StoragePath.anchorDir + "/anchor_pic");
				if (!bigFolder.exists()) {
					bigFolder.mkdirs();
				}
				// localPicPath is updated only when copyFile returns 0.
				if (FileUtil.copyFile(anchorTmpPicPath, newfile) == 0) {
					localPicPath = newfile;
				}
				uploadPhotos();
			} else if (requestCode == 100) {
				postEmptyToWorker(codeAnchorInfo);
			} else if (requestCode == 13) {
				try {
					// Finds the deleted picture by URL, builds the album without it, and records
					// its index in deletePosition. The local lists are trimmed only in case 17,
					// after the server accepts the new album.
					JSONArray jobj = new JSONArray();
					String string = data.getStringExtra("deletePic");
					for (int i = 0; i < photoJsonList.size(); i++) {
						if (photoJsonList.get(i).getString("picture")
								.equals(string)) {
							deletePosition = i;
						} else {
							jobj.put(photoJsonList.get(i));
						}
					}
					progressDialog.showLoading();
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.setNoNetTextRes(R.string.delete_anchor_img);
					progressDialog.setAutoDismiss(false);
					progressDialog.show();
					Message msgWorker = new Message();
					msgWorker.what = 17;
					msgWorker.obj = jobj.toString();
					postToWorker(msgWorker);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (requestCode == 10000) {
				// 从动态详情返回
				if (data != null) {
					// The detail screen returns the row position it was opened with, and that row
					// is removed locally without fetching the list again.
					int deletePosition = data.getIntExtra("position", -1);
					if (dynamicItems.size() > 0) {
						dynamicItems.remove(deletePosition);
						dynamicAdapter.setData(dynamicItems);
						dynamicAdapter.notifyDataSetChanged();
						adjustDynamicFooter();
						footerContent.setVisibility(View.VISIBLE);
					}
				}
			} else if (requestCode == 30) {
				if (data != null) {
					boolean isFromLib = data.getBooleanExtra("isFromLib", false);
					if (isFromLib) {
						selectedPaths = data.getExtras().getStringArrayList(
								"listPaths");
						fromCamera = false;
						uploadPhotos();
					} else {
						fromCamera = true;
						String newfile = StoragePath.anchorDir
								+ "/anchor_pic12.jpg";
						File bigFolder = new File(StoragePath.anchorDir
								+ "/anchor_pic");
						if (!bigFolder.exists()) {
							bigFolder.mkdirs();
						}
						if (FileUtil.copyFile(anchorTmpPicPath, newfile) == 0) {
							localPicPath = newfile;
						}
						uploadPhotos();
					}
				}
			}
		}
	}

	/**
	 * Creates the anchor directory if needed and deletes the previous capture before the camera
	 * starts. The current photo count and the cap of nine are passed along, and request 30 can
	 * return either a capture or a gallery pick.
	 */
	public void openCamera() {
		File file = new File(StoragePath.anchorDir);
		if (!file.exists()) {
			file.mkdirs();
		}
		FileUtil.deleteRecursively(anchorTmpPicPath);
		if (ToolUtils.hasCamera(this)) {
			isCamera = true;
			Intent it = new Intent(UserHomePage.this,
					CustomCameraActivity.class);
			it.putExtra("selectedCount", photoPaths.size());
			it.putExtra("type", 2);
			it.putExtra("savePath", anchorTmpPicPath);
			it.putExtra("maxNumPictures", 9);
			startActivityForResult(it, 30);
        }else {
        	ToolUtils.showToast(this, "没有摄像头");
		}
	}

	/**
	 * The menu is inflated once; its two items route back through onClick as menu_fromCamera and
	 * cancel.
	 */
	private void showPhotoMenu() {
		if (photoMenuDialog == null) {
			View outerView = LayoutInflater.from(this).inflate(
					R.layout.menu, null);
			TextView cancel = (TextView) outerView.findViewById(R.id.cancel);
			TextView fromPhoto = (TextView) outerView
					.findViewById(R.id.menu_fromCamera);
			cancel.setOnClickListener(this);
			fromPhoto.setOnClickListener(this);
			photoMenuDialog = MenuDialog.create(UserHomePage.this, outerView);
		}
		if (!photoMenuDialog.isShowing()) {
			photoMenuDialog.show();
		}
	}

	private void registerLoginReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.kk.zhubojie.login.success");
		filter.addAction("com.kk.zhubojie.login.out");
		registerReceiver(loginReceiver, filter);
	}

	private void unregisterLoginReceiver() {
		if (loginReceiver != null) {
			unregisterReceiver(loginReceiver);
		}
	}

	/**
	 * Shows a progress dialog that neither closes on outside touches nor dismisses itself, then
	 * starts worker code 16. Case 16 closes it on success, and 18, 24 or 25 close it on failure.
	 */
	private void uploadPhotos() {
		progressDialog.showLoading();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setNoNetTextRes(R.string.upload_anchor_img);
		progressDialog.setAutoDismiss(false);
		progressDialog.show();
		postEmptyToWorker(16);
	}

	/**
	 * The two radio groups mirror each other. Both listeners are removed while this method calls
	 * setChecked on both copies, because each setChecked would otherwise call this method again;
	 * they are put back at the end.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		int checkedRadioButtonId = group.getCheckedRadioButtonId();
		mainRadioGroup.setOnCheckedChangeListener(null);
		normalRadioGroup.setOnCheckedChangeListener(null);
		if (checkedRadioButtonId == R.id.dongtai) {
			((RadioButton) anchorStack.findViewById(R.id.dongtai))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							R.drawable.tab_selected_red);
			((RadioButton) headView.findViewById(R.id.dongtai))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							R.drawable.tab_selected_red);
			((RadioButton) anchorStack.findViewById(R.id.photo))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((RadioButton) headView.findViewById(R.id.photo))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// The current scroll position is used unless the bar was pinned, so the header stays
			// where it is after the adapter swap.
			int top = 0;
			View v = listView.getChildAt(0);
			top = (v == null) ? 0 : v.getTop();
			int position = listView.getFirstVisiblePosition();
			((RadioButton) anchorStack.findViewById(R.id.dongtai)).setChecked(true);
			((RadioButton) headView.findViewById(R.id.dongtai)).setChecked(true);
			AnalyticsHelper.onEvent(this, "anchor_homepage_dynamic_click_count");
			if (hasMore) {
				listView.setLoadMoreEnabled(true);
			} else {
				listView.setLoadMoreEnabled(false);
			}
			listView.setAdapter(dynamicAdapter);
			// If the bar was pinned both when the photo tab opened and now, the dynamics position
			// saved at that moment is restored.
			if (isScrollToTop) {
				if (isCheckPhotoInTop) {
					listView.setSelectionFromTop(dynamicSelectPosition,
							dynamicLastTop);
				} else {
					listView.setSelectionFromTop(position, top);
				}
			} else {
				listView.setSelectionFromTop(position, top);
			}
			adjustDynamicFooter();
			footerContent.setVisibility(View.VISIBLE);
		} else if (checkedRadioButtonId == R.id.photo) {
			AnalyticsHelper.onEvent(this,
					"anchor_homepage_photo_tab_click_count");
			((RadioButton) anchorStack.findViewById(R.id.dongtai))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((RadioButton) headView.findViewById(R.id.dongtai))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((RadioButton) anchorStack.findViewById(R.id.photo))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							R.drawable.tab_selected_red);
			((RadioButton) headView.findViewById(R.id.photo))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
							R.drawable.tab_selected_red);

			// selectedRadioId equals the photo id only after recreation. The restored photo
			// position is then used once, and selectedRadioId resets to 0.
			if (selectedRadioId == R.id.photo) {
				if (isScrollToTop) {
					anchorStack.setVisibility(View.VISIBLE);
				}
				((RadioButton) anchorStack.findViewById(R.id.photo))
						.setChecked(true);
				((RadioButton) headView.findViewById(R.id.photo))
						.setChecked(true);
				listView.setLoadMoreEnabled(false);
				listView.setAdapter(photoAdapter);
				photoAdapter.setPhotos(photoPaths);
				listView.setSelectionFromTop(photoSelectPosition, photoLastTop);
				adjustPhotoFooter();
				footerContent.setVisibility(View.VISIBLE);
				selectedRadioId = 0;
			} else {
				// Leaving dynamics: the current position is saved for both tabs, so the photo list
				// opens at the same header offset and dynamics can later return to it.
				isCheckPhotoInTop = isScrollToTop;
				View v = listView.getChildAt(0);
				photoLastTop = (v == null) ? 0 : v.getTop();
				photoSelectPosition = listView.getFirstVisiblePosition();
				dynamicLastTop = photoLastTop;
				dynamicSelectPosition = photoSelectPosition;
				System.out.println("dynamicLastTop=" + dynamicLastTop
						+ ",dynamicSelectPostion=" + dynamicSelectPosition);
				((RadioButton) anchorStack.findViewById(R.id.photo))
						.setChecked(true);
				((RadioButton) headView.findViewById(R.id.photo))
						.setChecked(true);
				listView.setLoadMoreEnabled(false);
				listView.setAdapter(photoAdapter);
				photoAdapter.setPhotos(photoPaths);
				listView.setSelectionFromTop(photoSelectPosition, photoLastTop);
				adjustPhotoFooter();
				footerContent.setVisibility(View.VISIBLE);
			}
		}
		mainRadioGroup.setOnCheckedChangeListener(this);
		normalRadioGroup.setOnCheckedChangeListener(this);
	}

	/**
	 * Turns one page body into DynamicMessage items and, as a side effect, stores next_page_url
	 * for the next load-more. Every row gets this page's anchorId and accountId rather than values
	 * from the row. A missing required key throws JSONException, which the caller reports as a
	 * server error, dropping the whole page.
	 */
	public List<DynamicMessage> parseDynamics(String result)
			throws JSONException {
		List<DynamicMessage> list = new ArrayList<DynamicMessage>();
		JSONObject jObject = new JSONObject(result);
		JSONArray array = jObject.getJSONArray("objects");
		nextPageUrl = jObject.getString("next_page_url");
		for (int i = 0; i < array.length(); i++) {
			JSONObject jsonObject = array.getJSONObject(i);
			DynamicMessage item = new DynamicMessage();
			item.anchorLogoUrl = jsonObject.getString("anchor_logo_url");
			item.anchorId = anchorId;
			item.accountId = accountId;
			item.platform = jsonObject.getString("platform");
			item.title = jsonObject.getString("message_title");
			item.createdAt = jsonObject.getString("message_created_at");
			item.modifiedAt = jsonObject.getString("message_modify_at");
			item.likeCount = jsonObject.getInt("message_like_count");
			item.commentCount = jsonObject.getInt("comment_count");
			item.nickName = jsonObject.getString("nick_name");
			item.messageId = jsonObject.getInt("message_id");
			item.isLike = jsonObject.getInt("is_like");
			// message_content is a JSON string inside the row; message_type and the av audio block
			// inside it are optional.
			String content = jsonObject.getString("message_content");
			JSONObject object = new JSONObject(content);
			if (object.has("message_type")) {
				item.messageType = object.getInt("message_type");
			}
			if (object.has("av")) {
				String avObj = object.getString("av");
				JSONObject avJsonObject = new JSONObject(avObj);
				AudioInfo audioInfo = new AudioInfo();
				audioInfo.setPicUrl(avJsonObject.getString("av_pic_url"));
				audioInfo.setDuration(avJsonObject.getLong("av_duration"));
				audioInfo.setPicHeight((double) avJsonObject.getInt("av_pic_height"));
				audioInfo.setPicWidth((double) avJsonObject.getInt("av_pic_width"));
				item.audio = audioInfo;
			}
			// message_logo_urls must be present, since getJSONArray throws otherwise. Each entry
			// needs picHeight and picWidth, while picture is optional and leaves the URL unset.
			JSONArray jsonArray = jsonObject.getJSONArray("message_logo_urls");
			if (jsonArray != null && jsonArray.length() > 0) {
				List<PicInfo> picList = new ArrayList<PicInfo>();
				for (int j = 0; j < jsonArray.length(); j++) {
					PicInfo picInfo = new PicInfo();
					picInfo.setHeight(jsonArray.getJSONObject(j).getDouble("picHeight"));
					picInfo.setWidth(jsonArray.getJSONObject(j).getDouble("picWidth"));
					if (jsonArray.getJSONObject(j).has("picture")) {
						picInfo.setUrl(jsonArray.getJSONObject(j).getString(
								"picture"));
					}
					picList.add(picInfo);
				}
				item.pictures = picList;
			}
			list.add(item);
		}

		return list;

	}

	// 根据头部切换栏的位置决定是否显示悬浮的切换栏
	@Override
	public void onTrigger() {
		// Reads the window y of the header's flipper view, the anchor one or the normal one. Below
		// 70 dp from the top the floating bar shows and isScrollToTop becomes true; above it, the
		// bar hides. For example, at 3x density the switch point is 210 px.
		int[] location = new int[2];
		if (isAnchor == 1) {
			UserHomePageViewFlipper viewFlipper = (UserHomePageViewFlipper) headView
					.findViewById(R.id.sign_in_view);
			viewFlipper.getLocationInWindow(location);
		} else {
			ViewFlipper flipper = (ViewFlipper) headView
					.findViewById(R.id.normal_sign_in_view);
			flipper.getLocationInWindow(location);
		}
		if (location[1] > ToolUtils.dpToPx(this, 70)) {
			if (isAnchor == 1) {
				anchorStack.setVisibility(View.GONE);
			} else {
				normalStack.setVisibility(View.GONE);
			}
			isScrollToTop = false;

		} else {
			if (isAnchor == 1) {
				anchorStack.setVisibility(View.VISIBLE);
			} else {
				normalStack.setVisibility(View.VISIBLE);
			}
			isScrollToTop = true;
		}
	}

	/**
	 * List positions include the header rows, so getHeaderViewsCount is subtracted to index the
	 * data. Clicks on an anchor page's photo tab do nothing here; photo cells are handled in
	 * onClick.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if ((dynamicItems != null && dynamicItems.size() > 0)
				|| (followingJsonList != null && followingJsonList.size() > 0)) {
			if (isAnchor == 1) {
				if (mainRadioGroup.getCheckedRadioButtonId() != R.id.photo) {
					Intent intent2 = new Intent(this,
							DynamicDetailActivity.class);
					DynamicMessage message = dynamicItems.get(position
							- listView.getHeaderViewsCount());
					intent2.putExtra("anchorId", message.anchorId);
					intent2.putExtra("accountId", message.accountId);
					intent2.putExtra("messageId", message.messageId);
					intent2.putExtra("position", position
							- listView.getHeaderViewsCount());
					intent2.putExtra("nickName", message.nickName);
					intent2.putExtra("messageType", message.messageType);
					this.startActivityForResult(intent2, 10000);
					AnalyticsHelper.onEvent(this, "dynamic_detail_open_count");
				}
			} else {
				// For the following list, the position must be greater than 1 before a row opens,
				// and the chosen account opens in a new instance of this screen.
				if (position > 1) {
					Intent intent6 = new Intent(this, UserHomePage.class);
					JSONObject jsonObject = followingJsonList.get(position
							- listView.getHeaderViewsCount());
					try {
						intent6.putExtra("accountId",
								jsonObject.getInt("account_id"));
						startActivity(intent6);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	// 动态列表较短时，用底部空白填满屏幕
	private void adjustDynamicFooter() {
		// Measures rows one at a time with unspecified specs and stops as soon as the next row
		// would exceed the space left. The footer gets the remainder, clamped at 0. For example,
		// with 1920 px of content, 83 dp = 249 px at 3x, a 75 px status bar and two 400 px rows
		// with zero dividers: 1920 - 249 - 800 - 75 = 796 px of filler.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent
				.getLayoutParams();
		int adapterHeight = 0;
		int statusBarHeight = ToolUtils.getStatusBarHeight(UserHomePage.this);
		if (dynamicAdapter != null) {
			for (int i = 0; i < dynamicAdapter.getCount(); i++) {
				View item = dynamicAdapter.getView(i, null, listView);
				item.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
						View.MeasureSpec.makeMeasureSpec(0, 0));
				adapterHeight += item.getMeasuredHeight();
				adapterHeight += listView.getDividerHeight();
				int footerHeight = contentHeight - ToolUtils.dpToPx(this, 83)
						- adapterHeight - statusBarHeight;
				if (footerHeight <= 0) {
					break;
				}
			}
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 83)
					- adapterHeight - statusBarHeight;
		}
		params.height = adapterHeight < 0 ? 0 : adapterHeight;
		footerContent.setLayoutParams(params);
	}

	// 按相册图片行数计算底部空白高度
	private void adjustPhotoFooter() {
		// Estimates rows from the count instead of measuring, at three pictures per row. For the
		// owner, a count of 3, 6 or 12 gets an extra row. Each extra row adds photoItemSize plus 6
		// dp to what is subtracted. For example, 4 pictures, 308 px cells at 3x, 1920 px and a 75
		// px status bar give 1920 - 291 - 616 - 75 = 938. A negative result becomes 10, not 0.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) footerContent
				.getLayoutParams();
		int adapterHeight = 0;
		int photoCount = photoPaths.size();
		int statusBarHeight = ToolUtils.getStatusBarHeight(UserHomePage.this);
		if (photoCount == 0) {
			if (isMyself) {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 91)
						- photoItemSize * 1 - statusBarHeight;
			} else {
				// A visitor with no pictures: the adapter's view at position 0 is measured as the
				// single row, then subtracted along with the 83 dp and the status bar.
				View item = photoAdapter.getView(0, null, listView);
				item.measure(View.MeasureSpec.makeMeasureSpec(0, 0),
						View.MeasureSpec.makeMeasureSpec(0, 0));
				adapterHeight += item.getMeasuredHeight();
				adapterHeight += listView.getDividerHeight();
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 83)
						- adapterHeight - statusBarHeight;
			}
		} else if (photoCount < 3) {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 91)
					- photoItemSize * 1 - statusBarHeight;
		} else if (photoCount == 3) {
			if (isMyself) {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 97)
						- photoItemSize * 2 - statusBarHeight;
			} else {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 91)
						- photoItemSize * 1 - statusBarHeight;
			}
		} else if (photoCount < 6) {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 97)
					- photoItemSize * 2 - statusBarHeight;
		} else if (photoCount == 6) {
			if (isMyself) {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 103)
						- photoItemSize * 3 - statusBarHeight;
			} else {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 97)
						- photoItemSize * 2 - statusBarHeight;
			}
		} else if (photoCount < 9) {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 103)
					- photoItemSize * 3 - statusBarHeight;
		} else if (photoCount == 9) {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 103)
					- photoItemSize * 3 - statusBarHeight;
		} else if (photoCount < 12) {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 109)
					- photoItemSize * 4 - statusBarHeight;
		} else if (photoCount == 12) {
			if (isMyself) {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 115)
						- photoItemSize * 5 - statusBarHeight;
			} else {
				adapterHeight = contentHeight - ToolUtils.dpToPx(this, 109)
						- photoItemSize * 4 - statusBarHeight;
			}
		} else {
			adapterHeight = contentHeight - ToolUtils.dpToPx(this, 115)
					- photoItemSize * 5 - statusBarHeight;
		}
		params.height = adapterHeight < 0 ? 10 : adapterHeight;
		footerContent.setLayoutParams(params);
	}
}
