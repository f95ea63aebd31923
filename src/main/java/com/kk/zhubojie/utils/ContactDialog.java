/*
 * Shows a two-button prompt asking the user to fill in contact details; confirming closes it and
 * opens ContactActivity, while cancelling only closes it.
 */
package com.kk.zhubojie.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.set.ContactActivity;

/***
 * 
 * 提示填写联系方式的弹出框
 */
public class ContactDialog extends Dialog{

	/**
	 * Kept so the confirm button can start the activity from the same context that built the
	 * dialog.
	 */
	private Context context;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override 
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.cancle_but:
				cancel();
				break;
			case R.id.sure_but:
				cancel();
				Intent intent = new Intent();
				intent.setClass(context, ContactActivity.class);
				context.startActivity(intent);
				break;
			}

		}
	};

	public ContactDialog(Context context) {
		super(context, R.style.mydialog);
		this.context = context;
		setContentView(R.layout.button_dialog_content);
		// Both buttons share one listener, which tells them apart by view id.
		findViewById(R.id.cancle_but).setOnClickListener(clickListener);
		((Button)findViewById(R.id.sure_but)).setText(R.string.ok);
		findViewById(R.id.sure_but).setOnClickListener(clickListener);
		
		TextView tvContent = (TextView)findViewById(R.id.dialogcontent);
		tvContent.setText(R.string.isWriteContact);
	}


}
