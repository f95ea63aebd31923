/*
 * Shows the about screen: a title, a back button that finishes the activity, and the app version
 * from ToolUtils.getVersionName. A build number view is shown only while Logger reports debug
 * mode.
 */
package com.kk.zhubojie.set;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.widget.BaseUmengActivity;
import com.zaltatro.framework.component.log.Logger;

public class AboutActivity extends BaseUmengActivity{
	private TextView versionView;
	private TextView buildNumberView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		TextView titleView = (TextView)findViewById(R.id.client_layer_title_text);
		versionView = (TextView)findViewById(R.id.version_show);
		buildNumberView = (TextView)findViewById(R.id.about_build_number);
		titleView.setText(R.string.about_app);
		ImageView backButton = (ImageView)findViewById(R.id.client_layer_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The prefix reads "current version V".
		versionView.setText("当前版本V"+ToolUtils.getVersionName(this));
		if(Logger.isDebug()){
			buildNumberView.setVisibility(View.VISIBLE);
		}else{
			buildNumberView.setVisibility(View.GONE);
		}
	}
}
