/*
 * Shows an agreement page in a WebView. The URL and a user type come from the launching Intent,
 * and the type chooses the title. Back steps through the page history before leaving the screen.
 */
package com.kk.zhubojie.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.widget.BaseUmengFragmentActivity;

/**
 * 用户协议
 */
@SuppressLint("SetJavaScriptEnabled")
public class UserAgreementActivity extends BaseUmengFragmentActivity implements View.OnClickListener {
	
	private TextView titleText;
	private ImageView backButton;
	private WebView webView;

	private String agreementUrl;
	/**
	 * Defaults to 0 when the extra is absent.
	 */
	private int userType; //0:用户 ；1：主播
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		agreementUrl = getIntent().getStringExtra("webViewAddress");
		userType = getIntent().getIntExtra("userType", 0);
		setContentView(R.layout.user_agreement_activity);
		initViews();
		// Any value other than 0 or 1 keeps the title from the layout.
		if (userType == 0) {
			titleText.setText("用户协议");
		}else if (userType == 1) {
			titleText.setText("主播协议");
		}
		webView.loadUrl(agreementUrl);
	}
	
	private void initViews() {
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);
		webView = (WebView) findViewById(R.id.user_agreement_webview);
		backButton.setOnClickListener(this);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// Skipping the cache makes each visit fetch the current agreement text.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

	}
	
	@Override
	protected void onWorkerMessage(Message msg) {
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.client_layer_back_button:
			finish();
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Back first moves back in the web history; only when there is none does the default handling
	 * close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		return handled ? true : super.onKeyDown(keyCode, event);
	}

}
