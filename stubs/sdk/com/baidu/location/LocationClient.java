package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK (an outside SDK that no registry serves), with only the
 * members the app calls. It hands on to Android's LocationManager, so the location comes from the
 * host, and to Android's Geocoder for the address. Listeners are called on a thread of their own.
 */
public class LocationClient {
	private final Context context;
	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	private final LocationListener hostListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		manager.requestLocationUpdates(provider(), Math.max(option.scanSpan, 1000), 0, hostListener, Looper.getMainLooper());
	}

	/** Answers at once with the host's last known location, if it has one; updates follow. */
	public void requestLocation() {
		if (started) {
			Location last = manager.getLastKnownLocation(provider());
			if (last != null) {
				deliver(last);
			}
		}
	}

	public void stop() {
		started = false;
		manager.removeUpdates(hostListener);
	}

	private String provider() {
		return option.openGps && manager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	private void deliver(final Location location) {
		new Thread() {
			@Override
			public void run() {
				Address address = null;
				if (option.needAddress && Geocoder.isPresent()) {
					try {
						List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						address = found == null || found.isEmpty() ? null : found.get(0);
					} catch (IOException e) {
						address = null;
					}
				}
				BDLocation result = new BDLocation(location, address);
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(result);
				}
			}
		}.start();
	}
}
