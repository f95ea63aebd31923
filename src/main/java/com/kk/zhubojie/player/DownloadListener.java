package com.kk.zhubojie.player;

import com.kk.zhubojie.model.AudioInfo;

/**
 * Download events. MediaPlaybackService treats a buffering percent of 100 as fully buffered.
 */
public interface DownloadListener {
   public abstract void onBufferingUpdate(AudioInfo paramAudioInfo, int paramInt);

   public abstract void onDownloadFailed(AudioInfo paramAudioInfo, int paramInt, Exception paramException);

   public abstract void onDownloadProgress(AudioInfo paramAudioInfo, int paramInt);

   public abstract void onSdcardError(AudioInfo paramAudioInfo);
}
