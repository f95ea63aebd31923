package com.kk.zhubojie.model;

import java.io.Serializable;

/**
 * A picture of a dynamic or an album: its URL and size. Serializable, as the picture pager gets
 * the list in its Intent.
 */
public class PicInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String url;
	private double width;
	private double height;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
