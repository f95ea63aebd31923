/*
 * Shows a message with a confirm button and a cancel button, in a dialog 80% of the screen wide
 * that ignores taps outside it. Callers fill in the text through the setters and attach click
 * listeners directly to the buttons. A click therefore does only what the caller's listener does,
 * and nothing here dismisses the dialog.
 */
package com.kk.zhubojie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.kk.zhubojie.R;
import com.kk.zhubojie.utils.ToolUtils;

public class ActionDialog extends Dialog {
    private TextView contentText;
    private Button sureButton;
    private Button cancelButton;
    private View.OnClickListener cancelListener;
    private View.OnClickListener sureListener;
    private Context context;

    public ActionDialog(Context context) {
        super(context, R.style.mydialog);
        setContentView(R.layout.button_dialog_content);
        this.context = context;
        contentText = (TextView) findViewById(R.id.dialogcontent);
        sureButton = (Button) findViewById(R.id.sure_but);
        // Gives the confirm button a default label that setSureText or setSureTextRes can replace
        // later.
        sureButton.setText("确定");
        cancelButton = (Button) findViewById(R.id.cancle_but);
        setCanceledOnTouchOutside(false);
        
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        // The cast truncates, so a 1080-pixel-wide screen gives an 864-pixel dialog width.
        wl.width = (int) (ToolUtils.getScreenWidth(this.context) * 0.8);
        getWindow().setAttributes(wl);
    }

    public void setCancelVisibility(int visibility) {
        cancelButton.setVisibility(visibility);
    }

    public void setContentText(String content) {
        contentText.setText(content);
    }

    public void setContentTextRes(int res) {
        contentText.setText(res);
    }

    public void setSureTextRes(int resId) {
        sureButton.setText(resId);
    }

    public void setSureText(String text) {
        sureButton.setText(text);
    }

    /**
     * Replaces any earlier listener; the dialog stays open after the click unless the listener
     * closes it.
     */
    public void setSureListener(View.OnClickListener okListener) {
        sureListener = okListener;
        sureButton.setOnClickListener(sureListener);
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
        cancelButton.setOnClickListener(cancelListener);
    }

}
