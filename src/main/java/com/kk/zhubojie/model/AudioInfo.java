package com.kk.zhubojie.model;

import java.io.File;
import java.io.Serializable;

/**
 * The audio or video clip of a dynamic (type 1 audio, 2 video) with its cover picture, and its
 * play and cache state. Serializable, as the player's broadcasts carry it. The url is also the
 * key of the clip's cache row. state: 0 idle, 1 buffering, 2 playing, 3 paused, 4 loading. tag
 * names the screen that started the playback.
 */
public class AudioInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	private String url;
	private long duration;
	private long bitrate;
	private String picUrl;
	private double picWidth;
	private double picHeight;
	private int state;
	private String tag;
	// Cache: bytes downloaded so far, the cache file and the clip's full size.
	private long cacheSize;
	private String cachePath;
	private long fileSize;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public long getBitrate() {
		return bitrate;
	}

	public void setBitrate(long bitrate) {
		this.bitrate = bitrate;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public double getPicWidth() {
		return picWidth;
	}

	public void setPicWidth(double picWidth) {
		this.picWidth = picWidth;
	}

	public double getPicHeight() {
		return picHeight;
	}

	public void setPicHeight(double picHeight) {
		this.picHeight = picHeight;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getCacheSize() {
		return cacheSize;
	}

	public void setCacheSize(long cacheSize) {
		this.cacheSize = cacheSize;
	}

	public String getCachePath() {
		return cachePath;
	}

	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * True when a cache file is recorded and still on disk, so a download can resume from it.
	 */
	public boolean hasCache() {
		return cachePath != null && cachePath.length() > 0 && new File(cachePath).exists();
	}
}
