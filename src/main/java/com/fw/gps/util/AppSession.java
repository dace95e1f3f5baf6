/*
 * Reads and writes named settings in the private SharedPreferences file "AppSession", with one
 * typed getter and setter per key. Every instance opens the same file, so a value written through
 * one instance is seen by any other, and getInstance can be called freely wherever a Context is at
 * hand. Each setter goes through put, which commits at once. Each getter returns a fixed default
 * when its key was never written.
 */
package com.fw.gps.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session and the remembered settings, kept in SharedPreferences so that they survive a
 * restart.
 */
public class AppSession {
	/** Sent as LoginAPP with every login. */
	public static String loginApp = "android";

	/**
	 * The only state: all data lives in the preferences file, not in fields.
	 */
	private SharedPreferences preferences;

	private AppSession(Context context) {
		preferences = context.getSharedPreferences("AppSession", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new wrapper on every call instead of caching one; the platform hands back the same
	 * SharedPreferences object for the same file name, so nothing is duplicated but the thin
	 * wrapper.
	 */
	public static AppSession getInstance(Context context) {
		return new AppSession(context);
	}

	/**
	 * Picks the typed putter from the runtime class of value: Integer and Boolean as such,
	 * anything else cast to String, where null removes the key. commit writes synchronously before
	 * returning, so a getter called right after sees the new value; its boolean result is ignored.
	 */
	private void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else {
			editor.putString(key, (String) value);
		}
		editor.commit();
	}

	public boolean isRemember() {
		return preferences.getBoolean("remember", false);
	}

	public void setRemember(boolean remember) {
		put("remember", remember);
	}

	public String getServerAddress() {
		// Defaults to null, unlike the user fields, which default to the empty string, so callers
		// must check for null here.
		return preferences.getString("serverAddress", null);
	}

	public void setServerAddress(String serverAddress) {
		put("serverAddress", serverAddress);
	}

	public String getServerPath() {
		return preferences.getString("serverPath", null);
	}

	public void setServerPath(String serverPath) {
		put("serverPath", serverPath);
	}

	public int getMapType() {
		return preferences.getInt("mapType", 0);
	}

	public void setMapType(int mapType) {
		put("mapType", mapType);
	}

	public int getLoginType() {
		return preferences.getInt("loginType", 0);
	}

	public void setLoginType(int loginType) {
		put("loginType", loginType);
	}

	public String getUserName() {
		return preferences.getString("userName", "");
	}

	public void setUserName(String userName) {
		put("userName", userName);
	}

	public String getPassword() {
		return preferences.getString("password", "");
	}

	public void setPassword(String password) {
		put("password", password);
	}

	public int getUserId() {
		return preferences.getInt("userId", 0);
	}

	public void setUserId(int userId) {
		put("userId", userId);
	}

	public void setSavedUserId(int savedUserId) {
		put("savedUserId", savedUserId);
	}

	public int getUserType() {
		return preferences.getInt("userType", 0);
	}

	public void setUserType(int userType) {
		put("userType", userType);
	}

	/** Dash-separated flags, one per command, "1" allowing it. */
	public String getPermission() {
		return preferences.getString("permission", "");
	}

	public void setPermission(String permission) {
		put("permission", permission);
	}

	public String getTimeZone() {
		return preferences.getString("timeZone", "");
	}

	public void setTimeZone(String timeZone) {
		put("timeZone", timeZone);
	}

	public int getSelectedDeviceId() {
		// Stored under the key "deviceId"; 0 when no device has been chosen yet.
		return preferences.getInt("deviceId", 0);
	}

	public void setSelectedDeviceId(int deviceId) {
		put("deviceId", deviceId);
	}

	public String getSelectedDeviceName() {
		return preferences.getString("deviceName", null);
	}

	public void setSelectedDeviceName(String deviceName) {
		put("deviceName", deviceName);
	}

	public int getDeviceModel() {
		return preferences.getInt("deviceModel", 0);
	}

	public void setDeviceModel(int deviceModel) {
		put("deviceModel", deviceModel);
	}

	public int getDeviceVoice() {
		return preferences.getInt("deviceVoice", 0);
	}

	public void setDeviceVoice(int deviceVoice) {
		put("deviceVoice", deviceVoice);
	}

	public void setSendCommand(String sendCommand) {
		put("sendCommand", sendCommand);
	}

	/** The warning types left out of the status poll and the alerts, comma-separated. */
	public String getFilterWarn() {
		return preferences.getString("filterWarn", "");
	}

	public void setFilterWarn(String filterWarn) {
		put("filterWarn", filterWarn);
	}

	public void setNew201710(int new201710) {
		put("new201710", new201710);
	}

	public void setKey2018(String key2018) {
		put("key2018", key2018);
	}

	public void setFkUrl(String fkUrl) {
		put("fkUrl", fkUrl);
	}

	public void setFkEnabled(boolean fkEnabled) {
		put("fkEnabled", fkEnabled);
	}
}
