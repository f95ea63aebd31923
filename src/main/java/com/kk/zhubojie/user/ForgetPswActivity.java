/*
 * Drives a three-step password reset: enter phone, verify an SMS code, then set a new password,
 * each step a layout toggled visible in turn. Clicks validate input on the UI side, store phone,
 * checkCode or newPassword in fields, show a loading dialog and post request codes 65, 69 or 71 to
 * onWorkerMessage, which makes the blocking HTTP PUT. Each outcome is posted back as a message
 * code to onMessage, which always dismisses the loading dialog and then advances a step or shows
 * an error. A 60-second ResendCodeTimer gates the resend button, and its remaining seconds are
 * kept so the code step can be redrawn after navigating back.
 */
package com.kk.zhubojie.user;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.component.views.ClearEditText;
import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.net.HttpHelper;
import com.kk.zhubojie.utils.ApiUrls;
import com.kk.zhubojie.utils.CryptoUtil;
import com.kk.zhubojie.utils.HeaderUtil;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.UserUtil;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.base.ApiException;
import com.zaltatro.framework.component.digest.Md5Util;
import com.zaltatro.framework.component.util.StringUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPswActivity extends BaseUmengFragmentActivity implements View.OnClickListener,
		View.OnTouchListener {

	private TextView titleText;
	private ImageView backButton;
	private View rootLayout;
	
	private View phoneLayout;
	private ClearEditText phoneInput;
	private Button phoneNextButton;
	
	private View codeLayout;
	private ClearEditText codeInput;
	private TextView countdownText;
	private View countdownLayout;
	private ProgressBar codeProgress;
	private Button codeNextButton;

	private View passwordLayout;
	private ClearEditText passwordInput;
	private Button passwordNextButton;

	private NoNetDialog loadingDialog;
	private ConfirmDialog successDialog;

	private String phone;
	private String checkCode;
	private String newPassword;

	/**
	 * The running resend countdown; replaced rather than reused on each restart.
	 */
	private ResendCodeTimer countDownTimer;
	/**
	 * True once the code step has started its first countdown; reset only when the user backs out
	 * to the phone step.
	 */
	private boolean countdownStarted = false;
	/**
	 * Seconds left on the countdown, or -1 when no countdown is counting down; showCodeStep reads
	 * it to redraw the resend label.
	 */
	private long secondsLeft = -1;
	
	/**
	 * Latest raw phone text, including the formatting spaces.
	 */
	private String phoneDraft;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forget_psw_layout);
		initViews();
		showPhoneStep();
	}

	private void initViews() {
		
		rootLayout = findViewById(R.id.forget_psw_layout);
		rootLayout.setOnTouchListener(this);
		
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);
		titleText.setText("密码重置");
		backButton.setOnClickListener(this);
		
		// 第一步，填写手机号
		phoneLayout = findViewById(R.id.forget_psw_phone_layout);
		phoneInput = (ClearEditText) findViewById(R.id.forget_psw_phone_number);
		phoneNextButton = (Button) findViewById(R.id.forget_psw_phone_next_btn);

		// 第二步，填写验证码
		codeLayout = findViewById(R.id.forget_psw_verifycode_layout);
		codeInput = (ClearEditText) findViewById(R.id.forget_psw_set_code_msg);
		countdownText = (TextView) findViewById(R.id.forget_psw_tv_time_count);
		countdownLayout = findViewById(R.id.forget_psw_code_time_layout);
		codeProgress = (ProgressBar) findViewById(R.id.forget_psw_code_loading);
		codeNextButton = (Button) findViewById(R.id.forget_psw_code_next_btn);

		// 第三步，重置密码
		passwordLayout = findViewById(R.id.forget_psw_set_layout);
		passwordInput = (ClearEditText) findViewById(R.id.forget_psw_text_et);
		passwordNextButton = (Button) findViewById(R.id.forget_psw_set_next_btn);

		phoneNextButton.setOnClickListener(this);
		countdownLayout.setOnClickListener(this);
		codeNextButton.setOnClickListener(this);
		passwordNextButton.setOnClickListener(this);

		loadingDialog = new NoNetDialog(this);
		
		phoneInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				/******************************************************************
				 * 手机号码的输入格式为NNN NNNN NNNN
				 ******************************************************************/
				String input = s.toString();
				// Text from the change position onward; it is non-blank only when characters were
				// added, not removed. Example: typing "138" gives start 2 and "8", so a space is
				// appended to make "138 ". Deleting that space gives "138", start 3 and "", so no
				// space is re-added and backspace works.
				String deleteInput = input.substring(start);
				if ((input.length() == 3||input.length() == 8)&&!StringUtils.isBlankOrNull(deleteInput)) { 
					input += " ";
					// setText fires this watcher again, but the new length of 4 or 9 does not
					// match, so it does not loop.
					phoneInput.setText(input);
					phoneInput.setSelection(input.length());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				phoneDraft = s.toString();
				// Spaces are stripped before validation, so the next button is enabled only for a
				// formatted number that passes isPhoneNumber.
				if (!TextUtils.isEmpty(phoneDraft) && phoneDraft != null
						&& UserUtil.isPhoneNumber(phoneDraft.trim().replace(" ", ""))) {

					phoneNextButton.setEnabled(true);
					phoneNextButton.setClickable(true);
				} else {
					phoneNextButton.setEnabled(false);
					phoneNextButton.setClickable(false);
				}

			}
		});
	}

	@Override
	protected void onWorkerMessage(Message msg) {
		switch (msg.what) {
		// Requests an SMS code for the stored phone; runs off the UI thread and reports only
		// through posted message codes.
		case 65: {
			try {
				// 获取验证码
				JSONObject requestObj = new JSONObject();
				requestObj.put("contact", phone);
				requestObj.put("reason", "5");
				int statusCode = HttpHelper.put(ApiUrls.codeTel,
						requestObj.toString(),
						HeaderUtil.buildHeaders(true, false)).getCode();
				switch (statusCode) {
				case 200:
					postEmptyMessage(67);
					break;
				default:
					// Status 400 to 9999 becomes the generic server error 68; any other non-200
					// code, such as 10006, is posted unchanged so onMessage can show its specific
					// message.
					if (statusCode >= 400 && statusCode < 10000) {
						// 服务器错误
						postEmptyMessage(68);
					} else {
						postEmptyMessage(statusCode);
					}
					break;
				}
			} catch (ApiException e) {
				// An ApiException is reported as a network error (66); I/O and JSON failures as a
				// server error (68).
				postEmptyMessage(66);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			}
			break;
		}

		// Verifies the entered code; on 200 the UI is moved to the password step.
		case 69: {
			try {
				// 验证验证码是否正确
				JSONObject requestObj = new JSONObject();
				requestObj.put("contact", phone);
				requestObj.put("check_code", checkCode);
				requestObj.put("reason", "1");
				int statusCode = HttpHelper.put(
						ApiUrls.verificationTel, requestObj.toString(),
						HeaderUtil.buildHeaders(true, false)).getCode();
				switch (statusCode) {
				case 200:
					// Any pending success message is dropped first so a repeated verification
					// cannot queue the step change twice.
					handler.removeMessages(70);
					handler.sendEmptyMessage(70);
					break;
				default:
					if (statusCode >= 400 && statusCode < 10000) {
						postEmptyMessage(68);
					} else {
						postEmptyMessage(statusCode);
					}
					break;
				}
			} catch (ApiException e) {
				postEmptyMessage(66);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			}
			break;
		}

		// Resets the password using the same phone and check code the verification step used.
		case 71: {
			// 重新设置密码
			try {
				// The password is MD5-hashed and then encrypted with CryptoUtil.KEY, so the plain
				// text never goes into the request body.
				String newPasswordEncoded = new Md5Util().getMd5(newPassword);
				String encryptedNewPassword = CryptoUtil.encrypt(
						newPasswordEncoded, CryptoUtil.KEY);
				JSONObject requestObj = new JSONObject();
				requestObj.put("new_password", encryptedNewPassword);
				requestObj.put("contact", phone);
				requestObj.put("check_code", checkCode);
				requestObj.put("version", ToolUtils.getVersionName(this));
				int statusCode = HttpHelper.put(
						ApiUrls.resetTelSecret, requestObj.toString(),
						HeaderUtil.buildHeaders(true, false)).getCode();
				switch (statusCode) {
				case 200:
					handler.removeMessages(72);
					handler.sendEmptyMessage(72);
					break;
				default:
					if (statusCode >= 400 && statusCode < 10000) {
						// 服务器故障
						postEmptyMessage(68);
					} else {
						postEmptyMessage(statusCode);
					}
					// Only non-200 replies record the failure event; thrown exceptions do not.
					AnalyticsHelper.recordEvent(this,
							"login_reset_password_fail");
					break;
				}
			} catch (ApiException e) {
				postEmptyMessage(66);
				e.printStackTrace();
			} catch (IOException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			} catch (JSONException e) {
				postEmptyMessage(68);
				e.printStackTrace();
			} catch (Exception e) {
				// Any other failure, including from hashing or encryption, is shown as a server
				// error.
				postEmptyMessage(68);
				e.printStackTrace();
			}

			break;
		}
		}
	}

	@Override
	protected void onMessage(Message msg) {
		// Dismissed before every result, including unknown codes, so the loading dialog cannot
		// outlive a request.
		hideLoading();
		switch (msg.what) {
		case 67: {
			showCodeStep();
			break;
		}
		case 70: {
			showPasswordStep();
			break;
		}
		case 72: {
			// Built once and reused; it is not cancelable by an outside touch, and its only button
			// finishes the activity.
			if (successDialog == null) {
				successDialog = new ConfirmDialog(this);
				successDialog.setContentText("密码已重置，请重新登录");
				successDialog.setCanceledOnTouchOutside(false);
				successDialog.hideCancelButton();
				successDialog.setSureListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ForgetPswActivity.this.finish();
					}
				});
				successDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						// Consumes the back key so the dialog can only be left through its confirm
						// button.
						return keyCode == KeyEvent.KEYCODE_BACK;
					}
				});
			}
			successDialog.show();
			AnalyticsHelper.recordEvent(this, "login_reset_password_success");
			break;
		}

		// Codes of 10000 and above come from status codes forwarded unchanged by onWorkerMessage.
		case 10000: {
			showError(getString(R.string.input_format_not_right));
			break;
		}
		case 68: {
			showError(getString(R.string.server_error));
			break;
		}
		case 66: {
			showError(getString(R.string.unite_net_error));
			break;
		}
		case 10001: {
			showError(getString(R.string.code_error));
			break;
		}
		case 10002: {
			showError("手机号错误");
			break;
		}
		case 10006: {
			showError(getString(R.string.no_regist));
			break;
		}

		default:
			break;
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.client_layer_back_button:
			handleBack();
			break;
		case R.id.forget_psw_phone_next_btn: {
			// Formatting spaces are removed so the checks below see digits only.
			phone = phoneInput.getText().toString().trim().replace(" ", "");
			
			if (phone == null || TextUtils.isEmpty(phone)) {
				showError("手机号不能为空");
				return;
			}
			// A short number gets its own message before the general isPhoneNumber check.
			if (phone.length() < 11) {
				showError("手机号为11位的数字");
				return;
			}
			
			if (!UserUtil.isPhoneNumber(phone)) {
				showError("手机号错误");
				return;
			}
			
			if (!ToolUtils.isNetworkAvailable(this)) {
				showError(getString(R.string.unite_net_error));
				return;
			}
			
			showLoading("发送中...");
			// Drops any queued request so repeated taps send one code request.
			workerHandler.removeMessages(65);
			postEmptyToWorker(65);
			break;
		}
		// Resend sends the request and restarts the 60-second countdown with 1-second ticks at
		// once, without a loading dialog. On success, message 67 calls showCodeStep, which only
		// redraws the label because countdownStarted is already true.
		case R.id.forget_psw_code_time_layout: {// 重新获取验证码
			if (ToolUtils.isNetworkAvailable(this)) {
				workerHandler.removeMessages(65);
				workerHandler.sendEmptyMessage(65);
				if (countDownTimer != null) {
					countDownTimer.cancel();
				}
				countDownTimer = null;
				countDownTimer = new ResendCodeTimer(60 * 1000, 1000);
				countDownTimer.start();
			} else {
				showError(getString(R.string.unite_net_error));
			}
			break;
		}

		case R.id.forget_psw_code_next_btn: {
			checkCode = codeInput.getText().toString().trim();
			if (checkCode == null || TextUtils.isEmpty(checkCode)) {
				showError("验证码不能为空");
				return;
			}
			if (!ToolUtils.isNetworkAvailable(this)) {
				// Sent through the UI handler as code 66, so onMessage shows the same network
				// error as a failed request.
				handler.removeMessages(66);
				handler.sendEmptyMessage(66);
				return;
			}
			codeNextButton.setEnabled(true);
			showLoading("校验中...");
			workerHandler.removeMessages(69);
			workerHandler.sendEmptyMessage(69);
			break;
		}

		case R.id.forget_psw_set_next_btn: // 重置密码
			newPassword = passwordInput.getText().toString().trim();
			if (newPassword == null || TextUtils.isEmpty(newPassword)) {// 密码不能为空
				showError("密码不能为空");
				return;
			}

			// Rejects non-alphanumeric passwords and those shorter than 6 characters.
			if (!UserUtil.isAlphanumeric(newPassword)
					|| newPassword.length() < 6) {// 密码格式错误
				showError("密码为6-16位的数字或字母");
				return;
			}

			if (!ToolUtils.isNetworkAvailable(this)) {
				showError(getString(R.string.unite_net_error));
				return;
			}
			showLoading("重置中...");
			workerHandler.removeMessages(71);
			postEmptyToWorker(71);
			break;
		default:
			break;
		}
	}

	/**
	 * Back is always consumed and routed to handleBack, so it steps back through the flow instead
	 * of closing the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
			handled = true;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

	private void showPhoneStep() {
		phoneLayout.setVisibility(View.VISIBLE);
		codeLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.GONE);
	}

	/**
	 * The first entry starts a fresh countdown. Later entries, such as back from the password step
	 * or a resend reply, leave the running timer alone and redraw the label from secondsLeft: the
	 * resend prompt for -1, otherwise the seconds left.
	 */
	private void showCodeStep() {
		phoneLayout.setVisibility(View.GONE);
		codeLayout.setVisibility(View.VISIBLE);
		passwordLayout.setVisibility(View.GONE);
		// 开始倒计时
		if (!countdownStarted) {
			if (countDownTimer != null) {
				countDownTimer.cancel();
				countDownTimer = null;
			}
			countDownTimer = new ResendCodeTimer(60 * 1000, 1000);
			countDownTimer.start();
			countdownStarted = true;
		} else {
			if (secondsLeft == -1) {
				countdownText.setText("重新获取验证码");
				countdownText.setTextColor(ColorStateList
						.valueOf(0xFFFFFFFF));
				codeProgress.setVisibility(View.GONE);
				countdownLayout.setEnabled(true);
				countdownLayout.setClickable(true);
			} else {
				countdownText.setText(secondsLeft + "秒");
				countdownText.setTextColor(ColorStateList
						.valueOf(0xFF91A0AD));
				codeProgress.setVisibility(View.VISIBLE);
				countdownLayout.setEnabled(false);
				countdownLayout.setClickable(false);
			}
		}
	}

	private void showPasswordStep() {
		phoneLayout.setVisibility(View.GONE);
		codeLayout.setVisibility(View.GONE);
		passwordLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * One dialog is shared for loading and errors. Here it is set not to dismiss itself or close
	 * on an outside touch, so it stays until hideLoading or showError replaces it.
	 */
	private void showLoading(String content) {
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(this);
		} else {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setAutoDismiss(false);
		loadingDialog.hideFace();
		loadingDialog.showLoading();
		loadingDialog.setNoNetText(content);
		loadingDialog.show();
	}

	/**
	 * Switches the shared dialog to its face image with auto-dismiss and outside-touch cancel, so
	 * an error replaces any loading state still showing.
	 */
	private void showError(String content) {
		if (loadingDialog == null) {
			loadingDialog = new NoNetDialog(this);
		} else {
			if (loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}

		loadingDialog.setCanceledOnTouchOutside(true);
		loadingDialog.setAutoDismiss(true);
		loadingDialog.hideLoading();
		loadingDialog.showFace();
		loadingDialog.setFaceImage(R.drawable.no_net_face);
		loadingDialog.setNoNetText(content);
		loadingDialog.show();

	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * The phone step closes the screen, and the password step returns to the code step without a
	 * new request. Leaving the code step needs confirmation and clears countdownStarted, so the
	 * next code step cancels the old timer and starts a new one.
	 */
	private void handleBack() {
		if (phoneLayout.getVisibility() == View.VISIBLE) {
			finish();
		} else if (codeLayout.getVisibility() == View.VISIBLE) {
			ConfirmDialog dialog = new ConfirmDialog(this);
			dialog.setContentTextRes(R.string.sendcode);
			dialog.setSureListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					countdownStarted = false;
					showPhoneStep();
				}
			});
			dialog.show();
		} else if (passwordLayout.getVisibility() == View.VISIBLE) {
			showCodeStep();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancelled so later ticks do not update views after the activity is gone.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * A tap on the background hides the keyboard; returning false lets the touch go on to the
	 * views.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (view.getId()) {
		case R.id.forget_psw_layout:
			hideKeyboard(this);
			break;
		}
		return false;
	}

	/**
	 * Writes the outer activity's views and secondsLeft on each tick, so the code step stays in
	 * sync even while hidden.
	 */
	private class ResendCodeTimer extends CountDownTimer {

		public ResendCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// 倒计时完成，激活重新发送验证码布局
			secondsLeft = -1;
			countdownText.setText("重新获取验证码");
			countdownText.setTextColor(ColorStateList.valueOf(0xFFFFFFFF));
			codeProgress.setVisibility(View.GONE);
			countdownLayout.setEnabled(true);
			countdownLayout.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 60秒倒计时动画过程中,屏蔽掉重新发送验证码布局，防止重复点击
			countdownText.setEnabled(false);
			// Integer division rounds down: 59400 ms left gives 59 and shows "59秒". The final tick
			// can give 0, which shows the resend prompt before onFinish sets secondsLeft back to
			// -1.
			secondsLeft = millisUntilFinished / 1000;
			if (secondsLeft < 1) {
				// 60s 计时结束
				countdownText.setText("重新获取验证码");
				countdownText.setTextColor(ColorStateList
						.valueOf(0xFFFFFFFF));
				codeProgress.setVisibility(View.GONE);
				countdownLayout.setEnabled(true);
				countdownLayout.setClickable(true);
			} else {
				countdownText.setText(secondsLeft + "秒");
				countdownText.setTextColor(ColorStateList
						.valueOf(0xFF91A0AD));
				codeProgress.setVisibility(View.VISIBLE);
				countdownLayout.setEnabled(false);
				countdownLayout.setClickable(false);
			}
		}

	}

}
