/*
 * Shows a Baidu street-view panorama at the selected device's last position. onCreate sends the
 * same GetTracking request as the navigation screen, and onResult points the PanoramaView at the
 * returned coordinates.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Toast;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** The street view at the selected device's position. */
public class PanoView extends Activity implements ServerRequest.RequestCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panoview);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ServerRequest request = new ServerRequest(this, 0, true, "GetTracking");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("Model", 0);
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		data.put("MapType", "Baidu");
		data.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// On state 0 the panorama is set with longitude before latitude, the argument order
			// setPanorama takes; swapping them would look up a different place.
			if (json.getInt("state") == 0) {
				((PanoramaView) findViewById(R.id.panorama)).setPanorama(json.getDouble("lng"), json.getDouble("lat"));
			} else {
				// Any non-zero state leaves the panorama empty and only shows the toast.
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
