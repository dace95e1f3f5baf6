/*
 * Shows and edits the selected device's circular geofence on a Baidu map. Tag 0 marks the
 * GetGeofence load and tag 1 the SaveGeofence save, and onResult branches on the tag. Saving sends
 * the map's current centre and the typed radius. Any reply to a save, success or not, triggers a
 * fresh load, so the drawn circle always comes from the server. A load with state 0 redraws the
 * circle, centres the map on it and writes the radius back into the edit box.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** The selected device's circular fence; saving sets it at the map's centre. */
public class DeviceZone extends Activity implements ServerRequest.RequestCallback {
	private BaiduMap baiduMap;
	private EditText radiusEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.Electronic);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		baiduMap = ((MapView) findViewById(R.id.bmapsView)).getMap();
		radiusEdit = (EditText) findViewById(R.id.editText_radius);
		radiusEdit.setVisibility(View.VISIBLE);
		Button saveButton = (Button) findViewById(R.id.btn_ok);
		saveButton.setText(R.string.save);
		saveButton.setVisibility(View.VISIBLE);
		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String radius = radiusEdit.getText().toString().trim();
				// Rejects an empty or non-positive radius before anything is sent.
				if (radius.length() == 0 || Integer.parseInt(radius) <= 0) {
					Toast.makeText(DeviceZone.this, R.string.radius_empty, 3000).show();
					return;
				}
				// The fence centre is wherever the map camera points, so the user places it by
				// panning the map.
				LatLng center = baiduMap.getMapStatus().target;
				ServerRequest request = new ServerRequest(DeviceZone.this, 1, true, "SaveGeofence");
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("DeviceID", AppSession.getInstance(DeviceZone.this).getSelectedDeviceId());
				data.put("Lat", center.latitude);
				data.put("Lng", center.longitude);
				data.put("Radius", Integer.parseInt(radius));
				request.setCallback(DeviceZone.this);
				request.send(data);
			}
		});
		loadFence();
	}

	private void loadFence() {
		ServerRequest request = new ServerRequest(this, 0, true, "GetGeofence");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			// The save branch handles every state itself, so a save reply never reaches the load
			// branch's drawing code.
			if (tag == 1) {
				Toast.makeText(this, state == 0 ? R.string.saved : R.string.getdataerror, 3000).show();
				loadFence();
			} else if (state == 0) {
				LatLng center = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
				// Cleared so that only the current fence is drawn after each reload.
				baiduMap.clear();
				baiduMap.addOverlay(new CircleOptions().center(center).radius(json.getInt("radius"))
						.fillColor(Color.argb(60, 255, 152, 0)));
				// Centres on the fence at a fixed zoom of 15, whatever its radius.
				baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
						.target(center).zoom(15).build()));
				radiusEdit.setText(json.getString("radius"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
