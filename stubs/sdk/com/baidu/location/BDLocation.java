/*
 * Wraps an Android Location and an optional Address; each address getter gives null when no
 * address was found.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

/** Part of the Baidu location stand-in (see LocationClient): a location from the host, with its address if known. */
public class BDLocation {
	private final Location location;
	private final Address address;

	BDLocation(Location location, Address address) {
		this.location = location;
		this.address = address;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}

	public String getAddrStr() {
		if (address == null || address.getMaxAddressLineIndex() < 0) {
			return null;
		}
		return address.getAddressLine(0);
	}

	public String getProvince() {
		return address == null ? null : address.getAdminArea();
	}

	public String getCity() {
		return address == null ? null : address.getLocality();
	}

	public String getDistrict() {
		return address == null ? null : address.getSubLocality();
	}

	public String getStreet() {
		return address == null ? null : address.getThoroughfare();
	}

	public String getStreetNumber() {
		return address == null ? null : address.getSubThoroughfare();
	}
}
