/*
 * Application base holding a static instance returned by getInstance, a static name-to-object
 * extras table built in onCreate, and the current location as country, province, city, district
 * and coordinates stored through setters.
 */
package com.zaltatro.framework.component.base;

import android.app.Application;

import java.util.Hashtable;

public abstract class BaseApplication extends Application {

	protected static BaseApplication instance;
	private static Hashtable<String, Object> extras;

	protected String province;
	protected String city;
	protected String district;
	protected String country = "中国";
	/**
	 * Latitude and longitude stay at 360 until setLatitude and setLongitude store other values.
	 */
	protected double latitude = 360;
	protected double longitude = 360;

	public static BaseApplication getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Application is not created.");
		}
		return instance;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// putExtra and hasExtra use this table, so calling them before onCreate throws a
		// NullPointerException; Hashtable also rejects null names and values.
		extras = new Hashtable<String, Object>();
	}
	
	public void putExtra(String name, Object value){
		extras.put(name, value);
	}
	
	public boolean hasExtra(String name){
		return extras.containsKey(name);
	}
	
	public void setCountry(String country){		
		this.country = country;
	}
		
	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}
	
	public void setLatitude(double latitude){
		this.latitude = latitude;
	}
	
	public void setLongitude(double longitude){
		this.longitude = longitude;
	}
}
