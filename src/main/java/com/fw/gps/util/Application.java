/*
 * Keeps the last device list in a static field that is reset to null whenever the process starts;
 * getDevices returns null until setDevices has run.
 */
package com.fw.gps.util;

import org.json.JSONArray;

/**
 * The application: holds the device list of the last GetDeviceList reply.
 */
public class Application extends android.app.Application {
	private static JSONArray devices;

	@Override
	public void onCreate() {
		super.onCreate();
		devices = null;
	}

	public static JSONArray getDevices() {
		return devices;
	}

	/** result: the whole reply the list came in. */
	public void setDevices(JSONArray devices, String result) {
		Application.devices = devices;
	}
}
