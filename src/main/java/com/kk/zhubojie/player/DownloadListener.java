/*
 * Callbacks for one clip's download: buffering and download percentages, failure with a code and
 * exception, and storage-card errors.
 */
package com.kk.zhubojie.player;

import com.kk.zhubojie.model.AudioInfo;

public interface DownloadListener {
   public abstract void onBufferingUpdate(AudioInfo audioVideo, int percent);

   public abstract void onDownloadFailed(AudioInfo audioVideo, int code, Exception e);

   public abstract void onDownloadProgress(AudioInfo audioVideo, int percent);

   public abstract void onSdcardError(AudioInfo audioVideo);
}
