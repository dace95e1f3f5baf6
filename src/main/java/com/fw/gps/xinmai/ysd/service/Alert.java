/*
 * A foreground service that polls the selected device's newest warning. onStartCommand posts
 * pollTask once, and pollTask sends GetWarnList with a page size of one, then reschedules itself
 * every INTERVAL ms. onResult compares the warning ID with lastWarnId to decide whether to notify.
 * onDestroy clears running and removes the pending task, which ends the loop.
 */
package com.fw.gps.xinmai.ysd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the newest warning of the selected device every 30 seconds and, when a newer one than
 * the last seen arrives and its type is not filtered out, notifies it and vibrates.
 */
public class Alert extends Service implements ServerRequest.RequestCallback {
	/**
	 * 30,000 ms, so one request every 30 seconds.
	 */
	private static final int INTERVAL = 30000;
	private Handler handler = new Handler();
	/** -1 until the first reply, which only sets where new warnings start. */
	private int lastWarnId = -1;
	/**
	 * Keeps pollTask from being posted twice when the service is started again, and lets onResult
	 * drop replies that arrive after onDestroy.
	 */
	private boolean running;

	private Runnable pollTask = new Runnable() {
		public void run() {
			// No request is sent while no device is selected, but the task still reschedules, so
			// polling begins by itself once a device is chosen.
			if (AppSession.getInstance(Alert.this).getSelectedDeviceId() > 0) {
				ServerRequest request = new ServerRequest(Alert.this, 0, null, "GetWarnList");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("ID", AppSession.getInstance(Alert.this).getSelectedDeviceId());
				// Page 1 with a page size of 1 asks for only the newest warning.
				data.put("PageNo", 1);
				data.put("PageCount", 1);
				data.put("TypeID", 1);
				data.put("TimeZones", AppSession.getInstance(Alert.this).getTimeZone());
				data.put("Language", getResources().getConfiguration().locale.getLanguage());
				request.setCallback(Alert.this);
				request.send(data);
			}
			handler.postDelayed(this, INTERVAL);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, keeping the service in the foreground under notification ID
		// 1.
		startForeground(1, new Notification.Builder(this).setSmallIcon(R.drawable.ic_alarm)
				.setContentTitle(getString(R.string.app_name)).build());
		if (!running) {
			running = true;
			handler.post(pollTask);
		}
		return START_STICKY;
	}

	@Override
	public void onResult(String method, int tag, String result) {
		if (!running) {
			return;
		}
		try {
			JSONObject json = new JSONObject(result);
			if (json.getInt("state") != 0 || json.getJSONArray("arr").length() == 0) {
				return;
			}
			JSONObject warning = json.getJSONArray("arr").getJSONObject(0);
			int id = warning.getInt("id");
			// Example: with lastWarnId -1, id 57 is not new and sets 57; id 57 again is not new;
			// id 60 is new and sets 60. The baseline moves even for filtered types.
			boolean isNew = lastWarnId >= 0 && id > lastWarnId;
			lastWarnId = Math.max(lastWarnId, id);
			// The filter is a comma-separated list of type strings, such as 0,4, compared as text
			// with the warning's type.
			String[] filtered = AppSession.getInstance(this).getFilterWarn().split(",");
			if (isNew && !Arrays.asList(filtered).contains(warning.getString("type"))) {
				// The warning ID doubles as the notification ID, so each new warning gets its own
				// entry. The vibration lasts 500 ms.
				Notification notification = new Notification.Builder(this)
						.setSmallIcon(R.drawable.ic_alarm)
						.setContentTitle(warning.getString("name"))
						.setContentText(warning.getString("createDate") + " " + warning.getString("warn"))
						.setAutoCancel(true).build();
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
				((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		running = false;
		handler.removeCallbacks(pollTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
