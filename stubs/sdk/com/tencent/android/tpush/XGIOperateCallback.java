package com.tencent.android.tpush;

/** Part of the XG push stand-in (see XGPushManager): the app holds one as a type and calls none of its members. */
public interface XGIOperateCallback {
}
