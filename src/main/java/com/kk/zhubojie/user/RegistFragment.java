/*
 * Drives phone-number registration and the profile step of a third-party login as one fragment
 * that swaps between three panels: verification-code entry, profile editing, and an anchor
 * recommendation child fragment. onClick validates input and sends message codes 33, 37 or 39
 * through workerHandler. onWorkerMessage makes the HTTP calls for those codes and reports each
 * outcome as another code, which onMessage turns into a dialog or a panel change. Fields such as
 * phone, checkCode, logoChanged, secondsLeft and user carry state between these steps and across
 * instance-state saves. A successful registration or login ends in finishLogin, which stores the
 * user locally before the recommendation panel appears.
 */
package com.kk.zhubojie.user;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.kk.component.views.CircleImageView;
import com.kk.component.views.ClearEditText;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.MenuDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.hot.AnchorRecommendFragment;
import com.kk.zhubojie.hot.CustomCameraActivity;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.net.MediaUploader;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.BitmapCompressUtil;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.FileUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.StoragePath;
import com.kk.zhubojie.utils.StringUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UserUtil;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.base.BaseWorkerFragment;
import com.zaltatro.framework.component.digest.Md5Util;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.imagecrop.BitmapSaver;
import com.zaltatro.framework.imagecrop.CropImage;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click and touch listener. One onClick switch on view id serves the main
 * layout and the avatar menu that is inflated later, and onTouch handles hiding the keyboard.
 */
public class RegistFragment extends BaseWorkerFragment implements View.OnClickListener, View.OnTouchListener {

	public final static String headImagePath = StoragePath.anchorHeadDir + ".anchor_head_image.jpg"; // 拍照以及相册选择的原始头像图片存储目录
	/**
	 * This file is written after a crop, or after a remote avatar loads. Message 39 compresses and
	 * uploads it only when logoChanged is true.
	 */
	public final static String headImageFile = StoragePath.anchorHeadDir + ".anchor_head.png"; // 剪切过后的头像图片存储目录

	/**
	 * 根布局
	 */
	private View rootLayout;

	/** 公共标题部分 */
	private TextView titleText;
	private ImageView backButton;

	/** 输入验证码界面 */
	private View verifyCodeLayout; // 验证码布局
	private TextView sendCodeTips;
	private ClearEditText codeInput; // 验证码输入框
	private View timeLayout; // 重新获取验证码布局
	private TextView timeCountText; // 60秒倒计时
	private ProgressBar timeLoading;
	private Button nextButton;

	/** 编辑个人信息界面 */
	private View userInfoScroll;
	private View userInfoLayout;
	private CircleImageView userIcon; // 用户头像
	private ClearEditText nicknameInput; // 用户昵称
	private CheckBox boyCheck;
	private CheckBox girlCheck;
	private CheckBox agreeCheck; // 用户协议前的勾选项，默认必须勾选
	private TextView agreementText;
	private Button saveButton; // 保存个人信息按钮

	private View replaceLayout;
	/** 一些参与网络请求的字段 */
	// 连接和验证的时候用的类变量
	private String phone;
	private String password;
	private String passwordMd5;
	private String nickname;
	/**
	 * Starts empty rather than null, so the instance-state save and the verification request
	 * always have a string. It is filled from codeInput when Next is pressed.
	 */
	private String checkCode = "";

	/**
	 * Not kept in the saved instance state. After recreation, the first showPhoneRegisterView
	 * therefore starts a fresh 60-second countdown.
	 */
	private boolean hasCodeSent = false; // 是否已经发送（获取）验证码
	/**
	 * -1 means no countdown is running. onFinish resets it to -1, and onTick stores the whole
	 * seconds remaining, which showPhoneRegisterView reads to resume the wait.
	 */
	private long secondsLeft = -1; // 验证码倒计时剩余时间

	boolean cameraStarted = false;
	/**
	 * Set once a new avatar bitmap has been saved to headImageFile, from either the crop result or
	 * the third-party avatar load. It gates the upload in message 39 and the avatar restore after
	 * recreation.
	 */
	boolean logoChanged = false;
	private User user;
	private boolean isSubmitting = false;

	private boolean isThirdLogin = false; // 是否是作为第三方登录跳过来的(true)
	/**
	 * Boxed and unset until one of the three show methods runs. Each branch of onActivityCreated
	 * calls one of them.
	 */
	private Boolean isUserInfoShown; // 是否已显示个人信息界面
	private Boolean isRecommendShown = false; // 是否已显示推荐主播界面
	/**
	 * Becomes true only through restored state, because onSaveInstanceState always writes true for
	 * it. showUserInfoView then reloads the avatar from headImageFile instead of fetching the
	 * third-party URL again.
	 */
	private Boolean fromGC = false;// 是否页面被系统销毁且再次进入

	/** 与进度对话框有关 */
	private NoNetDialog loadingDialog; // 用于提示成功、失败、进度等信息的对话框

	private CodeCountDownTimer countDownTimer; // 验证码倒计时

	private MenuDialog menuDialog; // 底部弹出式选择头像方式窗口

