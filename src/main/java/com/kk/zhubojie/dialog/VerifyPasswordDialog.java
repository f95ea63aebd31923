/*
 * Shows a single-button notice that back presses and outside taps cannot dismiss; its button logs
 * the user out and opens the login screen. A static field tracks the current instance. show skips
 * display while that instance is showing or when the context is an Application, and detaching from
 * the window clears the field.
 */
package com.kk.zhubojie.dialog;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.user.UserManager;
import com.kk.zhubojie.utils.ToolUtils;
import com.kk.zhubojie.xg_push.MessageReceiver;

public class VerifyPasswordDialog extends Dialog {

    private TextView contentText;
    private Button sureButton;
    private Button cancelButton;
    private View dividerLine;
    private Context context;
    /**
     * This is the last constructed or shown instance, cleared once its window is detached. A new
     * constructor call dismisses the previous one, so at most one is on screen.
     */
    private static VerifyPasswordDialog current;

    public VerifyPasswordDialog(Context context) {
        super(context, R.style.mydialog);
        this.context = context;
        setContentView(R.layout.button_dialog_content);
        cancelButton = (Button) findViewById(R.id.cancle_but);
        dividerLine =   findViewById(R.id.button_dialog_line);
        // Hides the cancel button and its divider, so the sure button is the only way out.
        cancelButton.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        sureButton = (Button) findViewById(R.id.sure_but);
        contentText = (TextView) findViewById(R.id.dialogcontent);
        contentText.setText(R.string.verifypassword);
        sureButton.setOnClickListener(confirmListener);
        setCanceledOnTouchOutside(false);

        setOnKeyListener(new OnKeyListener() {

            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the first back press; repeats return false and reach the default
                // handling.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });

        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = (int) (ToolUtils.getScreenWidth(context) * 0.8);
        getWindow().setAttributes(wl);

        if (current != null) {
            current.dismiss();
            current = null;
        }
        current = this;
    }

    private View.OnClickListener confirmListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.sure_but:
                    // Sends the logout broadcast, clears the session, opens login and notifies the
                    // push receiver, in that order; the dialog closes last.
                    context.sendBroadcast(new Intent("com.kk.zhubojie.login.out"));
                    UserManager.logout();
                    UserManager.openLogin(context);
                    MessageReceiver.onLogout();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void show() {
        if (current == null) {
            current = this;
        }
        // Checks current, not this: if a different instance is current and on screen, this one is
        // not shown. An Application context is refused because it carries no window token for a
        // dialog.
        if (!current.isShowing() && !(context instanceof Application)) {
            super.show();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the field only if it still points here, so a newer dialog registered by its
        // constructor is not lost.
        if (current == this) {
            current = null;
        }
    }
}
