/*
 * Reports each screen to Umeng as a page from resume to pause, named by the concrete subclass, and
 * closes any share loading indicator when the screen leaves the foreground.
 */
package com.kk.zhubojie.widget;

import android.content.Intent;
import android.os.Message;

import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.zaltatro.framework.component.base.BaseWorkerActivity;
import com.umeng.analytics.MobclickAgent;

/**
 * The plain-Activity twin of BaseUmengFragmentActivity. The session itself is reported by
 * BaseActivity; this adds the page.
 */
public class BaseUmengActivity extends BaseWorkerActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent rather than the one that first started the
        // activity.
        this.setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ShareDialogHelper.getInstance().dismissLoading();
        // Uses the same name as onPageStart, so each start is paired with its end for every
        // subclass.
        MobclickAgent.onPageEnd(this.getClass().getName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        super.onMessage(msg);
    }
}
