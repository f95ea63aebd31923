/*
 * Activity base that reports page and session timing to Umeng analytics on resume and pause, keeps
 * getIntent returning the latest intent, and passes worker-thread messages to the base class's
 * onMessage.
 */
package com.kk.zhubojie.widget;

import android.content.Intent;
import android.os.Message;

import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.zaltatro.framework.component.base.BaseWorkerFragmentActivity;
import com.umeng.analytics.MobclickAgent;

public class BaseUmengFragmentActivity extends BaseWorkerFragmentActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Any share loading indicator is dismissed whenever this screen pauses.
        ShareDialogHelper.getInstance().dismissLoading();
        MobclickAgent.onPageEnd(this.getClass().getName()) ;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onWorkerMessage(Message msg) {
        super.onMessage(msg);
    }
}
