/*
 * Builds a confirmation dialog whose two buttons always close it after an optional caller callback
 * runs. The constructor wires each button to a fixed internal listener, which reads the caller's
 * sureListener or cancelListener at click time, so those setters work before or after the dialog
 * is shown. hideCancelButton removes the cancel button together with the line between the buttons.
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

/**
 * 可用于业务确认的通用提示dialog
 */
public class ConfirmDialog extends Dialog {
    private TextView contentText;
    private Button sureButton;
    private Button cancelButton;
    private View dividerLine;

    protected View.OnClickListener cancelListener = null;
    protected View.OnClickListener sureListener = null;

    public void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
    }

    public void setSureText(String text) {
        sureButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /**
     * Only stores the callback; with null, a click simply dismisses the dialog.
     */
    public void setSureListener(View.OnClickListener okListener) {
        sureListener = okListener;
    }

    public void setCancelListener(View.OnClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public ConfirmDialog(Context context) {
        super(context, R.style.mydialog);
        setContentView(R.layout.button_dialog_content);

        sureButton = (Button) findViewById(R.id.sure_but);
        cancelButton = (Button) findViewById(R.id.cancle_but);
        contentText = (TextView) findViewById(R.id.dialogcontent);
        dividerLine = findViewById(R.id.button_dialog_line);
        // The wrapper fields are declared further down, but Java runs field initializers before
        // the constructor body, so they are already set here.
        sureButton.setOnClickListener(sureClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.width = (int) (ToolUtils.getScreenWidth(context) * 0.8);
        getWindow().setAttributes(wl);
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != cancelListener) {
                cancelListener.onClick(v);
            }
            // Runs after the caller's callback, so the dialog closes even when no listener is set.
            dismiss();
        }
    };

    private View.OnClickListener sureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != sureListener) {
                sureListener.onClick(v);
            }
            dismiss();
        }
    };

    public void setContentText(String content) {
        contentText.setText(content);
    }

    public void setContentTextRes(int res) {
        contentText.setText(res);
    }
}
