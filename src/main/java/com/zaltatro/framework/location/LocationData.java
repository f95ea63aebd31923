package com.zaltatro.framework.location;

/**
 * 类描述：定位结果, as LocationHelper hands it to a LocationCallback.
 */
public class LocationData {
	private double longitude;
	private double latitude;
	/** The city; ToolUtils keeps it as "location-city". */
	private String city;
	/** The address line, which no caller reads yet. */
	private String address;

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getCity() {
		return city;
	}
}
