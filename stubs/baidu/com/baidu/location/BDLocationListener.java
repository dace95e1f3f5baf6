/* Stand-in for the Baidu location SDK (a device that is not to be had here): hands on to Android's LocationManager, GPS provider. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
