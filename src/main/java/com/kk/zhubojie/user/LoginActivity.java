/*
 * Runs the phone-and-password login and registration screen, plus third-party authorization login
 * through ShareSDK. Button handlers validate input, then queue a request code to the worker side
 * (onWorkerMessage). The worker side makes the HTTP calls and sends a result code back to
 * onMessage, which swaps dialogs or opens RegistFragment. A successful account login or
 * third-party verification goes through saveUserInfo, which fetches the profile, stores it through
 * UserDao and SessionPrefs, and ends with loginSuccessCode. The fields phone, password,
 * loginPassword and user are shared between the two sides, so each must be set before the request
 * that reads it is queued.
 */
package com.kk.zhubojie.user;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.kk.component.views.ClearEditText;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.db.UserDao;
import com.kk.zhubojie.db.entity.LookupEntry;
import com.kk.zhubojie.db.entity.User;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.hot.AnchorRecommendFragment;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.SessionPrefs;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UserUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.digest.Md5Util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录、注册界面
 */
@SuppressLint({ "Recycle" })
public class LoginActivity extends BaseUmengFragmentActivity implements View.OnClickListener,
															View.OnTouchListener,
															PlatformActionListener,AnchorRecommendFragment.OnAttentionListener{
	/**
	 * 正文布局标题view
	 */
	private TextView titleText;
	/**
	 * 标题栏返回键
	 */
	private ImageView backButton;

	// Layout whose height shrinks when the soft keyboard opens; its global-layout listener
	// measures that shrinkage to decide how far to scroll the form.
	private View listenKeyboardLayout;

	private ScrollView scrollView;

	private LinearLayout logoLayout;
	
	private ImageView logoImage;
	/**
	 * 忘记密码按钮
	 */
	private TextView forgetPasswordText;

	/**
	 * 输入用户名编辑框
	 */
	private ClearEditText userNameEdit;
	/**
	 * 输入密码编辑框
	 */
	private ClearEditText passwordEdit;
	/**
	 * 登录按钮
	 */
	private Button loginButton;
	/**
	 * 注册按钮
	 */
	private Button registButton;

	private ImageView userNameIcon;

	private CheckBox rememberCheckBox;

	// Trimmed phone text captured by doLogin or doRegist just before work is queued; the worker
	// cases and RegistFragment.newInstance read it later.
	private String phone;

	// Trimmed password text captured together with phone; the login worker hashes it unless
	// passwordUnchanged is true.
	private String password;

	// Digest actually sent at login: the stored preference value when the field is untouched,
	// otherwise the MD5 of password. saveUserInfo persists it so the remember-password feature can
	// refill the field.
	private String loginPassword;

	private NoNetDialog tipDialog;

	private RegistFragment registFragment;

	// Account being built up across steps: onComplete adds the third-party fields, the worker
	// cases add ids and session, and saveUserInfo replaces it with the profile-filled copy.
	private User user;

	private View qqLoginView;

	private View sinaLoginView;

	private View wechatLoginView;

	// Message what values shared by the main and worker handlers. checkTelegramCode and
	// netErrorCode both equal 2, so a netErrorCode message is shown by the checkTelegramCode case
	// in onMessage. Values from 10000 up arrive as server codes passed through unchanged by
	// postEmptyMessage(code).
	private final int frameRegistCode = 1;

	private final int checkTelegramCode = 2;

	private final int loginAccountCode = 5;

	private final int registSuceessMessageCode = 3;

	private final int loginThirdSuceessMessageCode = 9;

	private final int showLoadingCode = 8;

	private final int netErrorCode = 2;

	private final int serverErrorCode = 4;

	private final int formatNotRightCode = 10000;

	private final int codeErrorCode = 10001;

	private final int phoneNumberErrorCode = 10002;

	private final int loginExceptionCode = 7;

	private final int loginSuccessCode = 6;

	private final int loginValidateFailureCode = 10003;

	private final int loginVerifyCode = 17;

	private final int accessErrorCode = 16;

	private final int userNotRegisterCode = 10006;

	private final int phoneHasRegistedCode = 10004;

	private final int getUserInfoErrorCode = 18;

	private final int cacelEntryCode = 19;

	private final int phoneNumberWrongCode = 10005;

	// Remembered password text as loaded in initViews, or empty when remembering is off; the
	// password watcher compares the field against it.
	private String savedPassword;

	private boolean checkBoxTouched = false;

	// Set in onDestroy so doLogin and doRegist ignore late calls, such as the confirm dialog's
	// callback arriving after the activity is gone.
	private boolean destroyed = false;

	// True while the password field still equals savedPassword. The login worker then reuses the
	// stored digest, because hashing the displayed digest again would send a different value.
	private boolean passwordUnchanged = false;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		// Must run before ShareSDK.getPlatform is called from onClick.
		ShareSDK.initSDK(this);
		initViews();
		initListeners();
		user = new User();
		int width = ToolUtils.getScreenWidth(this);
		// Keeps the logo band at a 76:39 width-to-height ratio using integer division; for
		// example, a width of 1080 gives 1080*39/76 = 554.
		int logoHeight = width * 39 / 76;
		RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) logoLayout
				.getLayoutParams();
		relativeLayoutParams.width = width;
		relativeLayoutParams.height = logoHeight;
		logoLayout.setLayoutParams(relativeLayoutParams);

		// Square logo image sized at 25/39 of the band height; with a band height of 554 this is
		// 554*25/39 = 355.
		int logoImgWidth = logoHeight * 25 / 39;
		LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) logoImage
				.getLayoutParams();
		linearLayoutParams.width = logoImgWidth;
		linearLayoutParams.height = logoImgWidth;
		logoImage.setLayoutParams(linearLayoutParams);
		
		AnalyticsHelper.logEvent(this, "login_go_login_page_count");

	}

	private void initViews() {
		listenKeyboardLayout = findViewById(R.id.listen_keyboard_login_layout);
		scrollView = (ScrollView) findViewById(R.id.scroll_login);
		logoLayout = (LinearLayout) findViewById(R.id.login_layout_logo_layout);
		logoImage = (ImageView) findViewById(R.id.login_layout_logo_img);
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);
		titleText.setText("请登录/注册");
		loginButton = (Button) findViewById(R.id.user_login);
		registButton = (Button) findViewById(R.id.user_regist);
		forgetPasswordText = (TextView) findViewById(R.id.tv_forget_pass);
		userNameEdit = (ClearEditText) findViewById(R.id.et_user_name);
		passwordEdit = (ClearEditText) findViewById(R.id.et_user_pass);
		userNameIcon = (ImageView) findViewById(R.id.iv_user_name);
		rememberCheckBox = (CheckBox) findViewById(R.id.login_islock_pass);

		qqLoginView = findViewById(R.id.qqLogin);
		sinaLoginView = findViewById(R.id.sinaLogin);
		wechatLoginView = findViewById(R.id.wechatLogin);
		tipDialog = new NoNetDialog(this);
		// Prefills the last phone used at login, so a returning user only retypes the password.
		userNameEdit.setText(SessionPrefs.getPreferences().getLoginPhone());
		if (SessionPrefs.getPreferences().isRememberPassword()) {
			rememberCheckBox.setChecked(true);
			// The stored value is the digest written by saveUserInfo, not the typed text;
			// passwordUnchanged tells the login worker to send it as is.
			passwordEdit.setText(SessionPrefs.getPreferences()
					.getLoginPassword());
			passwordUnchanged = true;
			savedPassword = passwordEdit.getText().toString();
		} else {
			rememberCheckBox.setChecked(false);
			passwordUnchanged = false;
			savedPassword = "";
		}
	}

	private void initListeners() {
		// Touching the background or the scroll view hides the keyboard (see onTouch), which also
		// lets the layout listener scroll the form back.
		listenKeyboardLayout.setOnTouchListener(this);
		scrollView.setOnTouchListener(this);
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		qqLoginView.setOnClickListener(this);
		sinaLoginView.setOnClickListener(this);
		wechatLoginView.setOnClickListener(this);
		// A touch listener rather than a check-change listener, so the programmatic setChecked in
		// initViews does not rewrite the preference.
		rememberCheckBox.setOnTouchListener(this);

		listenKeyboardLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Last measured keyboard height; the scroll position is recomputed only when
					// this changes, because global layout fires on many unrelated layout passes.
					private int keyboardHeight = 0;
					@Override
					public void onGlobalLayout() {
						// Height taken from the layout by the keyboard; for example, a 1920 px
						// root with the layout at 1100 px gives 820.
						int softKeybardHeight = listenKeyboardLayout.getRootView().getHeight() - listenKeyboardLayout.getHeight();
						if(keyboardHeight != (softKeybardHeight)){
							int[] loginButtonLocation = new int[2]; 
							int[] phoneIconLocation = new int[2];
							loginButton.getLocationOnScreen(loginButtonLocation);
							userNameIcon.getLocationOnScreen(phoneIconLocation);
							int loginButtonY = loginButtonLocation[1];
							int phoneIconY = phoneIconLocation[1];
							final int phoneHeight = ToolUtils.getScreenHeight(getApplicationContext()) - ( phoneIconY + userNameIcon.getHeight()) + ToolUtils.getStatusBarHeight(LoginActivity.this);
							final int loginHeight = ToolUtils.getScreenHeight(getApplicationContext()) - ( loginButtonY + loginButton.getHeight()) + ToolUtils.getStatusBarHeight(LoginActivity.this);
							// Scroll offset that lifts the login button 5 px above the keyboard.
							// For example, with a 1920 px screen, the button top at 1500, a button
							// height of 120 and a 60 px status bar, loginHeight = 1920-1620+60 =
							// 360, and with an 820 px keyboard the offset is 820-360+5 = 465.
							final int heightDifference = ( softKeybardHeight - loginHeight ) + 5;
							keyboardHeight = softKeybardHeight;
							Logger.log("tester", "键盘高度 = " + softKeybardHeight + " ,状态栏高度 = " + ToolUtils.getStatusBarHeight(LoginActivity.this) + " ,登录按钮距离底部高度 = " + loginHeight + " ,scrollview向上滚动的高度 = " + heightDifference + " ,电话图标高度" + phoneHeight );
							// Heights of 100 px or less are treated as no keyboard. Scrolling
							// happens only when the keyboard would cover the button; otherwise the
							// view returns to the top.
							if(softKeybardHeight > 100 && softKeybardHeight > loginHeight ){
								//键盘弹出时将scrollview上滚，使登录按钮位于键盘之上；电话图标在键盘之下时延迟滚动
								if(phoneHeight > softKeybardHeight){
									handler.postDelayed(new Runnable() {
										
										@Override
										public void run() {
											scrollView.smoothScrollTo(0, heightDifference);
										}
									}, 300);
								}else{
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											scrollView.smoothScrollTo(0, heightDifference);
										}
									});
								}
							}else{
								//当前键盘是不可见,则将scrollview移动到原始位置
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										scrollView.smoothScrollTo(0, 0);
									}
								});
							}
						}
					}
				});
		
		/**
		 * 监听密码编辑框变化
		 */
		passwordEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// An empty field counts as unchanged when nothing was remembered, since
				// savedPassword is then empty; doLogin rejects an empty password before it
				// matters.
				if(savedPassword.equals(s.toString())){
					passwordUnchanged = true;
				}else{
					passwordUnchanged = false;
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
								
			}
		});
	}

	@Override
	protected void onMessage(Message msg) {
		// Every result first closes the current dialog, usually the loading one, so the cases
		// below can show their own message in its place.
		dismissDialog();
		switch (msg.what) {
		 case checkTelegramCode:
			 showError(getString(R.string.unite_net_error));
			 break;
		 case registSuceessMessageCode:
			 // Opens the registration step in account mode (false) with the phone and password
			 // just checked by the worker.
			 registFragment = RegistFragment.newInstance(phone, password ,false);
			 // commitAllowingStateLoss is used because the message may arrive after the activity
			 // state was saved, when a plain commit would throw IllegalStateException.
			 getSupportFragmentManager()
			 .beginTransaction()
			 .replace(R.id.login_replace_layout, registFragment)
			 .addToBackStack(null)
			 .commitAllowingStateLoss();
			 break;
		 case serverErrorCode:
			 showError(getString(R.string.server_error));
			 break;
		 case loginSuccessCode:
			 showSuccess("登录成功");
			 // Broadcasts the login before finishing so that other screens listening for this
			 // action can refresh.
			 sendBroadcast(new Intent("com.kk.zhubojie.login.success"));
			AnalyticsHelper.logEvent(this, "login_success_count");
			 finish();
			 break;
		 case loginExceptionCode:
			 showError("登录异常，请稍后再试");
			AnalyticsHelper.logEvent(this, "login_fail_count");
			 break;
			 
		 case showLoadingCode:
			 showLoading("登录中...");
			 // The third-party authorization finished; the old verify request is dropped and a new
			 // one is queued so each authorization verifies only once.
			 workerHandler.removeMessages(loginVerifyCode);
			 workerHandler.sendEmptyMessage(loginVerifyCode);
			 break;
		 case loginThirdSuceessMessageCode:
			 // Always true when sent by the loginVerifyCode worker case, which uses it to mark a
			 // first-time third-party login.
			 boolean currentUserExist = (Boolean)msg.obj;
			 if(currentUserExist){
				 // Third-party mode (true); the fragment gets the user filled by onComplete, or
				 // the current UserManager user if this activity's user is null.
				 registFragment = RegistFragment.newInstance(phone, password ,true);
				 if(user != null){
					 registFragment.setUser(user);
				 }else{
					 registFragment.setUser(UserManager.getCurrentUser());
				 }
				 getSupportFragmentManager()
				 .beginTransaction()
				 .replace(R.id.login_replace_layout, registFragment)
				 .addToBackStack(null)
				 .commitAllowingStateLoss();
			 }
			 break;
		case phoneNumberWrongCode:
			showError("密码错误，请检查后重试");
			break;
		case formatNotRightCode:
			showError(getString(R.string.input_format_not_right));
			break;
		case codeErrorCode:
			showError(getString(R.string.code_error));
			break;
		case phoneNumberErrorCode:
			showError("手机号错误");
			 break;
		case loginValidateFailureCode:
			showError("登录验证失败，请稍后再试");
			break;
		case accessErrorCode:
			showError("授权登录失败");
			break;
		case getUserInfoErrorCode:
			showError("获取用户信息错误");
			break;
		case cacelEntryCode:
			showError("授权登录取消");
			break;
			
		case userNotRegisterCode:
			showError(getString(R.string.no_regist));
			break;
		case phoneHasRegistedCode:
			// The server said this phone is already registered; confirming reruns doLogin, which
			// re-reads both fields before logging in.
			ConfirmDialog loginDialog = new ConfirmDialog(this);
			loginDialog.setContentText("该手机号已注册，是否直接登录?");
			loginDialog.setSureText("登录");
			loginDialog.setCancelText("取消");
			loginDialog.setSureListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doLogin();
				}
			});
			loginDialog.show();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onWorkerMessage(Message msg) {
		switch (msg.what) {
		// Registration pre-check: a PUT to codeTel with the phone as contact. A 200 reply leads to
		// registSuceessMessageCode, which opens RegistFragment.
		case frameRegistCode:
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("contact", phone);
				jsonObject.put("reason", "1");
				LookupEntry updateUserPasswordEntry = HttpHelper.put(
						ApiUrls.codeTel,
						jsonObject.toString(),
						HeaderUtil.buildHeaders(true, false));
				int postCode = updateUserPasswordEntry.getCode();
				if(postCode == 200){
					postEmptyMessage(registSuceessMessageCode);
				}else if(postCode >= 400 && postCode < 10000){
					postEmptyMessage(serverErrorCode);
				}else{
					postEmptyMessage(postCode);
				}
			} catch (ApiException e) {
				// ApiException maps to checkTelegramCode, shown as the unified network error; IO
				// and JSON failures map to the server error.
				postEmptyMessage(checkTelegramCode);
				e.printStackTrace();
				return;
			} catch (IOException e) {
				postEmptyMessage(serverErrorCode);
				e.printStackTrace();
				return;
			} catch (JSONException e) {
				postEmptyMessage(serverErrorCode);
				e.printStackTrace();
				return;
			}
			break;
		case loginVerifyCode:
			// Verifies a third-party login: the openid from onComplete is sent, and a 201 reply
			// carries first_time_log, session_id and possibly user_id.
			JSONObject jsonObject = new JSONObject();
			try {
				if(user != null){
					jsonObject.put("openid", user.getThirdOpenId());
				}
				LookupEntry loginVerifyEntry = HttpHelper.create(
						ApiUrls.loginVerify, jsonObject.toString(),
						HeaderUtil.buildHeaders(true, false));
				if (loginVerifyEntry.getCode() == 201) {
					String responseLabel = loginVerifyEntry.getLabel();
					if (!ToolUtils.isEmpty(responseLabel)) {
						JSONObject loginVerifyJson = new JSONObject(responseLabel);
						// Defaults to empty, so a missing first_time_log field counts as a
						// returning user; only the exact string "True" marks a first login.
						String isFirstTimeLog = "";
						if (!loginVerifyJson.isNull("first_time_log")) {
							isFirstTimeLog = loginVerifyJson.getString("first_time_log");
						}
						if (!loginVerifyJson.isNull("session_id")) {
							user.setSessionId(loginVerifyJson.getString("session_id"));
						} 
						if(isFirstTimeLog.equals("True")){
							// A first-time third-party user has no local profile yet, so the user
							// is made current and the UI opens RegistFragment in third-party mode
							// instead of saving.
							UserManager.setCurrentUser(user);
							Message message = new Message();
							message.what = loginThirdSuceessMessageCode;
							message.obj = true;
							handler.removeMessages(loginThirdSuceessMessageCode);
							handler.sendMessage(message);
						}else{
							// A returning user needs user_id from the reply; without it, the
							// server error is shown instead of calling saveUserInfo.
							if (!loginVerifyJson.isNull("user_id")) {
								user.setUserId(loginVerifyJson.getInt("user_id"));
								UserManager.setCurrentUser(user);
								saveUserInfo(true);
							}else{
								handler.removeMessages(serverErrorCode);
								handler.sendEmptyMessage(serverErrorCode);
								AnalyticsHelper.logEvent(this, "login_fail_count");
							}
						}
					}else {
						handler.removeMessages(serverErrorCode);
						handler.sendEmptyMessage(serverErrorCode);
						AnalyticsHelper.logEvent(this, "login_fail_count");
					}
				}else{
					// Reply codes of 400 and above show the server error, while other non-201
					// codes show the network error through netErrorCode.
					if(loginVerifyEntry.getCode() >= 400){
						handler.removeMessages(serverErrorCode);
						handler.sendEmptyMessage(serverErrorCode);
					}else{
						handler.removeMessages(netErrorCode);
						handler.sendEmptyMessage(netErrorCode);
					}
					AnalyticsHelper.logEvent(this, "login_fail_count");
				}
			} catch (ApiException e) {
				handler.removeMessages(netErrorCode);
				handler.sendEmptyMessage(netErrorCode);
				AnalyticsHelper.logEvent(this, "login_fail_count");
				e.printStackTrace();
			} catch (JSONException e) {
				handler.removeMessages(serverErrorCode);
				handler.sendEmptyMessage(serverErrorCode);
				AnalyticsHelper.logEvent(this, "login_fail_count");
				e.printStackTrace();
			}
			break;
		case loginAccountCode:
			String localIp;
			try {
				InetAddress address = UserUtil.getLocalIpAddress(this);
				if (address == null) {
					address = InetAddress.getLocalHost();
				}
				localIp = address.getHostAddress();
			} catch (UnknownHostException e2) {
				e2.printStackTrace();
				localIp = "127.0.0.1";
			}
			try {
				Md5Util mPasswordCodec = new Md5Util();
				// Reuses the stored digest when the remembered password was not edited; otherwise
				// the typed text is MD5-hashed.
				if(passwordUnchanged){
					loginPassword = SessionPrefs.getPreferences().getLoginPassword();
				}else{
					loginPassword = mPasswordCodec.getMd5(password);
				}
				// The digest is encrypted with CryptoUtil.KEY before it goes into the JSON body
				// under "password".
				String encryptDate = CryptoUtil.encrypt(loginPassword, CryptoUtil.KEY);
				Logger.log("tester", "encryptDate加密");
				JSONObject accountInfo = new JSONObject();
				accountInfo.put("contact", phone);
				accountInfo.put("password", encryptDate);
				accountInfo.put("user_ip", localIp);
				accountInfo.put("version", ToolUtils.getVersionName(this));
				LookupEntry loginEntry = HttpHelper.create(
						ApiUrls.localLoginSecret, accountInfo.toString(),
						HeaderUtil.buildHeaders(true, false));
				if (loginEntry != null) {
					int code = loginEntry.getCode();
					// Only 201 counts as success. getInt and getString throw JSONException on a
					// missing field, which the catch below turns into the server error.
					if (code == 201) {
						Logger.log("tester", "登录成功");
						String loginData = loginEntry.getLabel();
						if (loginData != null) {
							JSONObject userInfo = new JSONObject(loginData);
							user.setUserId(userInfo.getInt("user_id"));
							user.setSessionId(userInfo.getString("session_id"));
							user.setCreateAt(userInfo.getString("created_at"));
							user.setSessionExpiresTime(userInfo
									.getString("expires_in"));
							user.setContact(phone);
							// The account login continues synchronously into saveUserInfo on this
							// same worker call; false marks it as not a third-party login.
							saveUserInfo(false);
						} else {
							Logger.log("tester", "登录时获取数据异常");
							postEmptyMessage(loginExceptionCode);
						}
					}else{
						// Same code mapping as registration: 400 to 9999 become the server error,
						// and other codes, for example 10003 (loginValidateFailureCode), go
						// through unchanged.
						if(code >= 400 && code < 10000){
							postEmptyMessage(serverErrorCode);
						}else{
							postEmptyMessage(code);
						}
						AnalyticsHelper.logEvent(this, "login_fail_count");
					}
				}else{
					postEmptyMessage(loginExceptionCode);
					AnalyticsHelper.logEvent(this, "login_fail_count");
				}
			} catch (JSONException e) {
				postEmptyMessage(serverErrorCode);
				AnalyticsHelper.logEvent(this, "login_fail_count");
				e.printStackTrace();
			} catch (ApiException e) {
				postEmptyMessage(netErrorCode);
				AnalyticsHelper.logEvent(this, "login_fail_count");
				e.printStackTrace();
			}catch (Exception e) {
				postEmptyMessage(serverErrorCode);
				AnalyticsHelper.logEvent(this, "login_fail_count");
				e.printStackTrace();
			}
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

		case R.id.user_regist:
			doRegist();
			AnalyticsHelper.logEvent(this, "login_regist_btn_click_count");
			break;
		case R.id.user_login:
			doLogin();
			AnalyticsHelper.logEvent(this, "login_btn_click_count");
			break;
		case R.id.tv_forget_pass:
			Intent intent = new Intent(LoginActivity.this,
					ForgetPswActivity.class);
			startActivity(intent);
			AnalyticsHelper.logEvent(this, "login_forget_password_btn_click");
			break;
		case R.id.qqLogin:
			// Checks the network before authorization; without it, netErrorCode shows the network
			// error without opening the platform.
			if(ToolUtils.isNetworkAvailable(this)){
				authorizePlatform(ShareSDK.getPlatform(QQ.NAME));
			}else{
				postEmptyMessage(netErrorCode);
			}
			AnalyticsHelper.logEvent(this, "login_qq_btn_click");
			break;
		case R.id.sinaLogin:
			if(ToolUtils.isNetworkAvailable(this)){
				authorizePlatform(ShareSDK.getPlatform(SinaWeibo.NAME));
			}else{
				postEmptyMessage(netErrorCode);
			}
			AnalyticsHelper.logEvent(this, "login_weibo_btn_click");
			break;
		default:
			break;
		}
	}

	// Removes any authorization already held by the platform so authorize() runs again and
	// onComplete receives fresh account data; a null platform is ignored.
	private void authorizePlatform(Platform plat) {
		if (plat != null) {
			if (plat.isValid()) {
				plat.removeAccount();
			}
			plat.setPlatformActionListener(this);
			plat.authorize();
		}

	}

	@Override
	public void onCancel(Platform arg0, int arg1) {
	}

	@Override
	public void onComplete(Platform arg0, int arg1,
			HashMap<String, Object> arg2) {

		// Copies the account data of the authorized platform into user, then asks the UI handler
		// to show loading, which queues loginVerifyCode. A platform name outside the three shown
		// leaves the partner id unchanged.
		if (arg0 != null) {
			if (arg0.getName().equals(SinaWeibo.NAME)) {
				user.setThirdPartnerId("3");
			} else if (arg0.getName().equals(QQ.NAME)) {
				user.setThirdPartnerId("1");
			} else if(arg0.getName().equals(Wechat.NAME)){
				user.setThirdPartnerId("19");
			}
			user.setNickname(arg0.getDb().getUserName());
			user.setUserHeadUrl(arg0.getDb().getUserIcon());
			user.setThirdOpenId(arg0.getDb().getUserId());
			user.setAccessToken(arg0.getDb().getToken());
			user.setGender(arg0.getDb().getUserGender());
			handler.removeMessages(showLoadingCode);
			handler.sendEmptyMessage(showLoadingCode);
		}
	}

	@Override
	public void onError(Platform arg0, int arg1, Throwable arg2) {
		// Any authorization error shows the generic authorization failure message; the platform
		// and throwable are not inspected.
		postEmptyMessage(accessErrorCode);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Handles only the background, the scroll view and the remember checkbox; other views fall
		// through.
		switch (v.getId()) {
		case R.id.listen_keyboard_login_layout:
		case R.id.scroll_login:
			hideKeyboard(LoginActivity.this);
			break;
		case R.id.login_islock_pass:
			checkBoxTouched = true;
			// The touch listener runs before the checkbox toggles itself, so isChecked still holds
			// the old state: checked here means the user is turning remembering off.
			if(event.getAction() == MotionEvent.ACTION_UP ){
				if(rememberCheckBox.isChecked()){
					showSuccess("已关闭密码记忆功能");
					SessionPrefs.getPreferences().setRememberPassword(false);
				}else{
					showSuccess("已开启密码记忆功能");
					SessionPrefs.getPreferences().setRememberPassword(true);
				}
				
			}
			break;
		default:
			break;
		}
		// Returning false lets each view keep its normal handling, so the checkbox still toggles
		// and the scroll view still scrolls.
		return false;
	}

	// Checks run in order: empty phone, empty password, fewer than 11 characters, phone format,
	// then password format. The first failure shows its message and stops.
	private void doRegist() {
		if (destroyed) {
			return;
		}
		phone = userNameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		if (phone == null || TextUtils.isEmpty(phone)) {
			showError("手机号不能为空");
			if (password == null || TextUtils.isEmpty(password)) {
				AnalyticsHelper.logEvent(this,
						"login_not_input_regist_click");
			}
			return;
		}

		if (password == null || TextUtils.isEmpty(password)) {
			showError("密码不能为空");
			return;
		}
		// Only the lower bound is checked here; longer input is left to UserUtil.isPhoneNumber.
		if(phone.length()<11){
			showError("手机号为11位的数字");
			AnalyticsHelper
					.logEvent(this, "login_regist_format_error_count");
			return;
		}
		boolean phoneNumber = UserUtil.isPhoneNumber(phone);
		if(!phoneNumber){
			showError("手机号错误");
			AnalyticsHelper
					.logEvent(this, "login_regist_format_error_count");
			return;
		}
		boolean alphanumeric = UserUtil.isAlphanumeric(password);
		// The password must pass isAlphanumeric and have at least 6 characters.
		if(!alphanumeric || password.length()<6){
			showError("密码为6-16位的数字或字母");
			AnalyticsHelper
					.logEvent(this, "login_regist_format_error_count");
			return;
		}
		// 判断手机网络状态
		if (!ToolUtils.isNetworkAvailable(this)) {
			showError(getString(R.string.unite_net_error));
		} else {
			showLoading("校验中...");
			// Drops any queued pre-check so repeated taps send a single request.
			workerHandler.removeMessages(frameRegistCode);
			postEmptyToWorker(frameRegistCode);
		}
	}
	
	// Login needs only non-empty fields and a network; the phone format is checked after the
	// network test.
	private void doLogin(){
		if(destroyed){
			return;
		}
		phone = userNameEdit.getText().toString().trim();
		password = passwordEdit.getText().toString().trim();
		if (phone == null || TextUtils.isEmpty(phone)) {
			showError("手机号不能为空");
			return;
		}
		if (password == null || TextUtils.isEmpty(password)) {
			showError("密码不能为空");
			return;
		}
		// 判断手机网络状态
		if (!ToolUtils.isNetworkAvailable(this)) {
			showError(getString(R.string.unite_net_error));
		} else {
			boolean phoneNumber = UserUtil.isPhoneNumber(phone);
			// Input that is not a phone number is reported as not registered without contacting
			// the server.
			if(!phoneNumber){
				showError("用户未注册");
			}else{
				showLoading("登录中...");
				// Drops a pending login request before queuing, so double taps produce one
				// request.
				workerHandler.removeMessages(loginAccountCode);
				postEmptyToWorker(loginAccountCode);
			}
			
		}
	}
	
	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

	/** 显示进度条 */
	private void showLoading(String content) {
		// All three dialog helpers reuse one NoNetDialog, closing it first if it is showing, then
		// reconfigure it. Loading cannot be dismissed by an outside touch and does not close on
		// its own.
		if (tipDialog == null) {
			tipDialog = new NoNetDialog(this);
		} else {
			if (tipDialog.isShowing()) {
				tipDialog.dismiss();
			}
		}
		tipDialog.setCanceledOnTouchOutside(false);
		tipDialog.setAutoDismiss(false);
		tipDialog.hideFace();
		tipDialog.showLoading();
		tipDialog.setNoNetText(content);
		tipDialog.show();
	}

	/** 显示错误 */
	private void showError(String content) {
		// Errors close on their own or with an outside touch, and show the no-network face image.
		if (tipDialog == null) {
			tipDialog = new NoNetDialog(this);
		} else {
			if (tipDialog.isShowing()) {
				tipDialog.dismiss();
			}
		}
		tipDialog.setCanceledOnTouchOutside(true);
		tipDialog.setAutoDismiss(true);
		tipDialog.hideLoading();
		tipDialog.showFace();
		tipDialog.setFaceImage(R.drawable.no_net_face);
		tipDialog.setNoNetText(content);
		tipDialog.show();
	}

	/** 显示成功对话框 */
	private void showSuccess(String content) {
		if (tipDialog == null) {
			tipDialog = new NoNetDialog(this);
		} else {
			if (tipDialog.isShowing()) {
				tipDialog.dismiss();
			}
		}
		tipDialog.setCanceledOnTouchOutside(true);
		tipDialog.setAutoDismiss(true);
		tipDialog.hideLoading();
		tipDialog.showFace();
		tipDialog.setFaceImage(R.drawable.success_face);
		tipDialog.setNoNetText(content);
		// Skips showing when the activity is already finishing, since the dialog needs a live
		// window.
		if (!isFinishing()) {
			tipDialog.show();
		}
	}

	private void dismissDialog() {
		if (tipDialog != null) {
			tipDialog.dismiss();

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the registration fragment is the single back-stack entry, Back is passed to its
		// handleBackPressed and consumed. Otherwise the default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			registFragment = (RegistFragment) getSupportFragmentManager()
					.findFragmentById(R.id.login_replace_layout);
			if (registFragment != null && registFragment instanceof RegistFragment) {
				int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
				if (backStackCount == 1) {
					registFragment.handleBackPressed();
					return true;
				}
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onAttentionSucceeded() {
		
	}
	
	// Called from the worker cases after the login id and session are known. It fetches the
	// profile for user.getUserId(), saves it locally, records the session in SessionPrefs and
	// signals loginSuccessCode.
	private void saveUserInfo(boolean isThridLogin){
		LookupEntry loginVerifyInfoEntry;
		try {
			loginVerifyInfoEntry = HttpHelper.get(ApiUrls.accountExtra
					+ String.valueOf(user.getUserId()),
					HeaderUtil.buildHeaders(false, true));
			if (loginVerifyInfoEntry != null) {
				if (loginVerifyInfoEntry.getCode() == 200) {
					String userInfoData = loginVerifyInfoEntry.getLabel();
					if (!TextUtils.isEmpty(userInfoData)) {
						// Fills user from the profile JSON, keeping the ids and session set
						// earlier.
						user = UserUtil.fillUserFromJson(userInfoData, user);

						ContentValues values = null;
						values = UserUtil.toContentValues(user);

						// Inserts the user when no local row has this user_id, which also sets the
						// first-login flag; otherwise it updates the existing row and clears the
						// flag.
						User localUser = UserDao.getInstance().queryUser(
								"user_id = ?",
								new String[] { "" + user.getUserId() });
						if (localUser == null) {
							UserDao.getInstance().insertUser(user);
							SessionPrefs.getPreferences().setFirstLogin(true);
						} else {
							UserDao.getInstance().updateUser(values,
									"user_id=" + user.getUserId(), null);
							SessionPrefs.getPreferences().setFirstLogin(false);
						}
						UserManager.setCurrentUser(user);
						SessionPrefs.getPreferences().setLoginId(
								user.getUserId());
						SessionPrefs.getPreferences().setSessionId(
								user.getSessionId());
						SessionPrefs.getPreferences().setUserLoggedIn(true);
						SessionPrefs.getPreferences().setLoginPhone(phone);
						// Stores the digest sent at login (still null for a third-party login,
						// which sets no loginPassword), so a remembered password can be reused
						// without hashing again.
						SessionPrefs.getPreferences().setLoginPassword(loginPassword);
						if(isThridLogin){
							SessionPrefs.getPreferences().setThirdLogin(true);
						}else{
							SessionPrefs.getPreferences().setThirdLogin(false);
						}
						handler.removeMessages(loginSuccessCode);
						handler.sendEmptyMessage(loginSuccessCode);
					} else {
						handler.removeMessages(loginExceptionCode);
						handler.sendEmptyMessage(loginExceptionCode);
					}
				} else{
					// A reply other than 200 shows the server error, while an empty profile body
					// shows the login exception message.
					postEmptyMessage(serverErrorCode);
				}
				
				
			}
		} catch (ApiException e) {
			// ApiException from the profile request maps to netErrorCode, which onMessage shows as
			// the network error.
			postEmptyMessage(netErrorCode);
			e.printStackTrace();
		}
	}

	
}
