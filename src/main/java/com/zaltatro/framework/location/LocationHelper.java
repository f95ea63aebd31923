/*
 * Lazily created singleton wrapping a Baidu LocationClient: setCallback stores the listener and
 * starts a location request, and onReceiveLocation copies coordinates, address and city into
 * LocationData, hands both that and the raw result to the callback, then stops the client. Each
 * further fix therefore needs another setCallback call.
 */
package com.zaltatro.framework.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper implements BDLocationListener {
	private static LocationHelper instance;
	private LocationCallback callback;
	private LocationClient client = null;

	private LocationHelper(Context context) {
		client = new LocationClient(context);
		// The listener is registered and options applied in the constructor, before any start.
		client.registerLocationListener(this);
		configure();
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHelper(context);
		}
		return instance;
	}

	public void setCallback(LocationCallback callback) {
		this.callback = callback;
		if (client != null) {
			client.start();
			client.requestLocation();
		}
	}

	private void configure() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setScanSpan(3000);
		option.setCoorType("bd09ll");
		option.setIsNeedAddress(true);
		option.setNeedDeviceDirect(true); 
		client.setLocOption(option);
	}

	/*
	 * Forwards the received location to the callback.
	 */
	@Override
	public void onReceiveLocation(BDLocation result) {
		// With no callback set the result is dropped, but client.stop() still runs after every
		// result.
		if (callback != null) {
			LocationData data = new LocationData();
			data.setLongitude(result.getLongitude());
			data.setLatitude(result.getLatitude());
			data.setAddress(result.getAddrStr());
			data.setCity(result.getCity());

			callback.onLocationData(data);
			callback.onBaiduLocation(result);
		}
		client.stop();
	}

	@Override
	public void onReceivePoi(BDLocation result) {

	}
}
