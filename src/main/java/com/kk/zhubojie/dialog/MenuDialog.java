/*
 * Creates a full-width menu dialog anchored at the bottom around a view the caller supplies, with
 * its own window animation. create configures the window, and onCreate adds the menu-key flag when
 * the dialog is first created.
 */
package com.kk.zhubojie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.kk.zhubojie.R;

public class MenuDialog extends Dialog {

    public MenuDialog(Context context, int theme) {
        super(context, theme);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The flag is read by reflection, so on a platform without FLAG_NEEDS_MENU_KEY control
            // lands in a catch block, and the outside-touch setting on the next line is skipped as
            // well.
            getWindow().addFlags(
                    WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null));
            setCanceledOnTouchOutside(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public static MenuDialog create(Context context, View view) {
        MenuDialog dialog = new MenuDialog(context, R.style.menudialogStyle);
        // Android requires window features to be requested before content is set, which is why
        // this comes before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The menu spans the full width, fits its content in height and sits at the bottom.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setWindowAnimations(R.style.mystyle);
        window.setAttributes(params);
        return dialog;
    }
}
