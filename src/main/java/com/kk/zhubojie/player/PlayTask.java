/*
 * Serializable holder for a clip, its download listener and an integer state that starts at 0.
 * prepareCache fills in the clip and listener before passing it to StreamSession.startDownload.
 */
package com.kk.zhubojie.player;

import com.kk.zhubojie.model.AudioInfo;

import java.io.Serializable;

public class PlayTask implements Serializable {
	private static final long serialVersionUID = 1L;
	private AudioInfo audioVideo;
	private DownloadListener listener;
	private int state = 0;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public AudioInfo getAudioVideo() {
		return audioVideo;
	}

	public void setAudioVideo(AudioInfo audioVideo) {
		this.audioVideo = audioVideo;
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

}
