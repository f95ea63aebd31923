/*
 * One delayed message drives the screen: onCreate schedules it, onMessage routes to MainActivity
 * or the guide, and onDestroy removes it so a screen closed early never navigates.
 */
package com.kk.zhubojie.splash;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.kk.zhubojie.R;
import com.kk.zhubojie.main.MainActivity;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;
import com.zaltatro.framework.component.base.BaseFragmentActivity;

/**
 * 启动页：显示两秒后，首次启动进入引导页，以后直接进入主页面
 */
public class SplashActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		handler.sendEmptyMessageDelayed(1, 2000L);
	}

	@Override
	protected void onMessage(Message msg) {
		Intent intent = new Intent(this, MainActivity.class);
		if (ZhuBoJiePrefs.isGuideShown()) {
			startActivity(intent);
			finish();
		} else {
			// Set before the guide appears, so leaving it midway still skips it on the next
			// launch.
			ZhuBoJiePrefs.setGuideShown();
			// The activity stays open; the guide replaces the splash layout and is handed the
			// MainActivity intent.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.splash_layout, GuideFragment.newInstance(0, intent)).commitAllowingStateLoss();
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeMessages(1);
		super.onDestroy();
	}
}
