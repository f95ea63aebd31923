/*
 * Player event callbacks. MediaPlaybackService hands one to VideoPlayer through setListener; it
 * broadcasts play, completion, seek-progress and buffer-pause events and leaves the rest empty.
 * ProgressUpdater also calls onSeekProgress, onBufferPause and onPlay directly.
 */
package com.kk.zhubojie.player;

import com.kk.zhubojie.model.AudioInfo;

public interface PlaybackListener {

	void onSizeChanged(int width, int height);

	void onVideoSizeChanged(int width, int height, AudioInfo info);

	void onReset();

	void onPrepared();

	void onPrepareStart(AudioInfo audioVideo);

	void onPause();

	void onResume();

	boolean onError(int what, int extra);

	void onComplete();

	void onCacheProgress(int percent, AudioInfo audioVideo);

	void onSeekProgress(int percent, AudioInfo audioVideo);

	void onDownloadBuffer(int percent, AudioInfo audioVideo);

	void onCacheComplete(int percent, AudioInfo audioVideo);

	void onPlay(AudioInfo audioVideo);

	void onBufferPause(int percent);

}
