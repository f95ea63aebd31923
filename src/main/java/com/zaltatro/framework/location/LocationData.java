package com.zaltatro.framework.location;

/**
 * 类描述：定位结果, as LocationHelper hands it to a LocationCallback.
 */
public class LocationData {
	private double longitude;
	private double latitude;
	/** The city; ToolUtils keeps it as "location-city". */
	private String address;
	/** The result's other text, which no caller reads yet. */
	private String detail;

	public void a(double longitude) {
		this.longitude = longitude;
	}

	public void b(double latitude) {
		this.latitude = latitude;
	}

	public void a(String address) {
		this.address = address;
	}

	public void b(String detail) {
		this.detail = detail;
	}

	public String getAddress() {
		return address;
	}
}
