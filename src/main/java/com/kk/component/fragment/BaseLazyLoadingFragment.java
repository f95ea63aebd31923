/*
 * Turns the fragment's user-visible hint into onVisible and onInvisible hooks for subclasses to
 * override, keeping the latest hint in visibleToUser; worker messages are ignored.
 */
package com.kk.component.fragment;

import android.os.Message;

import com.zaltatro.framework.component.log.Logger;
import com.zaltatro.framework.component.base.BaseWorkerFragment;

public class BaseLazyLoadingFragment extends BaseWorkerFragment {
    private boolean visibleToUser;

    @Override
    protected void onWorkerMessage(Message msg) {

    }

    /**
     * Calls super first, then fires one hook on every call, even when visibility has not changed.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Logger.debug("xiaoyulong", "setUserVisibleHint");
        visibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            onVisible();
        } else {
            onInvisible();
        }
    }

    protected void onVisible() {
    }

    protected void onInvisible() {
    }
}
