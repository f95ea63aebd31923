/*
 * Abstract dialog that opens at the bottom of the screen at full display width with the
 * DialogShowStyle animation. showWithAnimation toggles it, calling the subclass hook onBeforeShow
 * before setting window attributes and showing; dismissWithAnimation calls onBeforeDismiss and
 * then closes it.
 */
package com.kk.zhubojie.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.kk.zhubojie.R;

public abstract class BottomPopupDialog extends Dialog {
	
	protected abstract void onBeforeShow();
	protected abstract void onBeforeDismiss();
	
	private Window mWindow;
	private int mScreenWidth = 0;
	private int mAnimStyle = 0;
	private boolean mDialogStyleApplied;
	

	public BottomPopupDialog(Context context) {
		super(context,R.style.PopMenu);
		
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		
		this.setCanceledOnTouchOutside(true);
		initDialogStyle();
		// The width is read once here and never refreshed, so every later show uses this value.
		mScreenWidth = wm.getDefaultDisplay().getWidth();
		mWindow = this.getWindow();
	}
	
	/**
	 * 初始化弹窗风格
	 */
	private void initDialogStyle() {
		mDialogStyleApplied = true;
		mAnimStyle = R.style.DialogShowStyle;
	}
	
	public void showWithAnimation() {
		// A call while showing closes the dialog through plain dismiss(), which does not run
		// onBeforeDismiss.
		if (isShowing()) {
			dismiss();
		} else {
			onBeforeShow();
			WindowManager.LayoutParams params = mWindow.getAttributes();
			params.windowAnimations = mAnimStyle;
			params.width = mScreenWidth;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mWindow.setAttributes(params);
			mWindow.setGravity(Gravity.BOTTOM);
			
			super.show();
		}
	}
	
	public void dismissWithAnimation() {
		onBeforeDismiss();
		super.dismiss();
	}
}
