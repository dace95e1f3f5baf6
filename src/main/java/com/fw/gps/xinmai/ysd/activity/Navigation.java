/*
 * Shows the selected device and the phone on a Baidu map, and opens driving directions between
 * them. onCreate wires the views, sets up a LocationClient that starts in onResume and stops in
 * onPause, and sends one GetTracking request for the device. Its reply (onResult) fills
 * carLocation, and each phone fix (onReceiveLocation) fills personLocation. Both then call
 * showLocations, which redraws from whatever is known. navigate needs both positions and hands
 * them to the Baidu Map app through an intent URI.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.xinmai.ysd.R;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The car and the phone on the map with the distance between them; the button starts driving
 * directions to the car in the Baidu Map app.
 */
public class Navigation extends Activity implements ServerRequest.RequestCallback, BDLocationListener {
	private BaiduMap baiduMap;
	private LocationClient locationClient;
	/**
	 * Null until a GetTracking reply with state 0 arrives, and never reset after that.
	 */
	private LatLng carLocation;
	/**
	 * Null until the first location fix, then replaced by every later fix.
	 */
	private LatLng personLocation;
	private TextView distanceText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map);
		((TextView) findViewById(R.id.textView_Title)).setText(R.string.Navigation);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		baiduMap = ((MapView) findViewById(R.id.bmapsView)).getMap();
		distanceText = (TextView) findViewById(R.id.textView_total);
		distanceText.setVisibility(View.VISIBLE);
		Button navigateButton = (Button) findViewById(R.id.btn_ok);
		navigateButton.setText(R.string.navigate);
		navigateButton.setVisibility(View.VISIBLE);
		navigateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navigate();
			}
		});
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll is Baidu's latitude/longitude system, the one the map draws in, so the phone
		// marker and the distance share the car's coordinate system.
		option.setCoorType("bd09ll");
		// Asks for a fix every 10,000 ms, so while the screen is resumed the map and distance are
		// redrawn about every 10 seconds.
		option.setScanSpan(10000);
		locationClient.setLocOption(option);

		ServerRequest request = new ServerRequest(this, 0, true, "GetTracking");
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("DeviceID", AppSession.getInstance(this).getSelectedDeviceId());
		data.put("Model", 0);
		data.put("TimeZones", AppSession.getInstance(this).getTimeZone());
		// Asks for the device position in Baidu map coordinates, to match the bd09ll fixes of the
		// phone.
		data.put("MapType", "Baidu");
		data.put("Language", getResources().getConfiguration().locale.getLanguage());
		request.setCallback(this);
		request.send(data);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Location updates run only while the screen is visible; onPause stops them again.
		locationClient.start();
	}

	@Override
	protected void onPause() {
		locationClient.stop();
		super.onPause();
	}

	@Override
	public void onResult(String method, int tag, String result) {
		try {
			JSONObject json = new JSONObject(result);
			// Any non-zero state leaves carLocation null, so only the phone is drawn and the
			// navigate button does nothing.
			if (json.getInt("state") == 0) {
				carLocation = new LatLng(json.getDouble("lat"), json.getDouble("lng"));
				showLocations();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			// A malformed reply is only logged, and the car marker never appears.
			e.printStackTrace();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		personLocation = new LatLng(location.getLatitude(), location.getLongitude());
		showLocations();
	}

	/** Marks what is known and, with both, fits them and shows the distance. */
	private void showLocations() {
		// clear() removes every overlay, so the markers are rebuilt from scratch on each call
		// instead of piling up, one per 10-second fix.
		baiduMap.clear();
		// Both callers set a position before calling, so at least one point is always included;
		// with a single point the bounds shrink to it.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (carLocation != null) {
			baiduMap.addOverlay(new MarkerOptions().position(carLocation).title(AppSession.getInstance(this).getSelectedDeviceName()));
			bounds.include(carLocation);
		}
		if (personLocation != null) {
			baiduMap.addOverlay(new MarkerOptions().position(personLocation));
			bounds.include(personLocation);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds.build()));
		if (carLocation != null && personLocation != null) {
			double distance = DistanceUtil.getDistance(carLocation, personLocation);
			// Shows metres below 1000 and whole kilometres otherwise, both truncated: 850.7 gives
			// 850m, 999.9 gives 999m, and 2480 gives 2km.
			distanceText.setText(getString(R.string.distance_between_you_and_car) + " "
					+ (distance < 1000 ? (int) distance + "m" : (int) (distance / 1000) + "km"));
		}
	}

	private void navigate() {
		// Tapping before both positions are known does nothing and shows no message.
		if (personLocation == null || carLocation == null) {
			return;
		}
		try {
			// Builds a Baidu Map intent URI with the phone as origin and the car as destination.
			// The destination is named by the URI-encoded device name, the mode is driving, and
			// the intent targets the Baidu Map package.
			Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"
					+ personLocation.latitude + "," + personLocation.longitude + "|name:我的位置&destination=latlng:" + carLocation.latitude + "," + carLocation.longitude + "|name:"
					+ Uri.encode(AppSession.getInstance(this).getSelectedDeviceName()) + "&mode=driving&src=Demo|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
			// Throws NameNotFoundException when Baidu Map is not installed. This check must stay
			// before startActivity, so that the catch shows the toast instead of starting an
			// intent nothing can handle.
			getPackageManager().getPackageInfo("com.baidu.BaiduMap", 0);
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			Toast.makeText(this, "要实现人车导航，请先安装百度地图", 3000).show();
		} catch (URISyntaxException e) {
			// The error is only logged, and the tap then has no effect.
			e.printStackTrace();
		}
	}
}
