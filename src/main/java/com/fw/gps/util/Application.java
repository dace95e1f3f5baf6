package com.fw.gps.util;

import org.json.JSONArray;

/**
 * The application: holds the device list of the last GetDeviceList reply.
 */
public class Application extends android.app.Application {
	private static JSONArray devices;
	private static String devicesResult;

	@Override
	public void onCreate() {
		super.onCreate();
		devices = null;
		devicesResult = null;
	}

	public static JSONArray getDevices() {
		return devices;
	}

	public void setDevices(JSONArray devices, String result) {
		Application.devices = devices;
		devicesResult = result;
	}
}
