/*
 * Shows the selected device's track for one calendar day on a Baidu map. The day field starts at
 * today; the date button hands it to pickDay, which changes it in place and then calls loadHistory
 * again. loadHistory clears the map and asks GetDevicesHistory for that whole day. onResult then
 * draws the line and the start and end markers, and fits the camera to them.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.AppUtil;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The selected device's track on one day (today, or the day the date button picks). */
public class DeviceHistory extends Activity implements ServerRequest.RequestCallback {
	/**
	 * Shared with the picker, which writes the chosen date into this same object; only its date
	 * part is used.
	 */
	private Calendar day = Calendar.getInstance();
	private Button dateButton;
	private BaiduMap baiduMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.History);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		baiduMap = ((MapView) findViewById(R.id.bmapsView)).getMap();
		dateButton = (Button) findViewById(R.id.button_date);
		dateButton.setVisibility(View.VISIBLE);
		dateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtil.pickDay(DeviceHistory.this, day, new Runnable() {
					public void run() {
						loadHistory();
					}
				});
			}
		});
		loadHistory();
	}

	private void loadHistory() {
		String date = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
		dateButton.setText(date);
		// Cleared before the request, so the previous day's track is gone even when the new reply
		// fails.
		baiduMap.clear();
		ServerRequest request = new ServerRequest(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		// Start and End cover the chosen day from its first second to its last, both built from
		// the same yyyy-MM-dd date.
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
				List<LatLng> points = new ArrayList<LatLng>();
				// Every point also goes into the bounds, so the camera can later be fitted to the
				// whole track.
				LatLngBounds.Builder bounds = new LatLngBounds.Builder();
				for (int i = 0; i < array.length(); i++) {
					LatLng point = new LatLng(array.getJSONObject(i).getDouble("lat"), array.getJSONObject(i).getDouble("lng"));
					points.add(point);
					bounds.include(point);
				}
				// A line needs at least two points; with one point only the markers are drawn,
				// both at the same place.
				if (points.size() > 1) {
					baiduMap.addOverlay(new PolylineOptions().points(points).color(Color.rgb(0, 102, 255)).width(5));
				}
				baiduMap.addOverlay(new MarkerOptions().position(points.get(0)).title(getString(R.string.start)));
				baiduMap.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).title(getString(R.string.end)));
				// Moves the camera so that every track point is in view.
				baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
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
