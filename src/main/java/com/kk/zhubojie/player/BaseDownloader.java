/*
 * Abstract base that keeps the Context and DownloadListener passed to its constructor, as
 * protected fields for subclasses.
 */
package com.kk.zhubojie.player;

import android.content.Context;

public abstract class BaseDownloader {
    protected Context context;
    protected DownloadListener listener;

    public BaseDownloader(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }
}
