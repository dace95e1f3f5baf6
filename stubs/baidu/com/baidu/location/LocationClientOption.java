/* Stand-in for the Baidu location SDK (a device that is not to be had here): hands on to Android's LocationManager, GPS provider. */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	String coorType;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		// Never read here; Baidu's option picks the result's coordinate system.
		this.coorType = coorType;
	}

	/** Milliseconds between fixes. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
