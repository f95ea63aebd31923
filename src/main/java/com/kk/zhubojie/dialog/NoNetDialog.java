/*
 * Shows a short notice with a face image, a loading spinner and a line of text, and by default
 * closes itself after a delay. show schedules a one-shot task on the dialog's own Timer, so
 * setDelay and setAutoDismiss take effect only if they are called before show. The context must be
 * an Activity, because both show and the timed task cast it to check whether it is finishing.
 */
package com.kk.zhubojie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kk.zhubojie.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 给没有网络，或者带表情的提示
 */
public class NoNetDialog extends Dialog {
    private Context context;
    private Timer timer = new Timer();
    /**
     * Delay in milliseconds before the automatic cancel; 1500 keeps the notice up for 1.5 seconds.
     */
    private int delayMillis = 1500;
    private boolean autoDismiss = true;

    public NoNetDialog(Context context) {
        super(context, R.style.commondialogStyle);
        this.context = context;
        setContentView(R.layout.no_net_remind);
    }

    public void setFaceImage(int res) {
        ImageView faceImg = (ImageView) findViewById(R.id.face_img);
        faceImg.setImageResource(res);
    }

    public void show() {
        if (!((Activity) context).isFinishing()) {
            super.show();
        }
        if (autoDismiss) {
            TimerTask task = new TimerTask(){
                public void run() {
                    if (!((Activity) context).isFinishing()) {
                        // Runs on the Timer's thread; the check skips cancelling the dialog if the
                        // activity has started finishing during the delay.
                        NoNetDialog.this.cancel();
                        this.cancel();
                    }
                }
            };
            timer.schedule(task, delayMillis);
        }

    }

    public void showLoading() {
        ((ProgressBar) findViewById(R.id.loading_progressBar)).setVisibility(View.VISIBLE);
        ImageView img = (ImageView) findViewById(R.id.face_img);
        if (img.getVisibility() == View.VISIBLE) {
            img.setVisibility(View.GONE);
        }
    }

    public void hideLoading() {
        ((ProgressBar) findViewById(R.id.loading_progressBar)).setVisibility(View.GONE);
    }

    public void setNoNetTextRes(int res) {
        ((TextView) findViewById(R.id.no_net_text)).setText(res);
    }

    public void setNoNetText(String text) {
        ((TextView) findViewById(R.id.no_net_text)).setText(text);
    }

    public void setDelay(int delay) {
        delayMillis = delay;
    }

    public void hideFace() {
        findViewById(R.id.face_img).setVisibility(View.GONE);
    }

    public void showFace() {
        findViewById(R.id.face_img).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }

    private boolean backKeyEnabled = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed only while backKeyEnabled is true; otherwise the key goes to the
        // default Dialog handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backKeyEnabled) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
