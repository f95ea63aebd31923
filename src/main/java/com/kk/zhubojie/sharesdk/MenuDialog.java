/*
 * Wraps a caller's view in a titleless dialog. createMenuDialog either centres it at 80% of screen
 * width or pins it full-width to the bottom with a slide-in window animation, choosing by
 * isCenter. When the dialog is created, onCreate looks up FLAG_NEEDS_MENU_KEY by reflection, adds
 * that flag to the window if the platform exposes it, and lets a touch outside cancel the dialog.
 */
package com.kk.zhubojie.sharesdk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

import java.lang.reflect.Field;

/**
 * 从底部弹出或居中显示的对话框
 */
public class MenuDialog extends Dialog {

	public MenuDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setCanceledOnTouchOutside sits inside the try, so if the field lookup throws, the
		// outside-touch cancel is skipped along with the flag.
		try {
			Field flagNeedsMenuKey = WindowManager.LayoutParams.class
					.getField("FLAG_NEEDS_MENU_KEY");
			int flagValue = flagNeedsMenuKey.getInt(null);
			Window w = getWindow();
			w.addFlags(flagValue);
			setCanceledOnTouchOutside(true);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static MenuDialog createMenuDialog(Context context, View view,
			boolean isCenter) {
		MenuDialog menuDialog = new MenuDialog(context, R.style.menudialogStyle);
		// requestWindowFeature has to run before setContentView; Android throws if a window
		// feature is requested after the content is set.
		menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuDialog.setContentView(view);
		Window window = menuDialog.getWindow();
		LayoutParams layoutParams = window.getAttributes();
		if (isCenter) {
			// Example: on a screen 1080 px wide the centred dialog is 864 px wide, and its height
			// follows the content.
			layoutParams.width = (int) (ToolUtils.getScreenWidth(context) * 0.8);
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			window.setGravity(Gravity.CENTER);
		} else {
			window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			layoutParams.width = LayoutParams.MATCH_PARENT;
			layoutParams.height = LayoutParams.WRAP_CONTENT;
			window.setWindowAnimations(R.style.mystyle);
		}
		window.setAttributes(layoutParams);

		return menuDialog;
	}

}
