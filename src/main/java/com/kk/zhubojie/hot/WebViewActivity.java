/*
 * Shows the web page named by the url extra in a WebView, with the page title in the header and
 * navigations kept inside the same view. onCreate and onNewIntent both read the extra and call
 * loadPage, so a new intent to a running instance loads its URL. Leaving by the header back button
 * or the back key finishes this screen and, when the main activity is flagged as not running,
 * starts it.
 */
package com.kk.zhubojie.hot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.kk.zhubojie.widget.BaseUmengActivity;

/**
 * 类名称：WebViewActivity
 */
public class WebViewActivity extends BaseUmengActivity implements View.OnClickListener {

	/*---------------------------------- Field -----------------------------------*/
	// views
	private WebView webView;
	private TextView titleText;
	private ImageView backButton;

	// extras
	private String url;

	/*---------------------------------- Life cycle -----------------------------------*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_layout);

		// Order matters: loadPage reads url and the views set by the two calls before it.
		readIntentUrl();
		bindViews();
		loadPage();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so readIntentUrl reads the new extra instead of the one that
		// first started the activity.
		setIntent(intent);
		readIntentUrl();
		loadPage();
	}

	private void readIntentUrl() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
	}

	private void bindViews() {
		webView = (WebView) findViewById(R.id.webview);
		titleText = (TextView) findViewById(R.id.client_layer_title_text);
		backButton = (ImageView) findViewById(R.id.client_layer_back_button);
	}

	private void loadPage() {
		// Runs again on each new intent, setting fresh clients and settings before loading.
		backButton.setOnClickListener(this);
		
		WebChromeClient wvcc = new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				titleText.setText(title);
			}
		};
		
		WebViewClient client = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		};
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(client);
		webView.setWebChromeClient(wvcc);
		webView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.client_layer_back_button:
			// When the flag says the main activity is not running, it is started after finishing
			// so the user lands there.
			if(ZhuBoJiePrefs.isMainActivityRunning()) {
				this.finish();
			} else {
				this.finish();
				startActivity(new Intent(WebViewActivity.this, MainActivity.class));
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Same exit as the header back button.
		if(ZhuBoJiePrefs.isMainActivityRunning()) {
			this.finish();
		} else {
			this.finish();
			startActivity(new Intent(WebViewActivity.this, MainActivity.class));
		}
	}
}
