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
            // The flag is looked up by reflection, so a platform without FLAG_NEEDS_MENU_KEY only
            // prints a trace. Outside-touch cancelling is then skipped too, since it sits in the
            // same try.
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
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window localWindow = dialog.getWindow();
        WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
        localWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the menu spans the full width, fits its
        // content in height and sits at the bottom.
        localLayoutParams.width = -1;
        localLayoutParams.height = -2;
        localWindow.setWindowAnimations(R.style.mystyle);
        localWindow.setAttributes(localLayoutParams);
        return dialog;
    }
}
