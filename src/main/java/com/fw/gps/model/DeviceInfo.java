/*
 * Plain holder for one device's tracked position and state, with public fields and no logic; lat,
 * lng and speed are numbers, while course, stopTime and offlineTime are kept as strings.
 */
package com.fw.gps.model;

/** The tracked position of one device, from GetTracking. */
public class DeviceInfo {
	public int deviceId;
	public String name;
	public String positionTime;
	public double lat;
	public double lng;
	/** Degrees clockwise from north. */
	public String course;
	public double speed;
	public boolean isStop;
	/** Minutes parked, or null. */
	public String stopTime;
	/** Minutes offline, or null. */
	public String offlineTime;
	/** 0 LBS, 1 GPS, 2 WIFI, 4 BeiDou, 5 GLONASS. */
	public int locationType;
	public int status;
	public String statusText;
	public String iccid;
	public String vin;
}
