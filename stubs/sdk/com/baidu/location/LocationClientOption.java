package com.baidu.location;

/** Part of the Baidu location stand-in (see LocationClient): how locations are asked for. */
public class LocationClientOption {
	boolean openGps;
	int scanSpan;
	boolean needAddress;

	/** GPS when true, else the network provider. */
	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	/** "all" asks for the address as well. */
	public void setAddrType(String addrType) {
		needAddress = "all".equals(addrType);
	}

	/** Milliseconds between updates. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** The host gives WGS84 coordinates, which are kept whatever type is asked for. */
	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	/** The host's location has no direction to add. */
	public void setNeedDeviceDirect(boolean needDirect) {
	}
}
