package com.zaltatro.framework.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * Single shared instance that also listens for location results from its own client and hands them
 * to one callback.
 */
public class LocationHelper implements BDLocationListener {
	private static LocationHelper instance;
	private LocationCallback callback;
	private LocationClient client = null;

	private LocationHelper(Context context) {
		client = new LocationClient(context);
		client.registerLocationListener(this);
		configure();
	}

	/**
	 * The context passed on the first call is the one kept; later calls return the same instance
	 * and ignore their context.
	 */
	public static LocationHelper getInstance(Context context) {
		if (instance == null) {
			instance = new LocationHelper(context);
		}
		return instance;
	}

	/**
	 * Only one callback is held, so a new one replaces the old. The client calls below run on
	 * every call, even with null.
	 */
	public void setCallback(LocationCallback callback) {
		this.callback = callback;
		if (client != null) {
			client.c();
			client.b();
		}
	}

	private void configure() {
		LocationClientOption option = new LocationClientOption();
		option.a(true);
		option.b("all");
		option.a(3000);
		option.a("bd09ll");
		option.c(true);
		option.b(true); 
		client.setLocOption(option);
	}

	/*
	 * Forwards the received location to the callback.
	 */
	@Override
	public void a(BDLocation result) {
		// With no callback set the result is dropped, but client.d() still runs after every
		// result.
		if (callback != null) {
			LocationData data = new LocationData();
			data.a(result.a());
			data.b(result.b());
			data.b(result.e());
			data.a(result.g());

			// onLocationData always fires before onBaiduLocation for the same result.
			callback.onLocationData(data);
			callback.onBaiduLocation(result);
		}
		client.d();
	}

	@Override
	public void b(BDLocation result) {

	}
}
