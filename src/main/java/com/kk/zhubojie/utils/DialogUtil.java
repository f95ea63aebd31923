/*
 * Shows short messages in one shared NoNetDialog, which is reused across calls as long as the same
 * context is passed and its activity is still alive. Each show method gets the dialog through
 * getDialog, closes it if it is already visible, sets its text and dismissal behaviour, and then
 * shows it. Settings stay on the reused dialog, so each call sets them again. Every caller must
 * pass an Activity, because the context is cast to one.
 */
package com.kk.zhubojie.utils;

import android.app.Activity;
import android.content.Context;

import com.kk.zhubojie.dialog.NoNetDialog;

public class DialogUtil {

	private static Context cachedContext;
	private static NoNetDialog dialog;

	/**
	 * A new dialog is built when the context changes, when nothing is cached yet, or when the
	 * cached activity is finishing. When cachedContext is null and context is not, the first test
	 * already holds, so isFinishing is never called on null.
	 */
	private static NoNetDialog getDialog(Context context) {
		Activity activity = (Activity) cachedContext;
		if (cachedContext != context || cachedContext == null || dialog == null || activity.isFinishing()) {
			cachedContext = context;
			dialog = new NoNetDialog(context);
		}
		return dialog;
	}

	public static void showLoadingMessage(Context context,
			String loadingMessage) {
		Activity activity = (Activity) context;
		NoNetDialog dialog = getDialog(context);
		if (!activity.isFinishing()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setAutoDismiss(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.hideFace();
			dialog.setNoNetText(loadingMessage);
			dialog.show();
		}
	}

	public static void showLoadingResMessage(Context context,
			int loadingMessage) {
		Activity activity = (Activity) context;
		NoNetDialog dialog = getDialog(context);
		if (!activity.isFinishing()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.hideFace();
			dialog.setAutoDismiss(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setNoNetText(activity.getResources().getString(
					loadingMessage));
			dialog.show();
		}
	}
	
	/**
	 * The only variant that turns off both auto-dismiss and outside touches, so the dialog stays
	 * open until code dismisses it.
	 */
	public static void showNonCancelableLoading(Context context,
			int loadingMessage) {
		Activity activity = (Activity) context;
		NoNetDialog dialog = getDialog(context);
		if (!activity.isFinishing()) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog.setAutoDismiss(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.hideFace();
			dialog.setNoNetText(activity.getResources().getString(
					loadingMessage));
			dialog.show();
		}
	}

	/**
	 * hideFace is not called here or in showDialogMessage, so the face keeps whatever state the
	 * reused dialog last had.
	 */
	public static void showLoadingNoOutsideCancel(Context context,
			int loadingMessage) {
		Activity activity = (Activity) context;
		NoNetDialog noNetDialog = getDialog(context);
		if (!activity.isFinishing()) {
			if (noNetDialog.isShowing()) {
				noNetDialog.dismiss();
			}
			noNetDialog.setCanceledOnTouchOutside(false);
			noNetDialog.setAutoDismiss(true);
			noNetDialog.setNoNetText(activity.getResources().getString(
					loadingMessage));
			noNetDialog.show();
		}
	}
	public static void showDialogMessage(Context context, String message) {
		Activity activity = (Activity) context;
		NoNetDialog noNetDialog = getDialog(context);
		if (!activity.isFinishing()) {
			if (noNetDialog.isShowing()) {
				noNetDialog.dismiss();
			}
			noNetDialog.setAutoDismiss(true);
			noNetDialog.setCanceledOnTouchOutside(true);
			noNetDialog.setNoNetText(message);
			noNetDialog.show();
		}
	}
}
