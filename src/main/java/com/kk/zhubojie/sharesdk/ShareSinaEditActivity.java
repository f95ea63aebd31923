/*
 * An editing screen for a Sina Weibo post. It takes the share text, link and image URL from intent
 * extras and lets the user edit the text under a 140-unit limit. It then posts the text plus the
 * link through ShareSDK's SinaWeibo platform. The activity is its own PlatformActionListener: its
 * callbacks call postEmptyMessage with codes 1 to 3, matching the cases onMessage handles, and
 * each case closes the sending dialog and shows the result. Trimmed text, link and image URL are
 * saved for recreation.
 */
package com.kk.zhubojie.sharesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.NoNetDialog;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;
import com.zaltatro.framework.component.log.Logger;

import java.util.HashMap;

/**
 * 分享到新浪微博的内容编辑页
 */
public class ShareSinaEditActivity extends BaseUmengFragmentActivity implements
		View.OnClickListener, PlatformActionListener {
	private TextView sendText;
	private ImageView backImg;
	private TextView titleText;
	private EditText contentEdit;
	private TextView contentNum;
	private ImageView clearImg;
	private NoNetDialog tipDialog;
	private NoNetDialog sendingDialog;
	private NoNetDialog errorDialog;

	private String shareText;
	private String shareUrl;
	private String shareImgUrl;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Text is saved trimmed, so leading and trailing spaces are lost when the activity is
		// recreated.
		outState.putString("shareText", contentEdit.getText().toString()
				.trim());

		outState.putString("shareUrl", shareUrl);
		outState.putString("shareImgUrl", shareImgUrl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_sina_edit_layout);

		ShareSDK.initSDK(this);
		initViews();

		// Must run after initViews, which sets contentEdit. It runs the watcher with the cursor at
		// the end, so overlong text is cut and the counter is filled straight away.
		readIntentData();

		// Saved values override the intent extras, and setText reruns the attached watcher on the
		// restored text.
		if (null != savedInstanceState) {
			shareText = savedInstanceState.getString("shareText");
			shareUrl = savedInstanceState.getString("shareUrl");
			shareImgUrl = savedInstanceState.getString("shareImgUrl");
			contentEdit.setText(shareText);
		}
	}

	private void readIntentData() {
		Intent intent = getIntent();
		// Each field is taken only when its extra is present; otherwise it stays null and the
		// editor starts empty.
		if (intent.hasExtra("shareUrl")) {
			shareUrl = intent.getStringExtra("shareUrl");
		}
		if (intent.hasExtra("shareImgUrl")) {
			shareImgUrl = intent.getStringExtra("shareImgUrl");
		}
		if (intent.hasExtra("shareText")) {
			shareText = intent.getStringExtra("shareText");
		}
		contentEdit.setText(shareText);
		contentEdit.setSelection(contentEdit.length());
		textWatcher.afterTextChanged(contentEdit.getText());
	}

	private void shareContent() {
		try {

			// Checks run in order: network first, then non-empty trimmed text. Both failures reuse
			// tipDialog with a different message and return before the sending dialog appears.
			if (!ToolUtils.isNetworkAvailable(this)) {
				if (null == tipDialog) {
					tipDialog = new NoNetDialog(this);
				}
				tipDialog.setNoNetTextRes(R.string.unite_net_error);

				if (!tipDialog.isShowing()) {
					tipDialog.show();
				}

				return;
			}

			if (TextUtils.isEmpty(contentEdit.getText().toString().trim())) {
				if (null == tipDialog) {
					tipDialog = new NoNetDialog(this);
				}
				tipDialog.setNoNetText("分享内容不能为空");

				if (!tipDialog.isShowing()) {
					tipDialog.show();
				}

				return;
			}

			sendingDialog = getSendingDialog();
			sendingDialog.setNoNetTextRes(R.string.shareing);
			if (!sendingDialog.isShowing()) {
				sendingDialog.show();
			}

			Platform.ShareParams sp = new Platform.ShareParams();
			sp.setTitle("来自主播街的分享");
			// The post body is the trimmed text, a space and the link; text "hi" with link L gives
			// "hi L".
			sp.setText(contentEdit.getText().toString().trim() + " " + shareUrl);

			if (!ToolUtils.isEmpty(shareImgUrl)) {
				sp.setImageUrl(shareImgUrl);// 网络图片的url
			}

			if (!ToolUtils.isEmpty(shareUrl)) {
				sp.setUrl(shareUrl);
			}

			Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
			weibo.setPlatformActionListener(this);
			weibo.SSOSetting(false); // SSO授权方式
			weibo.share(sp);
		} catch (Exception e) {
			// Any exception while building or sending the post shows the share_error message.
			this.showMessageDialog(R.string.share_error);
		}

	}

	/**
	 * Built once with a loading look that does not dismiss itself and that an outside touch cannot
	 * close; onMessage closes it when a result arrives.
	 */
	private NoNetDialog getSendingDialog() {
		if (null == sendingDialog) {
			sendingDialog = new NoNetDialog(this);
			sendingDialog.setAutoDismiss(false);
			sendingDialog.hideFace();
			sendingDialog.showLoading();
			sendingDialog.setCanceledOnTouchOutside(false);
		}
		return sendingDialog;
	}

	/**
	 * Success also finishes the screen 1500 ms later, so the success message is visible first.
	 */
	@Override
	protected void onMessage(Message msg) {
		super.onMessage(msg);
		switch (msg.what) {
		case 1:
			if (null != sendingDialog && sendingDialog.isShowing()) {
				sendingDialog.dismiss();
			}
			showMessageDialog(R.string.share_success);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 1500);

			break;

		case 2:
			if (null != sendingDialog && sendingDialog.isShowing()) {
				sendingDialog.dismiss();
			}
			showMessageDialog(R.string.share_error);
			break;
		case 3:
			if (null != sendingDialog && sendingDialog.isShowing()) {
				sendingDialog.dismiss();
			}
			showMessageDialog(R.string.share_cancel);
			break;
		}
	}

	/**
	 * One errorDialog serves success, error and cancel; its text is updated even when it is
	 * already showing.
	 */
	private void showMessageDialog(int dlgMessageRes) {

		if (null == errorDialog) {
			errorDialog = new NoNetDialog(this);
			errorDialog.hideFace();
		}

		errorDialog.setNoNetTextRes(dlgMessageRes);
		if (!errorDialog.isShowing()) {
			errorDialog.show();
		}
	}

	private void initViews() {
		backImg = (ImageView) findViewById(R.id.share_sina_edit_back_img);
		backImg.setOnClickListener(this);

		sendText = (TextView) findViewById(R.id.share_sina_edit_send_text);
		sendText.setOnClickListener(this);

		titleText = (TextView) findViewById(R.id.share_sina_edit_title_text);
		titleText.setText("分享到新浪微博");

		contentEdit = (EditText) findViewById(R.id.share_sina_edit_content);
		contentEdit.addTextChangedListener(textWatcher);

		contentNum = (TextView) findViewById(R.id.share_sina_content_num);
		clearImg = (ImageView) findViewById(R.id.share_sina_content_clear);
		clearImg.setOnClickListener(this);
	}

	@Override
	protected void onWorkerMessage(Message msg) {

	}

	@Override
	public void onClick(View v) {
		// Back and send both hide the keyboard when it is attached to the editor. Clear empties
		// the text, which reruns the watcher and resets the counter.
		switch (v.getId()) {
		case R.id.share_sina_edit_back_img:
			InputMethodManager imm1 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm1.isActive(contentEdit)) {
				imm1.hideSoftInputFromWindow(contentEdit.getWindowToken(), 2);
			}
			finish();
			break;
		case R.id.share_sina_edit_send_text:
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm2.isActive(contentEdit)) {
				imm2.hideSoftInputFromWindow(contentEdit.getWindowToken(), 2);
			}
			shareContent();
			break;
		case R.id.share_sina_content_clear:
			contentEdit.setText("");
			break;
		}
	}

	@Override
	public void onCancel(Platform platform, int action) {
		this.postEmptyMessage(3);
	}

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		this.postEmptyMessage(1);
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		this.postEmptyMessage(2);
	}

	// ASCII 字符按半个字计算，其余字符按一个字计算
	private long countChars(CharSequence s) {
		// Counts in half-units and rounds half up. "ab中" is 0.5 + 0.5 + 1 = 2, and a lone "a"
		// gives 0.5, which Math.round turns into 1.
		double count = 0.0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0 && s.charAt(i) < 127) {
				count += 0.5;
			} else {
				count += 1.0;
			}
		}
		return Math.round(count);
	}

	private TextWatcher textWatcher = new TextWatcher() {
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The selection is read first so that truncation happens at the cursor, where the
			// latest input landed.
			editStart = contentEdit.getSelectionStart();
			editEnd = contentEdit.getSelectionEnd();
			Logger.log("edit", "editStar =" + editStart + ",,editEnd=" + editEnd);
			// 先去掉监听器，否则会出现栈溢出
			contentEdit.removeTextChangedListener(textWatcher);
			// 注意这里只能每次都对整个EditText的内容求长度，不能对删除的单个字符求长度
			// 因为是中英混合，单个字符而言，countChars函数都会返回1
			while (countChars(s.toString()) > 140 && editStart != 0) { // 当输入字符个数超过限制的大小时，进行截断操作
				// Each pass deletes the character before the cursor, plus any selected range, and
				// moves both ends back by one. It stops once the total is at most 140 or the
				// cursor reaches the start. Example: two Chinese characters typed at the end of a
				// 140-unit text give 142, so two passes remove them.
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			// The counter shows the count after truncation alongside the 140 limit, formatted by
			// the viewpager_indicator string.
			String startNumStr = getString(R.string.viewpager_indicator,
					countChars(s.toString()), 140);
			contentNum.setText(startNumStr);

			// Puts the cursor back where the deletions left it.
			contentEdit.setSelection(editStart);
			// 恢复监听器
			contentEdit.addTextChangedListener(textWatcher);
		}
	};
}
