package com.zaltatro.framework.location;

/**
 * One location result as LocationHelper hands it to its callback.
 */
public class LocationData {
	private double longitude;
	private double latitude;
	private String address;
	private String city;

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
