/*
 * Holds recording parameters whose defaults are chosen from the SDK level. Afterwards only audio
 * quality and audio bitrate can be changed, which CameraHelper.createAudioConfig does for each
 * audio grade.
 */
package com.kk.zhubojie.publish;

import android.os.Build;

public class RecordConfig {
	private int videoFrameRate;
	private int maxDuration;
	private int audioQuality;
	private int videoBitrate;
	private int audioChannelCount;
	private int audioBitrate;
	private int maxFileSize;
	private int sampleRate;
	private String fileFormat;

	/**
	 * Evaluated once when the class loads. SDK 10 and above selects mp4, a 44100 sample rate and
	 * the 86018 video bitrate; older levels get 3gp, 8000 and 73728.
	 */
	private static boolean highApi = Build.VERSION.SDK_INT >= 10;

	public RecordConfig() {
		videoFrameRate = 13;
		maxDuration = 30;
		audioQuality = 12;
		videoBitrate = highApi ? 86018 : 73728;
		audioChannelCount = 1;
		audioBitrate = 96000;
		maxFileSize = 1000000;
		sampleRate = highApi ? 44100 : 8000;
		fileFormat = highApi ? "mp4" : "3gp";
	}

	public String getFileFormat() {
		return fileFormat;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getVideoFrameRate() {
		return videoFrameRate;
	}

	public int getMaxDuration() {
		return maxDuration;
	}

	public int getAudioQuality() {
		return audioQuality;
	}

	public void setAudioQuality(int audioQuality) {
		this.audioQuality = audioQuality;
	}

	public int getVideoBitrate() {
		return videoBitrate;
	}
	
	public int getAudioBitrate(){
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	public int getMaxFileSize() {
		return maxFileSize;
	}
}
