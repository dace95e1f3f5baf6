/*
 * Lists the selected device's stops for one chosen day. day starts as today, and the date button
 * opens AppUtil.pickDay, which updates day and runs loadStops again. loadStops clears the list and
 * asks GetParkingList for that day, and onResult appends one row per stop.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.RowAdapter;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stops of the selected device on one day: start, end and length. */
public class Parking extends Activity implements ServerRequest.RequestCallback {
	/**
	 * Today by default; pickDay changes it in place before loadStops reads it.
	 */
	private Calendar day = Calendar.getInstance();
	private Button dateButton;
	private RowAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new RowAdapter(this);
		AppUtil.showList(this, R.string.parking).setAdapter(adapter);
		dateButton = (Button) findViewById(R.id.button_date);
		dateButton.setVisibility(View.VISIBLE);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.pickDay(Parking.this, day, new Runnable() {
					public void run() {
						loadStops();
					}
				});
			}
		});
		loadStops();
	}

	private void loadStops() {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		dateButton.setText(date);
		// Cleared before sending, so the previous day's stops are not shown while the new request
		// is pending.
		adapter.rows.clear();
		adapter.notifyDataSetChanged();
		ServerRequest request = new ServerRequest(this, 0, true, "GetParkingList");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		// The window covers the whole day in yyyy-MM-dd form, from 00:00:00 to 23:59:59, and is
		// sent with the session's time zone.
		data.put("Start", date + " 00:00:00");
		data.put("End", date + " 23:59:59");
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (state == 0) {
				JSONArray array = json.getJSONArray("arr");
				for (int i = 0; i < array.length(); i++) {
					JSONObject stop = array.getJSONObject(i);
					// Each row holds the start and end joined by a dash, then the length in whole
					// minutes followed by the minute label.
					adapter.rows.add(new String[] { stop.getString("start") + " - " + stop.getString("end"),
							stop.getInt("minutes") + getString(R.string.minute) });
				}
				adapter.notifyDataSetChanged();
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