	/**
	 * Receives the asynchronous third-party avatar load started by loadHeadImage; only the
	 * completion callback does any work.
	 */
	private ImageLoadingListener headImageListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			// On success the rounded copy is displayed, the original bitmap is written to
			// headImageFile, and logoChanged is set, so registration uploads this avatar. A null
			// bitmap falls back to the default head drawable.
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(ToolUtils.toRoundBitmap(loadedImage, ToolUtils.dpToPx(getActivity(), 45),ToolUtils.dpToPx(getActivity(), 0)));
				BitmapSaver.saveBitmap(headImageFile, loadedImage);
				logoChanged = true;
			}else{
				Bitmap userIconBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.regist_userinfo_head_bg);
				userIcon.setImageBitmap(ToolUtils.toRoundBitmap(userIconBitmap, ToolUtils.dpToPx(getActivity(), 45),ToolUtils.dpToPx(getActivity(), 0)));
			}
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			
		}
	};
	

	// 第三方登录时设置用户信息
	public void setUser(User user) {
		// If this is not called before onActivityCreated, an empty User is created there. After
		// recreation, the saved parcel replaces whatever was set.
		this.user = user;
	}
	/**
	 * onCreate reads this arguments bundle back. phone and password are used only by the
	 * phone-registration path, and isThirdLogin decides which panel shows first.
	 */
	public static RegistFragment newInstance(String phone, String password, boolean isThirdLogin) {
		 RegistFragment f = new RegistFragment();
		 Bundle args = new Bundle();
		 args.putBoolean("isThirdLogin", isThirdLogin);
		 args.putString("phone", phone);
		 args.putString("password", password);
         f.setArguments(args);

         return f;
     }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// onActivityCreated reads back exactly these keys. The isFromGC entry is always true, so
		// any restore counts as a return after the system destroyed the page.
		outState.putBoolean("isShowUserInfoView", isUserInfoShown);
		outState.putBoolean("isShowRecommendView", isRecommendShown);
		outState.putBoolean("isLogoChange", logoChanged);
		outState.putString("mCodeInput", checkCode);
		// 从第三方登陆而来	
		outState.putBoolean("isThirdLogin", isThirdLogin);
		// 从系统kill进程而来则为true
		outState.putBoolean("isFromGC", true);
		outState.putString("mPhone", phone);
		outState.putString("mPassword", password);
		outState.putParcelable("mUser", user);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// newInstance always sets the arguments, so the bundle is expected to be non-null. Saved
		// state may overwrite these values later, in onActivityCreated.
		Bundle bundle = getArguments();
		isThirdLogin = bundle.getBoolean("isThirdLogin");
		phone = bundle.getString("phone");
		password = bundle.getString("password");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.regist_fragment, null);

		// 加载Views
		bindViews(rootView);

		// 绑定监听器
		bindListeners();

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		boolean isShowUserInfoView =false;
		// user may already hold third-party details from setUser; otherwise a blank one gives the
		// phone path an object to fill after login.
		if (user == null){
			user = new User();
		}
		if (savedInstanceState != null) {// 页面被系统kill则不为空
			isShowUserInfoView = savedInstanceState.getBoolean("isShowUserInfoView");
			isRecommendShown = savedInstanceState.getBoolean("isShowRecommendView");
			logoChanged = savedInstanceState.getBoolean("isLogoChange");
			checkCode = savedInstanceState.getString("mCodeInput");
			
			// 从第三方登陆而来	
			isThirdLogin = savedInstanceState.getBoolean("isThirdLogin");
			fromGC = savedInstanceState.getBoolean("isFromGC");
			phone = savedInstanceState.getString("mPhone");
			password = savedInstanceState.getString("mPassword");
			// The restored user replaces anything setUser supplied, because the fragment instance
			// may be new after the system recreated it.
			user = (User) savedInstanceState.getParcelable("mUser");
		}
		// Panel choice order: a saved profile panel wins, then a saved recommendation panel. Next,
		// a third-party login goes straight to the profile panel, since it needs no SMS code.
		// Otherwise the verification panel appears.
		if (isShowUserInfoView) {
			showUserInfoView();
		}else if(isRecommendShown){
			showRecommendView();
		}else if(isThirdLogin){
			showUserInfoView();
		}else{
			showPhoneRegisterView();
		}
	}

	private void bindViews(View rootView) {

		rootLayout = rootView.findViewById(R.id.regist_fragment_layout);
		titleText = (TextView) rootView.findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) rootView.findViewById(R.id.client_layer_back_button);
		/** 输入验证码界面 */
		verifyCodeLayout = rootView.findViewById(R.id.regist_verifycode_layout); // 验证码布局
		sendCodeTips = (TextView) rootView.findViewById(R.id.regist_tips_sendcode);// 提示验证码发送到
		codeInput = (ClearEditText) rootView.findViewById(R.id.regist_set_code_msg); // 验证码输入框
		timeLayout = rootView.findViewById(R.id.regist_time_layout); // 重新获取验证码布局
		timeCountText = (TextView) rootView.findViewById(R.id.regist_tv_time_count); // 60秒倒计时
		timeLoading = (ProgressBar) rootView.findViewById(R.id.regist_time_loading); // 倒计时进度
		nextButton = (Button) rootView.findViewById(R.id.regist_bt_next); // 下一步按钮
		/** 编辑个人信息界面 */
		userInfoScroll = rootView.findViewById(R.id.regist_scroll_modifyuserinfo);
		userInfoLayout = rootView.findViewById(R.id.regist_user_info_layout);
		userIcon = (CircleImageView) rootView.findViewById(R.id.regist_userIcon); // 用户头像
		nicknameInput = (ClearEditText) rootView.findViewById(R.id.regist_user_nickname); // 用户昵称
		boyCheck = (CheckBox) rootView.findViewById(R.id.regist_boy); // 选择性别为男
		girlCheck = (CheckBox) rootView.findViewById(R.id.regist_girl); // 选择性别为女
		agreeCheck = (CheckBox) rootView.findViewById(R.id.regist_user_agreement_btn); // 用户协议
		agreementText = (TextView) rootView.findViewById(R.id.regist_user_agreement_text);
		saveButton = (Button) rootView.findViewById(R.id.regist_save_userinfo); // 保存个人信息按钮
		replaceLayout = rootView.findViewById(R.id.regist_replace_layout);

		userIcon.setBorderWidth(ToolUtils.dpToPx(getActivity(), 2));
		userIcon.setBorderColor(0xffdde0e3);
	}
	
	/**
	 * 绑定监听器
	 */
	private void bindListeners() {

		backButton.setOnClickListener(this);
		timeLayout.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		userIcon.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		// Touch listeners on the root and on the profile scroll view let a tap outside the inputs
		// dismiss the keyboard through onTouch.
		rootLayout.setOnTouchListener(this);
		userInfoScroll.setOnTouchListener(this);
		agreementText.setOnClickListener(this);
		boyCheck.setOnClickListener(this);
		girlCheck.setOnClickListener(this);

		nicknameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int befor, int count) {

				String nickname = s.toString().trim();
				// When StringUtil reports a display length over 20, the loop recounts with wide
				// characters weighing two and cuts at the first index where the total passes 20.
				// Example: eleven wide characters reach 20 after index 9 and 22 at index 10, so
				// ten characters remain and the cursor goes after them.
				if (StringUtil.getDisplayLength(nickname) > 20) { // 昵称数量超过20个字符长度进行截取
					int maxLength = 0;
					char[] c = nickname.toString().toCharArray();
					int len = c.length;
					for (int i = 0; i != len; ++i) {
						if (StringUtil.isWideChar(c[i])) {
							maxLength += 2;
						} else {
							maxLength++;
						}
						if (maxLength > 20) {
							// setText re-enters this watcher with the shortened text, whose loop
							// count is at most 20. Because the trimmed string is measured and
							// written back, surrounding spaces are also dropped when a cut
							// happens.
							nicknameInput.setText(nickname.substring(0, i));
							nicknameInput.setSelection(i);
							showToast("昵称已超过最大字符限度");// 当长度超过20直接截取字符并给用户提示。
							break;
						}
					}
				}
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
	 * 注册、获取验证码、检查验证码正确性
	 */
	@Override
	protected void onWorkerMessage(Message msg) {

		switch (msg.what) {
		// Asks the server to send a fresh code to phone. The worker handles this after the resend
		// area is tapped in onClick.
		case 33: // 点击重发验证码时候进行网络请求
			try {
				JSONObject json = new JSONObject();
				json.put("contact", phone); // 号码（手机）
				json.put("reason", "1"); // 号码使用场景(注册传1)

				LookupEntry entry = HttpHelper.put(ApiUrls.codeTel, json.toString(), HeaderUtil.buildHeaders(true, false));
				int resultCode = entry.getCode();
				if (resultCode == HttpURLConnection.HTTP_OK) {
					postEmptyMessage(35);
				} else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && resultCode < 10000) {
					postEmptyMessage(36);
				} else {
					postEmptyMessage(resultCode);
				}
			} catch (ApiException e) {
				// An ApiException is shown as the network error (34), while IO and JSON failures
				// count as server errors (36).
				postEmptyMessage(34);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(36);
				e.printStackTrace();
			} catch (org.json.JSONException e) {
				postEmptyMessage(36);
				e.printStackTrace();
			}
			break;
		case 37: // 校验验证码
			try {
				JSONObject json = new JSONObject();
				json.put("contact", phone); // 手机号
				json.put("check_code", checkCode); // 验证码
				json.put("reason", "1");
				LookupEntry entry = HttpHelper.put(ApiUrls.verificationTel, json.toString(), HeaderUtil.buildHeaders(true, false));
				int resultCode = entry.getCode();
				if (resultCode == HttpURLConnection.HTTP_OK) {
					// On 200 the profile panel is wanted. Any pending 38 is dropped first, then 38
					// goes straight to the UI handler, where onMessage calls showUserInfoView.
					handler.removeMessages(38);
					handler.sendEmptyMessage(38);
				} else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && resultCode < 10000) {
					postEmptyMessage(36);
				} else {
					postEmptyMessage(resultCode);
				}
			} catch (ApiException e) {
				postEmptyMessage(34);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(36);
				e.printStackTrace();
			} catch (org.json.JSONException e) {
				postEmptyMessage(36);
				e.printStackTrace();
			}
			break;
		case 39: // 注册
			// Gender comes from girlCheck alone: "f" when it is checked and "m" otherwise. The
			// save checks in onClick require one of the two boxes to be ticked.
			String sex = "m";
			if (girlCheck.isChecked()) {
				sex = "f";
			}
			String user_ip = "";
			try {
				InetAddress ip = UserUtil.getLocalIpAddress(getActivity());
				if (ip == null) {
					ip = InetAddress.getLocalHost();
				}
				user_ip = ip.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				postEmptyMessage(48);
				user_ip = "127.0.0.1";
			}
			String headImageHash = "";
			// Uploads only after a new avatar was saved. If compression or upload fails, or the
			// result is not enabled, headImageHash stays empty and registration continues without
			// a logo.
			if (logoChanged && !TextUtils.isEmpty(headImageFile)) {// 上传头像
				String md5Uri = ApiUrls.accountLogo;
				MediaUploader.ImageResult ir = null;
				try {
					// 压缩图片后上传
					byte[] headImageBytes = BitmapCompressUtil.compressImage(headImageFile).getBytes();
					ir = MediaUploader.uploadImageBytes(headImageBytes, md5Uri);
				} catch (ApiException e) {
					e.printStackTrace();
				}

				if (ir != null && ir.isEnabled()) {
					headImageHash = ir.getMd5();
					Logger.log("devlog", "注册头像上传成功");
				}
			}
			// Third-party branch: registers the external account at loginOauth. It sends the
			// token, open id and partner id held in user, plus the edited nickname and gender.
			if (isThirdLogin) {// 第三方登陆
				if (user != null) {
					JSONObject json = new JSONObject();
					try {
						nickname = nicknameInput.getText().toString().trim();
						json.put("access_token", user.getAccessToken()); // 用户认证
						json.put("openid", user.getThirdOpenId());// 对应不同的第三方登录对象
														// 唯一编号
						json.put("partner_id", user.getThirdPartnerId());// 第三方登录的唯一编号在同一个第三方登录类型中
															// 不能重复
						json.put("user_ip", user_ip);// 用户ip
						json.put("nickname", nickname);// 昵称
						json.put("gender", sex);// 性别
						json.put("logo_image_hash", headImageHash);// 用户logo图片hash值

						LookupEntry entry = HttpHelper.create(ApiUrls.loginOauth, json.toString(), HeaderUtil.buildHeaders(true, false));
						// A 201 with a body yields user_id, session_id and created_at, which are
						// set on user before finishLogin fetches the rest. The break below leaves
						// the switch, so the failure event is not recorded.
						if (entry.getCode() == HttpURLConnection.HTTP_CREATED) {
							String result = entry.getLabel();
							if (!TextUtils.isEmpty(result)) {
								JSONObject obj = new JSONObject(result);
								int loginId = obj.getInt("user_id");
								String sessionId = obj.getString("session_id");
								String createdAt = obj.getString("created_at");
								user.setUserId(loginId);
								user.setSessionId(sessionId);
								user.setCreateAt(createdAt);
								// 保存到内存中
								UserManager.setCurrentUser(user);
								finishLogin();
							} else {
								handler.removeMessages(36);
								handler.sendEmptyMessage(36);
							}
							break;
						} else if (entry.getCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
							handler.removeMessages(36);
							handler.sendEmptyMessage(36);
						} else {
							handler.removeMessages(34);
							handler.sendEmptyMessage(34);
						}
						AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
					} catch (org.json.JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(36);
						AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
					} catch (ApiException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(34);
						AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
					}
				}
			} else {// 手机注册
				// Phone branch: the password is MD5-hashed, and the hash is kept in passwordMd5
				// for finishLogin to store. The hash is then encrypted with CryptoUtil before it
				// is sent.
				try {
					Md5Util md5Util = new Md5Util();
					passwordMd5 = md5Util.getMd5(password);

					// 加密
					String encryptDate = CryptoUtil.encrypt(passwordMd5, CryptoUtil.KEY);

					Logger.log("devlog", "注册时候的mPasswordMd5 = ");
					Logger.log("devlog", "注册时候的encryptDate加密 = ");
					JSONObject json = new JSONObject();
					json.put("contact", phone);
					json.put("check_code", checkCode);
					json.put("password", encryptDate);
					json.put("nickname", nickname);
					json.put("sex", sex);
					json.put("user_ip", user_ip);
					json.put("logo_image_hash", headImageHash);
					json.put("version", ToolUtils.getVersionName(getActivity()));

					// Registration sends contact, the checkCode from the verification step, the
					// encrypted password, nickname, sex, address, logo hash and the app version
					// name.
					LookupEntry entry = HttpHelper.create(ApiUrls.registerTelSecret, json.toString(), HeaderUtil.buildHeaders(true, false));

					int resultCode = entry.getCode();
					// On 201 the app logs straight in with the same contact and encrypted
					// password, so the user need not type them again. The success event counts the
					// registration, not the login.
					if (resultCode == HttpURLConnection.HTTP_CREATED) {
						Logger.log("devlog", "注册成功");
						AnalyticsHelper.recordEvent(getActivity(), "login_regist_success_count");
						try {
							json = new JSONObject();
							json.put("contact", phone); // 再次使用传入的密码登录
							json.put("password", encryptDate);
							json.put("user_ip", user_ip);
							json.put("version", ToolUtils.getVersionName(getActivity()));

							LookupEntry loginEntry = HttpHelper.create(ApiUrls.localLoginSecret, json.toString(), HeaderUtil.buildHeaders(true, false));
							// 判断的是注册请求的返回结果
							if (entry != null) {
								resultCode = loginEntry.getCode();
								// A login 201 with a body fills id, session, creation time,
								// contact and expiry on user, then continues in finishLogin. A
								// missing body sends 40, which tells the user registration worked
								// and closes the fragment so they can log in by hand.
								if (resultCode == HttpURLConnection.HTTP_CREATED) {
									Logger.log("devlog", "注册后直接登录成功");
									String data = loginEntry.getLabel();
									if (data != null) {
										JSONObject obj = new JSONObject(data);
										int loginId = obj.getInt("user_id");
										String sessionId = obj.getString("session_id");
										String createdAt = obj.getString("created_at");
										String expiresIn = obj.getString("expires_in");

										user.setUserId(loginId);
										user.setSessionId(sessionId);
										user.setCreateAt(createdAt);
										user.setContact(phone);
										user.setSessionExpiresTime(expiresIn);

										finishLogin();
									} else {
										postEmptyMessage(40);
									}
								} else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && resultCode < 10000) {
									// Login failures use the same mapping as the other requests:
									// 400 to 9999 becomes 36, and anything else is passed through.
									postEmptyMessage(36);
								} else {
									postEmptyMessage(resultCode);
								}
							} else {
								postEmptyMessage(40);
							}
						} catch (org.json.JSONException e) {
							postEmptyMessage(36);
						} catch (ApiException e) {
							postEmptyMessage(34);
						}
						// Leaves the switch after the login attempt whatever its outcome. The
						// registration-failure event below is therefore recorded only when
						// registration itself did not return 201.
						break;
					} else if (resultCode >= HttpURLConnection.HTTP_BAD_REQUEST && resultCode < 10000) {
						handler.removeMessages(36);
						handler.sendEmptyMessage(36);
					} else {
						postEmptyMessage(resultCode);
					}
					AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
				} catch (ApiException e) {
					postEmptyMessage(34);
					e.printStackTrace();
					AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
				} catch (org.json.JSONException e) {
					postEmptyMessage(36);
					e.printStackTrace();
					AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
				} catch (Exception e) {
					// The catch-all reports any other exception thrown in this branch, such as
					// from hashing or encryption, as a server error.
					postEmptyMessage(36);
					e.printStackTrace();
					AnalyticsHelper.recordEvent(getActivity(), "login_regist_fail_count");
				}
			}

			break;
		}
	}

	@Override
	protected void onMessage(Message msg) {

		// Every result first closes the shared dialog, so each outcome replaces the "verifying" or
		// "registering" prompt.
		dismissDialog();
		switch (msg.what) {
		// 服务器错误
		case 36:
			showErrorDialog(getString(R.string.server_error));
			break;

		// 网络错误
		case 34:
		case 48:
			showErrorDialog(getString(R.string.unite_net_error));
			break;

		// 验证码错误
		case 10001:
			showErrorDialog(getString(R.string.code_error));
			break;

		// 号码发送失败
		case 10002:
			showErrorDialog(getString(R.string.sendcodeerror));
			break;

		// 号码格式不对
		case 10000:
			showErrorDialog(getString(R.string.input_format_not_right));
			break;

		// 验证码校验成功
		case 38:
			showUserInfoView();
			break;

		case 40:
			// Registration succeeded but automatic login returned no body. The countdown stops
			// and, while the fragment is still attached, a note asks the user to log in and the
			// fragment pops and removes itself.
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			if (getActivity() != null) {
				showErrorDialog("注册成功，请登录");//直接登录失败 
				getActivity().getSupportFragmentManager().popBackStack();
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			}
			break;
		case 41:
			showErrorDialog("注册失败，请稍后再试");
			break;
		case 49:
			showErrorDialog("登录异常，请稍后再试");
			break;
		// 登录成功
		case 50:
			// Code 50 comes from finishLogin once the user is stored. The countdown is no longer
			// needed, and the recommendation panel follows.
			showSuccessDialog("注册成功");
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			showRecommendView();
			break;
		}
	}

	/**
	 * 显示输入验证码界面
	 */
	private void showPhoneRegisterView() {
		// Resets both panel flags so that a later instance-state save restores this panel.
		isUserInfoShown = false;
		isRecommendShown = false;
		titleText.setText("手机注册");
		verifyCodeLayout.setVisibility(View.VISIBLE);
		userInfoScroll.setVisibility(View.GONE);
		replaceLayout.setVisibility(View.GONE);

		codeInput.requestFocus();
		InputMethodManager inputMethodManager = (InputMethodManager) codeInput.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard so typing can start in codeInput, which was just focused.
		inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		// 提示验证码已经发送到手机
		sendCodeTips.setText("验证码已经发送到手机：+86 " + phone);
		// The first display only starts the 60-second wait. Later displays, such as a return from
		// the profile panel, rebuild the countdown state from secondsLeft.
		if (!hasCodeSent) { // 验证码尚未发送
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}

			countDownTimer = new CodeCountDownTimer(60000, 1000); // 构造方法上第一个参数为总的时间，第二个参数为时间间隔
			countDownTimer.start();
			hasCodeSent = true;
		} else {
			// 验证码已经发送到手机，显示验证码的提示和倒计时。如果倒计时已经消除说明，验证码已经过期需要重新获取。
			if (secondsLeft == -1) {// 验证码已失效
				timeCountText.setText("重新获取验证码");
				timeCountText.setTextColor(ColorStateList.valueOf(0xffffffff));
				timeLoading.setVisibility(View.GONE);
				timeLayout.setEnabled(true);
				timeLayout.setClickable(true);
			} else {// 验证码未失效
				if (countDownTimer == null) {
					// After a back from the profile panel cancels and clears the timer, a new one
					// continues from the stored seconds. For example, secondsLeft 42 gives a 42000
					// ms timer ticking every second.
					countDownTimer = new CodeCountDownTimer(secondsLeft * 1000, 1000);
					countDownTimer.start();
				}
				timeCountText.setText(secondsLeft + "秒");
				timeCountText.setTextColor(ColorStateList.valueOf(0xff91a0ad));
				timeLoading.setVisibility(View.VISIBLE);
				timeLayout.setEnabled(false);
				timeLayout.setClickable(false);
			}
		}
	}

	/**
	 * 显示编辑个人信息的界面
	 */
	private void showUserInfoView() {

		isUserInfoShown = true;
		isRecommendShown = false;
		titleText.setText("个人资料");
		verifyCodeLayout.setVisibility(View.GONE);
		userInfoScroll.setVisibility(View.VISIBLE);
		replaceLayout.setVisibility(View.GONE);
		agreeCheck.setChecked(true);
		// For third-party logins the form is prefilled from user. The remote avatar is fetched
		// only when not restoring, and any gender other than "f" ticks the male box.
		if (isThirdLogin && user != null) {
			if (!fromGC) {
				loadHeadImage(user.getUserHeadUrl());// 异步加载headIcon
			}
			nicknameInput.setText(user.getNickname());
			if (!TextUtils.isEmpty(user.getGender()) && user.getGender().equals("f")) {
				boyCheck.setChecked(false);
				girlCheck.setChecked(true);
			} else {
				boyCheck.setChecked(true);
				girlCheck.setChecked(false);
			}
		}
		// After recreation, a previously chosen avatar is reloaded from headImageFile, because the
		// rebuilt view starts with the default image.
		if (logoChanged && fromGC) {// 被系统回收后还原头像
			if (FileUtil.exists(headImageFile)) {
				Bitmap headBmp = BitmapFactory.decodeFile(headImageFile);
				userIcon.setImageBitmap(ToolUtils.toRoundBitmap(headBmp, ToolUtils.dpToPx(getActivity(), 45), ToolUtils.dpToPx(getActivity(), 0)));
			}
		}
	}
	
	/**
	 * 显示推荐主播页面
	 */
	private void showRecommendView(){
		isUserInfoShown = false;
		isRecommendShown = true;
		// Hides the back button on this last panel; the other two containers are hidden before the
		// child fragment is placed.
		backButton.setVisibility(View.GONE);
		verifyCodeLayout.setVisibility(View.GONE);
		userInfoScroll.setVisibility(View.GONE);
		// Reuses a child fragment already in regist_replace_layout, as after recreation, and
		// creates one only otherwise. The transaction is added to the child back stack.
		AnchorRecommendFragment fragment = (AnchorRecommendFragment) getChildFragmentManager().findFragmentById(R.id.regist_replace_layout);
		if(fragment == null){
			fragment = AnchorRecommendFragment.newInstance(true);
		}
		getChildFragmentManager().beginTransaction().replace(R.id.regist_replace_layout, fragment).addToBackStack(null).commit();
		titleText.setText("推荐主播");
		replaceLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {

		// One switch covers the form, the countdown area and the avatar menu rows, because
		// showHeadMenu registers this fragment as their listener.
		switch (v.getId()) {
		case R.id.client_layer_back_button:
			handleBackPressed();
			break;
		case R.id.menu_fromCamera:
			startCamera(100, headImagePath);
			hideHeadMenu();
			break;
		case R.id.cancel:
			hideHeadMenu();
			break;
		// 重新获取验证码
		case R.id.regist_time_layout:
			// Resending first drops any queued 33, so repeated taps send a single request. It then
			// restarts the 60-second countdown, whose ticks disable this area until it ends.
			if (ToolUtils.isNetworkAvailable(getActivity())) {
				 workerHandler.removeMessages(33);
				 workerHandler.sendEmptyMessage(33);
				 if (countDownTimer != null) {
					 countDownTimer.cancel();
				 }
				 countDownTimer = null;
				 countDownTimer = new CodeCountDownTimer(60000, 1000);
				 countDownTimer.start();
			} else {
				showErrorDialog(getString(R.string.unite_net_error));
			}
			break;
		// 完成验证码验证
		case R.id.regist_bt_next:
			// Stored in checkCode because both the check request (37) and the later phone
			// registration (39) send it.
			checkCode = codeInput.getText().toString().trim();
			if (checkCode == null || TextUtils.isEmpty(checkCode)) {
				showErrorDialog("请输入验证码");
				break;
			}
			if (ToolUtils.isNetworkAvailable(getActivity())) {
				nextButton.setEnabled(true);
				showLoadingDialog("校验中...");
				workerHandler.removeMessages(37);
				workerHandler.sendEmptyMessage(37);
			} else {
				handler.removeMessages(34);
				handler.sendEmptyMessage(34);
			}
			break;
		// 显示使用哪个照片获取方式
		case R.id.regist_userIcon:
			showHeadMenu();
			break;
		case R.id.regist_boy:
			girlCheck.setChecked(false);
			boyCheck.setChecked(true);
			break;
		case R.id.regist_girl:
			boyCheck.setChecked(false);
			girlCheck.setChecked(true);
			break;
		case R.id.regist_user_agreement_text:
			Intent intent = new Intent(getActivity(), UserAgreementActivity.class);
			intent.putExtra("webViewAddress", ApiUrls.userProtocol);
			intent.putExtra("userType", 0);
			startActivity(intent);
			break;
		// 编辑完成保存个人信息
		case R.id.regist_save_userinfo:
			// Refuses to save while external storage is unmounted, since the avatar file that
			// registration uploads lives under StoragePath.anchorHeadDir.
			if (!StoragePath.isSdCardMounted()) { // SD卡不可用的时候
				showErrorDialog("SD卡不可用");
				return;
			}
			nickname = nicknameInput.getText().toString().trim();
			if (TextUtils.isEmpty(nickname)) {
				showErrorDialog("昵称不能为空");
				return;
			}
			if (!boyCheck.isChecked() && !girlCheck.isChecked()) {
				showErrorDialog("性别不能为空");
				return;
			}
			if (!agreeCheck.isChecked()) {
				showErrorDialog(getString(R.string.register_promote));
				return;
			}
			// This limit counts Java chars, while the nickname watcher counts wide characters as
			// two, so text the watcher allowed falls within it.
			if (nickname.length() < 1 || nickname.length() > 20) {
				showErrorDialog("昵称为20位字符以内");
				return;
			}
			if (!ToolUtils.isNetworkAvailable(getActivity())) {
				handler.removeMessages(34);
				handler.sendEmptyMessage(34);
			} else {
				// The loading prompt is shown before 39 is queued; onMessage dismisses it when any
				// result arrives.
				showLoadingDialog("注册中...");
				workerHandler.removeMessages(39);
				workerHandler.sendEmptyMessage(39);
			}
			break;
		}

	}

	/**
	 * 如果进度对话框没有显示就新建一个并显示提示文本
	 * 
	 * @param info
	 */
	private void showLoadingDialog(String info) {
		// One NoNetDialog is shared by the loading, error and success variants, and each call
		// reconfigures and re-shows it. In loading mode it cannot be closed by an outside tap and
		// does not close itself, so it stays up until dismissDialog.
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(getActivity());
		} else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setAutoDismiss(false);
		loadingDialog.showLoading();
		loadingDialog.hideFace();
		loadingDialog.setNoNetText(info);
		loadingDialog.show();
	}

	/**
	 * 显示错误提示
	 * 
	 * @param error
	 */
	private void showErrorDialog(String error) {
		// Error mode can be closed by an outside tap, dismisses itself, and shows the no-net face
		// with the given text.
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(getActivity());
		} else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setAutoDismiss(true);
		loadingDialog.hideLoading();
		loadingDialog.showFace();
		loadingDialog.setFaceImage(R.drawable.no_net_face);
		loadingDialog.setNoNetText(error);
		loadingDialog.show();
	}

	/**
	 * Same configuration as the error variant, but with the success face; the parameter is the
	 * text shown.
	 */
	private void showSuccessDialog(String error) {
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(getActivity());
		} else if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setAutoDismiss(true);
		loadingDialog.hideLoading();
		loadingDialog.showFace();
		loadingDialog.setFaceImage(R.drawable.success_face);
		loadingDialog.setNoNetText(error);
		loadingDialog.show();
	}

	/**
	 * 不论是进度对话框还是错误提示对话框都立即关闭掉
	 */
	private void dismissDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	public void handleBackPressed() {

		// Works out the current panel from the visibility of the three containers rather than from
		// the flags; each show method leaves exactly one of them visible.
		if (verifyCodeLayout.getVisibility() == View.VISIBLE && userInfoScroll.getVisibility() == View.GONE
				&& replaceLayout.getVisibility() == View.GONE) {// 输入验证码界面点击返回

			// Leaving the verification panel needs confirmation. Confirming stops the countdown,
			// records the back event, and pops and removes this fragment.
			ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
			confirmDialog.setContentTextRes(R.string.sendcode);
			confirmDialog.setSureListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击确定按钮直接取消计时并且复原相关的状态参数
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					AnalyticsHelper.recordEvent(getActivity(), "login_regist_page_back_count");

					if (getActivity() != null) {
						getActivity().getSupportFragmentManager().popBackStack();
						getActivity().getSupportFragmentManager().beginTransaction().remove(RegistFragment.this).commit();
					}

				}
			});
			confirmDialog.show();
		} else if (verifyCodeLayout.getVisibility() == View.GONE && userInfoScroll.getVisibility() == View.VISIBLE
				&& replaceLayout.getVisibility() == View.GONE) {// 个人信息点击返回
			// From the profile panel, a confirmation clears the form and fromGC. Third-party users
			// then leave the fragment, while phone users return to the verification panel, which
			// resumes the countdown from secondsLeft because the timer was set to null.
			ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
			confirmDialog.setContentTextRes(R.string.isSave);
			confirmDialog.setSureListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 点击确定按钮直接取消计时并且复原相关的状态参数
					if (countDownTimer != null) {
						countDownTimer.cancel();
						countDownTimer = null;
					}
					userIcon.setImageResource(R.drawable.regist_userinfo_head_bg);
					nicknameInput.setText("");
					boyCheck.setChecked(false);
					girlCheck.setChecked(false);
					fromGC = false;
					if (isThirdLogin) { // 跳回登录界面
						if (getActivity() != null) {
							getActivity().getSupportFragmentManager().popBackStack();
							getActivity().getSupportFragmentManager().beginTransaction().remove(RegistFragment.this).commit();
						}
					} else {// 回到输入验证码界面
						showPhoneRegisterView();

					}
				}
			});
			confirmDialog.show();
		} else if (verifyCodeLayout.getVisibility() == View.GONE && userInfoScroll.getVisibility() == View.GONE
				&& replaceLayout.getVisibility() == View.VISIBLE) {// 推荐主播点击跳过
			// On the recommendation panel, back only stops the countdown and keeps the panel in
			// place.
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
		}
	}

	/**
	 * 显示获取头像方式，采用底部弹出式窗口
	 */
	private void showHeadMenu() {

		// The menu view is inflated once and kept. Its camera and cancel rows reach onClick
		// through this fragment.
		if (menuDialog == null) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.menu, null);

			TextView cancelBtn = (TextView) view.findViewById(R.id.cancel);
			TextView fromCameraBtn = (TextView) view.findViewById(R.id.menu_fromCamera);

			cancelBtn.setOnClickListener(this);
			fromCameraBtn.setOnClickListener(this);

			menuDialog = MenuDialog.create(getActivity(), view);
		}
		if (!menuDialog.isShowing()) {
			menuDialog.show();
		}
	}

	/**
	 * 隐藏获取头像方式弹框
	 */
	private void hideHeadMenu() {
		if (menuDialog != null && menuDialog.isShowing()) {
			menuDialog.dismiss();
		}
	}
	public void startCamera(int requestCode, String savePath) {
		// Removes any earlier file at savePath before the camera activity is asked to write a new
		// one there.
		FileUtil.deleteRecursively(savePath);
		if (ToolUtils.hasCamera(getActivity())) {
			cameraStarted = true;
			Intent intent = new Intent(getActivity(), CustomCameraActivity.class);
			// CustomCameraActivity reads these extras. The result returns to onActivityResult
			// under requestCode, which is 100 when started from the avatar menu.
			intent.putExtra("type", 2);
			intent.putExtra("maxNumPictures", 1);
			intent.putExtra("savePath", savePath);
			startActivityForResult(intent, requestCode);
		} else {
			ToolUtils.showToast((Context) getActivity(), (CharSequence) "没有摄像头");
		}
	}
	
	/**
	 * 处理拍照/相册选择与裁剪的返回结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK results are handled; a cancelled camera or crop screen leaves the current
		// avatar unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 100:// 拍照或相册选取返回的结果数据
				// The camera activity reports whether the picture came from the library. If so,
				// the first path in listPaths is cropped; otherwise the photo at headImagePath is.
				// Both go to CropImage under request 102.
				boolean fromLib = data.getBooleanExtra("isFromLib", false);
				if (fromLib) {
					Bundle b = data.getExtras();
					ArrayList<String> selectedImagePaths = b.getStringArrayList("listPaths");
					Intent i = buildCropIntent(getActivity());
					String picPath = selectedImagePaths.get(0);
					Uri imageUri = Uri.fromFile(new File(picPath));
					i.setData(imageUri);
					startActivityForResult(i, 102);
				} else {
					Intent i = buildCropIntent(getActivity());
					Uri imageUri = Uri.fromFile(new File(headImagePath));
					i.setData(imageUri);
					startActivityForResult(i, 102);
				}
				break;
			// Request 101 carries the picture path in a picPath extra and leads to the same crop
			// step.
			case 101:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						String picPath = bundle.getString("picPath");
						Intent i = buildCropIntent(getActivity());
						Uri imageUri = Uri.fromFile(new File(picPath));
						i.setData(imageUri);
						startActivityForResult(i, 102);
					}
				}
				break;
			case 102:// 裁剪返回
				if (data == null) {
					showErrorDialog("图片不可用");
					return;
				}
				String action = data.getAction();
				Bitmap bitmap = null;
				// The crop screen returns either the bitmap inline, marked by the action
				// "inline-data", or a content URI string in the action. A URI image is loaded
				// through MediaStore and the URI is deleted afterwards. A failed load leaves
				// bitmap null, so nothing changes.
				if (!TextUtils.isEmpty(action) && "inline-data".equals(action)) {
					Bundle extras = data.getExtras();
					bitmap = (Bitmap) extras.get("data");
					System.out.println("with=" + bitmap.getWidth() + ",height=" + bitmap.getHeight());
				} else {
					Uri imageUri = Uri.parse(action);
					try {
						bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), imageUri);
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
					}
					getActivity().getContentResolver().delete(imageUri, null, null);
				}
				if (bitmap != null) {
					userIcon.setImageBitmap(ToolUtils.toRoundBitmap(bitmap, ToolUtils.dpToPx(getActivity(),45), ToolUtils.dpToPx(getActivity(), 0)));
					// The cropped bitmap, not the rounded copy, is saved to headImageFile and
					// flagged for upload by message 39.
					BitmapSaver.saveBitmap(headImageFile, bitmap);
					logoChanged = true;
				}
				break;
			}

		}
	}

	/**
	 * Requests a square crop scaled to 400 by 400 pixels with face detection off; the caller sets
	 * the source URI as the intent data.
	 */
	public Intent buildCropIntent(Activity context) {
		Intent intent = new Intent(context, CropImage.class);

		intent.putExtra("aspectX", 1);// 裁剪框的比例是1：1
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 400);// 裁剪后output的图片的大小
		intent.putExtra("outputY", 400);
		intent.putExtra("scale", true);
		intent.putExtra("setWallpaper", false);

		intent.putExtra("noFaceDetection", true);

		return intent;
	}

	/**
	 * 验证码倒计时
	 */
	private class CodeCountDownTimer extends CountDownTimer {

		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Marks the code as expired with -1 and re-enables the resend area.
			secondsLeft = -1;
			timeCountText.setText("重新获取验证码");
			timeCountText.setTextColor(ColorStateList.valueOf(0xffffffff));
			timeLoading.setVisibility(View.GONE);
			timeLayout.setEnabled(true);
			timeLayout.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			timeCountText.setEnabled(false);
			// Whole seconds left, rounded down: 59400 ms gives 59. Below one second the area
			// already switches to its resend state before onFinish runs.
			secondsLeft = millisUntilFinished / 1000;
			if (secondsLeft < 1) {
				timeCountText.setText("重新获取验证码");
				timeCountText.setTextColor(ColorStateList.valueOf(0xffffffff));
				timeLoading.setVisibility(View.GONE);
				timeLayout.setEnabled(true);
				timeLayout.setClickable(true);
				return;
			}
			timeCountText.setText(secondsLeft + "秒");
			timeCountText.setTextColor(ColorStateList.valueOf(0xff91a0ad));
			timeLoading.setVisibility(View.VISIBLE);
			timeLayout.setEnabled(false);
			timeLayout.setClickable(false);
		}
	}
	/**
	 * Runs after login fields are set on user. It fetches extra account data for the user's id and
	 * merges it into user. It then inserts a new local row, marking first login, or updates the
	 * existing row. Next it stores the session id, login id, phone, passwordMd5 and the
	 * third-party flag in SessionPrefs, then sends 50. passwordMd5 is assigned only by the phone
	 * branch of message 39. A missing or non-200 response posts 49, and an ApiException posts 34.
	 */
	private void finishLogin() {
		try {
			// 获取用户补充信息
			LookupEntry entry = HttpHelper.get(ApiUrls.accountExtra + String.valueOf(user.getUserId()),
					HeaderUtil.buildHeaders(false, true));
			if (entry != null && entry.getCode() == HttpURLConnection.HTTP_OK) {
				String data = entry.getLabel();
				if (!TextUtils.isEmpty(data)) {

					user = UserUtil.fillUserFromJson(data, user);

					// The ContentValues are built before the lookup; only the update path uses
					// them.
					ContentValues values = UserUtil.toContentValues(user);

					// 查询表里是否已有该用户信息
					User userFromDB = UserDao.getInstance().queryUser("user_id = ?", new String[] { "" + user.getUserId() });
					if (userFromDB == null) {
						// 若要插入的用户表中不存在该用户则直接插入用户数据
						UserDao.getInstance().insertUser(user);
						SessionPrefs.getPreferences().setFirstLogin(true);// 第一次登录标记为true
					} else {
						// 否则更新成最新的
						UserDao.getInstance().updateUser(values, "user_id=" + user.getUserId(), null);
						SessionPrefs.getPreferences().setFirstLogin(false);// 第一次登录标记为false
					}
					UserManager.setCurrentUser(user);
					// 用户登录的基本信息都存下来放到SessionPrefs中
					SessionPrefs.getPreferences().setLoginId(user.getUserId());
					SessionPrefs.getPreferences().setSessionId(user.getSessionId());
					SessionPrefs.getPreferences().setUserLoggedIn(true);
					SessionPrefs.getPreferences().setLoginPhone(phone);
					SessionPrefs.getPreferences().setLoginPassword(passwordMd5);
					if (isThirdLogin) { // 如果是第三方登录则不必提示绑定
						SessionPrefs.getPreferences().setThirdLogin(true);
					} else {
						SessionPrefs.getPreferences().setThirdLogin(false);
					}
					handler.removeMessages(50);
					handler.sendEmptyMessage(50);
				} else {
					postEmptyMessage(49);
				}
			} else {
				postEmptyMessage(49);
			}
		} catch (ApiException e) {
			postEmptyMessage(34);
			e.printStackTrace();
		}

	}
	/**
	 * Starts the asynchronous load into userIcon with default display options; headImageListener
	 * handles the result.
	 */
	private void loadHeadImage(String loadImgUrl) {
		if (userIcon != null) {
			ImageLoader.getInstance().displayImage(loadImgUrl, userIcon, new DisplayImageOptions.Builder().build(), headImageListener);
		}
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Hides the keyboard for taps on the root or the profile scroll view. It returns false, so
		// the touch is not consumed and scrolling still works.
		switch (v.getId()) {
		case R.id.regist_fragment_layout:
		case R.id.regist_scroll_modifyuserinfo:
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics page tracking starts here and ends in onPause under the same page name.
		MobclickAgent.onPageStart("RegistFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("RegistFragment");
	}
}
