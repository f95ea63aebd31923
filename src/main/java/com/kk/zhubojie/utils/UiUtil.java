/*
 * Static UI helpers: a channel-title-to-icon mapping for TextViews, a loading dialog launcher, a
 * fixed dialog width, and a mobile-data warning dialog gated on network type and two session
 * preferences.
 */
package com.kk.zhubojie.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.dialog.ConfirmDialog;
import com.kk.zhubojie.dialog.VerifyPasswordDialog;
import com.zaltatro.framework.net.NetworkUtils;

public class UiUtil {
	
	/**
	 * 设置直播间渠道图标
	 * @param textView
	 * @param channel_title
	 */
	public static void setChannelIcon(TextView textView,String channel_title) {
		// An empty title, or any title not matched exactly by the case-sensitive equals checks
		// below, clears all four compound drawables; a match sets only the right-hand drawable.
		if(ToolUtils.isEmpty(channel_title)) {
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}else {
			if(channel_title.equals("YY")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.yy, 0);
			}else if(channel_title.equals("繁星")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.fx, 0);
			}else if(channel_title.equals("我秀")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.wx, 0);
			}else if(channel_title.equals("6间房")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.liujianfang, 0);
			}else if(channel_title.equals("齐齐互动")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.qiqi, 0);
			}else if(channel_title.equals("新浪秀场")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sinazhi, 0);
			}else if(channel_title.equals("9158")){
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.jiuyi, 0);
			}else {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
		}
		
	}
	
	public static void showLoadingDialog(Context context) {
		// The context must be an Activity because it is cast to check isFinishing; the dialog is
		// built on every call but shown only while that Activity is not finishing.
		VerifyPasswordDialog dlgLoading = new VerifyPasswordDialog(context);
		if (!((Activity)context).isFinishing())
			dlgLoading.show();
	}
	
	public static int getDialogWidth(Context context){
		// A fixed 550 dp, converted to pixels for the given context.
		return ToolUtils.dpToPx(context, 550.0F);
	}
	
	/**
	 * 显示流量确认对话框
	 * @param context
	 * @param onSureListener
	 * @param onCancelListener
	 * @return 是否弹出了对话框
	 */
	public static boolean showMobileDataConfirm(Context context,View.OnClickListener onSureListener,View.OnClickListener onCancelListener){
		boolean b=false;
		// The prompt appears only off wifi and only when both wifi-flow preferences are on;
		// otherwise false comes back and no listener will ever fire, so the caller must go ahead
		// on its own.
		if(!NetworkUtils.getNetworkType(context).equals("wifi") && SessionPrefs.getPreferences().isWifiFlowOnSetting() && SessionPrefs.getPreferences().isWifiFlowOn()){
			ConfirmDialog confirmDialog=new ConfirmDialog(context);
			confirmDialog.setContentText("目前没有连接wifi，将使用手机流量播放音视频?");
			confirmDialog.setCanceledOnTouchOutside(true);
			confirmDialog.setSureListener(onSureListener);
			confirmDialog.setCancelListener(onCancelListener);
			confirmDialog.show();
			b=true;
		}
		return b;
	}
}
