package com.kk.zhubojie.player;

import android.content.Context;
import android.view.TextureView;

import com.kk.zhubojie.model.AudioInfo;

/**
 * Operations that the service exposes through its binder. play2 takes a TextureView for video, and
 * play3 does not.
 */
public interface PlaybackController {
	public void start2();

	public void pause2();

	public void stop2();

	public void play3(AudioInfo audioVideo, Context context);
	
	public void play2(AudioInfo audioVideo, TextureView textureView,Context context);

	public int getDuration();
	
	public boolean isPlaying();

	public int getCurrentPosition();

	public void seekTo(int msec);

	public boolean isPreparing();
}
