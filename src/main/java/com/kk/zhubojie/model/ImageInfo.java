package com.kk.zhubojie.model;

/**
 * A picture compressed for upload (BitmapCompressUtil.compressImage): the file it was written to,
 * its size in pixels and its bytes.
 */
public class ImageInfo {
	private String path;
	private int width;
	private int height;
	private byte[] bytes;

	public ImageInfo(String path, int width, int height, byte[] bytes) {
		this.path = path;
		this.width = width;
		this.height = height;
		this.bytes = bytes;
	}

	public String getPath() {
		return path;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
