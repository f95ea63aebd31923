/*
 * Activity opened by tapping the download notification; it only runs the base onCreate and sets no
 * layout.
 */
package com.kk.zhubojie.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class CancelUpdateActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public void onClick(View v) {
		
	}
}
