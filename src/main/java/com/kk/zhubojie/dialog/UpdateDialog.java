/*
 * Presents the release notes of an available update with a download button and a cancel button.
 * When the update info's must-update tag is 1, cancel becomes an exit button and outside taps are
 * ignored. Both cancel and back then stop the download service and end the process, and confirming
 * also starts the main activity. Otherwise, cancelling records when the user declined. Click and
 * back events go to analytics only when trackEvents is true.
 */
package com.kk.zhubojie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.kk.zhubojie.R;
import com.kk.zhubojie.analytics.AnalyticsHelper;
import com.kk.zhubojie.app.ServiceController;
import com.kk.zhubojie.app.UpdateChecker;
import com.kk.zhubojie.app.ZhuBoJieApplication;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.utils.ZhuBoJiePrefs;

public class UpdateDialog extends Dialog {
	private Context context;
	private UpdateChecker.UpdateInfo updateInfo;
	private Activity activity;
	private boolean trackEvents;

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public UpdateDialog(Context context, UpdateChecker.UpdateInfo updateInfo, boolean trackEvents) {
		super(context, R.style.mydialog);
		this.context = context;
		this.trackEvents = trackEvents;
		
		setContentView(R.layout.button_dialog_content);
		Button cancelButton = (Button) findViewById(R.id.cancle_but);
		cancelButton.setOnClickListener(buttonListener);
		Button confirmButton  = (Button)findViewById(R.id.sure_but);
		confirmButton.setOnClickListener(buttonListener);
        
		TextView updateMessage = (TextView) findViewById(R.id.dialogcontent);

		this.updateInfo = updateInfo;
		// The key listener is installed only here, so when the tag is not 1 the back key keeps its
		// default behavior.
		if (this.updateInfo.getMustUpdateTag() == 1) {
			cancelButton.setText(R.string.exit);
			setCanceledOnTouchOutside(false);
			setOnKeyListener(keyListener);
		}
		updateMessage.setText(this.updateInfo.getReleaseInfo());
		
		WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = (int) (ToolUtils.getScreenWidth(context) * 0.8);
        getWindow().setAttributes(wl);
	}

	private View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.sure_but:
			    // Requires at least 20 * 1024 * 1024 = 20,971,520 bytes free; below that the user
			    // is told, and the dialog closes without downloading.
			    if (ToolUtils.getAvailableStorage() < 20 * 1024 * 1024) {
                    // A duration of 0 equals Toast.LENGTH_SHORT.
                    Toast.makeText(context, "SD卡空间不足以下载，请清理后再试", 0).show();
                    cancel();
                    return;
                }
				// Builds the checker from the application context rather than the dialog's
				// context.
				UpdateChecker updateChecker = new UpdateChecker(ZhuBoJieApplication.getInstance2().getApplicationContext());
				updateChecker.startDownload(updateInfo.getVersionName(), R.drawable.anchor_app_logo);
				cancel();
				if (trackEvents) {
				    AnalyticsHelper.trackEvent(context, "update_app_ok_button_click");
				}
				if (updateInfo.getMustUpdateTag() == 1) {
					ServiceController.startMainActivity(context);
				}
				break;
			case R.id.cancle_but:
				cancel();
				if (trackEvents) {
				    AnalyticsHelper.trackEvent(context, "update_app_cancel_button_click");
				}
				if (updateInfo.getMustUpdateTag() == 1) {
					// Stops the download service and notifies the analytics library before
					// System.exit ends the process.
					ServiceController.getInstance().stopDownloadService();
					com.umeng.analytics.MobclickAgent.onKillProcess(context);
					System.exit(0);
				}
                else {
                    // Saves the current time in milliseconds as the moment the update was
                    // declined.
                    ZhuBoJiePrefs.setCancelUpdateTime(System.currentTimeMillis());
                }
				break;
			default:
				break;
			}
		}

	};

	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {

		@Override
		public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

			// Only the first press acts; key repeats have a nonzero repeat count and fall through
			// to return false.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				if (trackEvents) {
				    AnalyticsHelper.trackEvent(context, "update_app_cancel_button_click");
				}
				ServiceController.getInstance().stopDownloadService();
				com.umeng.analytics.MobclickAgent.onKillProcess(context);
				System.exit(0);
				return true;
			}
			return false;
		}
	};

}
