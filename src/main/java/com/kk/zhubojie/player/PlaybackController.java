package com.kk.zhubojie.player;

import android.content.Context;
import android.view.TextureView;

import com.kk.zhubojie.model.AudioInfo;

/**
 * Operations that the service exposes through its binder. One play takes a TextureView for video,
 * and the other does not.
 */
public interface PlaybackController {
	public void start();

	public void pause();

	public void stop();

	public void play(AudioInfo audioVideo, Context context);
	
	public void play(AudioInfo audioVideo, TextureView textureView,Context context);

	public int getDuration();
	
	public boolean isPlaying();

	public int getCurrentPosition();

	public void seekTo(int msec);

	public boolean isPreparing();
}
