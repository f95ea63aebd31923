package com.kk.zhubojie.widget;

import android.content.Intent;
import android.os.Message;

import com.kk.zhubojie.sharesdk.ShareDialogHelper;
import com.zaltatro.framework.component.base.BaseWorkerFragmentActivity;
import com.umeng.a.c;

public class BaseUmengFragmentActivity extends BaseWorkerFragmentActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent would keep returning the intent that first started the activity
        // instead of the newest one.
        this.setIntent(intent);
    }


    @Override
    protected void onPause() {
        super.onPause();
        ShareDialogHelper.getInstance().dismissLoading();
        // These calls run in the reverse order of the ones in onResume.
        c.b(this.getClass().getName()) ;
        c.a(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        c.a(this.getClass().getName());
        c.b(this);
    }


    @Override
    protected void onWorkerMessage(Message msg) {
        super.onMessage(msg);
    }
}
