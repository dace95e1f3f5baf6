/* Stand-in for the Baidu location SDK (a device that is not to be had here): hands on to Android's LocationManager, GPS provider. */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private final LocationListener gpsListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(new BDLocation(location));
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		try {
			// scanSpan is used as the GPS minimum time, so 0 gives repeated fixes; in the Baidu
			// SDK a span under 1000 ms means one fix only.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
					gpsListener, Looper.getMainLooper());
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public void stop() {
		locationManager.removeUpdates(gpsListener);
	}
}
