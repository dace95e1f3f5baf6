/*
 * Shows one tracked device and the phone's own position on a Baidu map, polls the server for the
 * device's latest fix and its street address, and keeps the map, the info popup, the connecting
 * line and the distance label current. While resumed, a background thread posts a tick each second
 * to countdownHandler, which sends requestTracking whenever the countdown reaches zero. The reply
 * arrives in onResult, which fills deviceInfo and posts to updateHandler to redraw. The phone's
 * fixes arrive separately in PositionListener. followMode, cycled by the location button, decides
 * whether the camera follows the person, follows the car, or fits both points.
 */
package com.fw.gps.xinmai.ysd.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.DeviceInfo;
import com.fw.gps.util.AppSession;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.ServerRequest.RequestCallback;
import com.fw.gps.util.TrackingResources;
import com.fw.gps.xinmai.ysd.R;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTracking extends Activity implements RequestCallback {

	/**
	 * Shows the seconds left before the next poll, rewritten on every tick.
	 */
	private TextView timeoutText;
	
	private ImageView carMarker;
	private DeviceInfo deviceInfo;
	private TextView addressText;
	
	/**
	 * Both points stay null until their first fix arrives; drawRoute, updateDistance, fitBounds
	 * and the follow logic all check for null first.
	 */
	private LatLng personLocation;
	private LatLng carLocation;
	
	
	private int deviceId = 0;
	private MapView mapView = null;
	
	/**
	 * One tick is posted per second, so polls are refreshInterval seconds apart; countdown is the
	 * number of ticks left before the next poll.
	 */
	private int refreshInterval = 15;
	private int countdown = refreshInterval;
	public PositionListener positionListener = new PositionListener();
	
	Overlay routeOverlay;
	LocationClient locationClient;
	
	boolean centerRequested = false;
	/**
	 * Set in onCreate so that the first tracking reply in follow mode 0 fits the view to both
	 * points; updateHandler clears it after every reply.
	 */
	boolean fitPending = false;
	private Thread refreshThread = null;
	private BaiduMap baiduMap;
	private TextView popupText = null;
	private View popupView = null;
	
	private int followMode = 0; // 0: All 1: Person 2: Car
	
	Button locationButton;
	
	/**
	 * Read by PositionListener to tell whether a fix arrived while the activity was paused.
	 */
	private boolean isResumed = false;
	
	/**
	 * Each message is one tick. For example, onResume sets countdown to 1, so the first tick
	 * decrements it to 0, sends a poll and resets it to 15; the label then shows 15 with the
	 * number put in place of "#n".
	 */
	private Handler countdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				countdown--;
				if (countdown <= 0) {
					requestTracking();
					countdown = refreshInterval;

				}
				timeoutText.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		fitPending = true;
		setContentView(R.layout.devicetracking);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceTracking.this.finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting countdown to 1 makes the tick sent next reach zero at once. The flags
				// make the next tracking request carry true and make the address label show
				// loading again.
				needTrackingRequest  = true;
				needAddressRequest = true;
				countdown = 1;
				countdownHandler.sendEmptyMessage(0);
			}
		});
		addressText = (TextView) findViewById(R.id.textView_address);
		addressText.setText(AppSession.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		timeoutText = (TextView) findViewById(R.id.textView_timeout);

		mapView = (MapView) findViewById(R.id.bmapsView);
		baiduMap = mapView.getMap();
		mapView.showScaleControl(true);
		mapView.showZoomControls(false);
		MapStatus.Builder builder = new MapStatus.Builder();
		// Default camera, used until the first fix.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		deviceId = AppSession.getInstance(this).getSelectedDeviceId();
		
		locationClient = new LocationClient(getApplicationContext());
		locationClient.registerLocationListener(positionListener);
		LocationClientOption coption = new LocationClientOption();
		coption.setOpenGps(true);
		// bd09ll matches the Baidu map's coordinate system, so phone and car positions can share
		// the map. The scan span asks for a fix about every 10000 ms.
		coption.setCoorType("bd09ll");
		coption.setScanSpan(10000);
		locationClient.setLocOption(coption);
		baiduMap.setMyLocationEnabled(true);

		baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

			}

			@Override
			public void onMapStatusChangeStart(MapStatus mapStatus) {

			}

			@Override
			public void onMapStatusChange(MapStatus mapStatus) {

			}

			// In follow modes 1 and 2, any pan that leaves the map centred elsewhere is pulled
			// back to the followed point. The centre is the status target, compared exactly.
			@Override
			public void onMapStatusChangeFinish(MapStatus mapStatus) {
				LatLng centerLatLng = mapStatus.target;
				if (followMode == 1) {
					
					if (personLocation == null) {
						return;
					}
					if (centerLatLng.latitude != personLocation.latitude || centerLatLng.longitude != personLocation.longitude) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(personLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				} else if (followMode == 2) {
					if (carLocation == null) {
						return;
					}
					if (centerLatLng.latitude != carLocation.latitude || centerLatLng.longitude != carLocation.longitude) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(carLocation);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
				}
			}
		});

		findViewById(R.id.button_zoomin).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Disables the zoom-in button once the maximum level is reached. Any zoom in
				// re-enables zoom out, and the zoom-out handler below mirrors this.
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom + 1));
				if (baiduMap.getMapStatus().zoom >= baiduMap.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		findViewById(R.id.button_zoomout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				baiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(baiduMap.getMapStatus().zoom - 1));
				if (baiduMap.getMapStatus().zoom <= baiduMap.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		findViewById(R.id.btn_panoview).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceTracking.this, PanoView.class));
			}
		});
		updateDistance();
		locationButton = (Button) findViewById(R.id.button_location);
		locationButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cycles 0 → 1 → 2 → 0. Entering mode 1 or 2 jumps to zoom 15 on that point when
				// it is known. Returning to mode 0 fits both points.
				if (followMode == 0) {
					if (personLocation != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(personLocation).zoom(15.0f);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					followMode = 1;
					locationButton.setBackgroundResource(R.drawable.location_person);
				} else if (followMode == 1) {
					if (carLocation != null) {
						MapStatus.Builder builder = new MapStatus.Builder();
						builder.target(carLocation).zoom(15.0f);
						baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
					}
					followMode = 2;
					locationButton.setBackgroundResource(R.drawable.location_car);
				} else if (followMode == 2) {
					followMode = 0;
					locationButton.setBackgroundResource(R.drawable.location_normal);
					fitBounds();
				}
				
			}
		});
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				} else {
					baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});
		
		// Login type 1 hides the navigation button; its listener is still attached.
		if (AppSession.getInstance(this).getLoginType() == 1) {
			findViewById(R.id.button_carandperson).setVisibility(View.GONE);
		}
		((Button) findViewById(R.id.button_carandperson)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					
					// Navigation needs both ends: the person is the origin and the car is the
					// destination.
					if (personLocation == null || carLocation == null) {
						return;
					}

					// Parses an intent: URI for driving directions. The device name is URI-encoded
					// because it goes into the query string. A malformed URI throws
					// URISyntaxException, which is caught below.
					Intent intent = Intent.getIntent("intent://map/direction?origin=latlng:"
							+ personLocation.latitude + "," + personLocation.longitude + "|name:我的位置&destination=latlng:" + carLocation.latitude + "," + carLocation.longitude + "|name:"
							+ Uri.encode(AppSession.getInstance(DeviceTracking.this).getSelectedDeviceName()) + "&mode=driving&src=Demo|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");

					// The directions intent names the Baidu Map package, so it is launched only
					// when that package is installed; otherwise the user gets a toast.
					if (isPackageInstalled("com.baidu.BaiduMap")) {
						startActivity(intent); 
					} else {
						Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装百度地图", 3000).show();
						Log.e("GasStation", "没有安装百度地图客户端");
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
				
				
			}
		});
		
	}

	/**
	 * Treats the package as installed when the package manager knows it.
	 */
	private boolean isPackageInstalled(String packagename) {
		try {
			return getPackageManager().getPackageInfo(packagename, 0) != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private void updateDistance() {
		// The distance row is hidden unless both points are known and the person's coordinates are
		// neither 0 nor -1.
		if (!(carLocation != null && personLocation != null && personLocation.latitude != 0 && personLocation.longitude != 0 && personLocation.latitude != -1 && personLocation.longitude != -1)) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
		}
		// Distance in metres. For example, 850 shows "850m", while 2750 shows 2750 / 1000
		// truncated to "2km". Anything above 3,000,000 m hides the row.
		double distance = DistanceUtil.getDistance(carLocation, personLocation);
		if (distance <= 3000000) {
			if (distance < 1000) {
				((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int)distance + "m");
			} else {
				((TextView) findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) + " " + (int)(distance / 1000) + "km");
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}
	/**
	 * Removes the previous line before adding a new one, so at most one car-to-person line is on
	 * the map.
	 */
	public void drawRoute() {
		if (carLocation == null || personLocation == null) {
			return;
		}
		if (routeOverlay != null) {
			routeOverlay.remove();
		}
		
		List<LatLng> polylines = new ArrayList<LatLng>();
		polylines.add(carLocation);
		polylines.add(personLocation);
		
		PolylineOptions polylineOptions = new PolylineOptions().points(polylines).color(Color.rgb(0, 255, 51)).width(5);
		routeOverlay = baiduMap.addOverlay(polylineOptions);
	}
	
	/**
	 * Includes only the points that are known; it is called when follow mode returns to 0 and on
	 * reply redraws in that mode.
	 */
	private void fitBounds() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (personLocation != null) {
			builder.include(personLocation);
		}
		if (carLocation != null) {
			builder.include(carLocation);
		}
		baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}
	
	private boolean needTrackingRequest = true;
	/**
	 * Request id 0 routes the reply to the tracking branch of onResult. needTrackingRequest is
	 * true only for the first request and for the request made after the refresh button; after
	 * that it is false.
	 */
	private void requestTracking() {
		ServerRequest getRequest = new ServerRequest(this, 0, needTrackingRequest, "GetTracking");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("Model", 0);
		parameters.put("TimeZones",AppSession.getInstance(this).getTimeZone());
		parameters.put("MapType", "Baidu");
		parameters.put("Language", getResources().getConfiguration().locale.getLanguage());
		getRequest.setCallback(this);
		getRequest.send(parameters);
		needTrackingRequest = false;
	}
	
	private boolean needAddressRequest = true;
	/**
	 * Called on every tracking redraw; the label is reset to loading only while needAddressRequest
	 * is set (at start and after a manual refresh).
	 */
	private void requestAddress(double lat, double lng) {
		if (needAddressRequest) {
			addressText.setText(AppSession.getInstance(this).getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));
		}
		
		// Request id 1 routes the reply to the address branch of onResult. Id 0 is used for
		// tracking.
		ServerRequest getRequest = new ServerRequest(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("Lat", String.valueOf(lat));
		parameters.put("Lng", String.valueOf(lng));
		parameters.put("MapType", "Baidu");
		parameters.put("Language", getResources().getConfiguration().locale.getLanguage());
		getRequest.setCallback(this);
		getRequest.send(parameters);
		needAddressRequest = false;
	}
	
	@Override
	protected void onDestroy() {
		mapView.clearAnimation();
		mapView.onDestroy();
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		// Clearing isResumed lets PositionListener stop the client if a fix still arrives. The
		// interrupt ends the tick thread, because its sleep throws.
		isResumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapView.onPause();
		if (locationClient != null) {
			locationClient.stop();
		}
		super.onPause();
	}



	@Override
	protected void onResume() {
		isResumed = true;
		// Re-reads the selection, so a device chosen while this screen was paused is the one
		// polled.
		deviceId = AppSession.getInstance(this).getSelectedDeviceId();
		// Countdown 1 plus one tick sends a poll immediately on resume.
		countdown = 1;
		countdownHandler.sendEmptyMessage(0);
		// Posts a tick each second. Once the thread is interrupted, sleep throws
		// InterruptedException, which leaves the loop and ends run.
		refreshThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start();

		mapView.onResume();
		if (locationClient != null) {
			locationClient.start();
		}
		super.onResume();
	}

	/**
	 * Redraws everything that depends on the car: the marker, the popup text, the camera, the line
	 * and the distance.
	 */
	private Handler updateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// When a reply's state was not 0, deviceInfo still holds the previous fix, and
				// that fix is redrawn. Before any fix it is null, and the exception is caught
				// below.
				requestAddress(deviceInfo.lat, deviceInfo.lng);
				carLocation =  new LatLng(deviceInfo.lat, deviceInfo.lng);
				
				// The icon depends on the course, parsed as an integer, and on the status.
				Drawable carImage = getResources().getDrawable(TrackingResources.getCarIcon(
						Integer.parseInt(deviceInfo.course), deviceInfo.status));
				// mapMode layout pins the marker to carLocation, so it moves with the map.
				MapViewLayoutParams lp = new MapViewLayoutParams.Builder()
				.position(carLocation)
				.align(4, 32)
				.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
				// The marker view is added once and only repositioned afterwards.
				if (carMarker == null) {
					carMarker = new ImageView(DeviceTracking.this);
					carMarker.setImageDrawable(carImage);
					mapView.addView(carMarker, lp);
				} else {
					carMarker.setImageDrawable(carImage);
					mapView.updateViewLayout(carMarker, lp);
				}

				String alarmText = "";
				// Status codes 0–4 pick a label followed by statusText; any other code leaves the
				// alarm text empty.
				switch (deviceInfo.status) {
				case 0:
					alarmText = getResources().getString(R.string.notenabled) + " " +deviceInfo.statusText;
					break;
				case 1:
					alarmText = getResources().getString(R.string.movement) + " "+ deviceInfo.statusText;
					break;
				case 2:
					alarmText = getResources().getString(R.string.stationary) + " "+ deviceInfo.statusText;
					break;
				case 3:
					alarmText = getResources().getString(R.string.offline) + " "+ deviceInfo.statusText;
					break;
				case 4:
					alarmText = getResources().getString(R.string.arrears) +  " "+deviceInfo.statusText;
					break;
				}
				String type = "";
				// Codes 0, 1, 2, 4 and 5 name the positioning source; any other code leaves the
				// type empty.
				switch (deviceInfo.locationType) {
				case 0:
					type = "LBS";
					break;
				case 1:
					type = "GPS";
					break;
				case 2:
					type = "WIFI";
					break;
				case 4:
					type = "北斗";
					break;
				case 5:
					type = "GLONASS";
					break;
				}
				String text = deviceInfo.name + (" " + type) + (" " + alarmText) + 
						(TextUtils.isEmpty(deviceInfo.iccid) ? "" : ("\nICCID:" + deviceInfo.iccid)) +
						(TextUtils.isEmpty(deviceInfo.vin) ? "" : ("\nVIN:" + deviceInfo.vin)) + "\n" + deviceInfo.positionTime
						+ "\n" + getResources().getString(R.string.speed) + ":"
						+ deviceInfo.speed
						+ "Km/h  "
						+ getResources().getString(R.string.course) + ":"
						+ getResources().getString(TrackingResources.getCourseName(Integer.parseInt(deviceInfo.course)));
				if (deviceInfo.status == 3 && deviceInfo.offlineTime != null && deviceInfo.offlineTime.length() > 0) {
					// offlineTime is in minutes and 1440 is minutes per day, so day_total holds
					// whole days. For example, 1565 gives 1 day, (1565 - 1440) / 60 = 2 hours and
					// 1565 - 1440 - 120 = 5 minutes.
					int day_total = Integer.parseInt(deviceInfo.offlineTime) / 1440;
					int minute_total = Integer.parseInt(deviceInfo.offlineTime);
					int hour = (minute_total - day_total * 24 * 60) / 60;
					int minute = Integer.parseInt(deviceInfo.offlineTime) - day_total * 24 * 60 - hour * 60;
					// 60 days is 86400 minutes; at that point a fixed label replaces the count.
					if (day_total >= 60) {
						text += "\n" + getResources().getString(R.string.offline_60_day);
					} else {
						// Days appear only when above 0, hours when hours or days are above 0, and
						// minutes always. For example, 45 shows only 45 minutes, and 125 shows 2
						// hours and 5 minutes.
						text += "\n" + getResources().getString(R.string.offline) + ":" + (day_total > 0 ? day_total + getResources().getString(R.string.day) : "") + (hour > 0 || day_total > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute);
					}
				} else if (deviceInfo.isStop && deviceInfo.stopTime != null && deviceInfo.stopTime.length() > 0) {
					int day_total = Integer.parseInt(deviceInfo.stopTime) / 1440;
					int minute_total = Integer.parseInt(deviceInfo.stopTime);
					int hour = (minute_total - day_total * 24 * 60) / 60;
					int minute = Integer.parseInt(deviceInfo.stopTime) - day_total * 24 * 60 - hour * 60;
					text += "\n" + getResources().getString(R.string.parkingTime) + ":" + (day_total > 0 ? day_total + getResources().getString(R.string.day) : "") + (hour > 0 || day_total > 0 ? hour + getResources().getString(R.string.hour) : "") + minute + getResources().getString(R.string.minute);
				}
				
				
				// Raises the popup 10 dp above the car point so it sits over the marker.
				int offset = dpToPx(10);
				MapViewLayoutParams lp2 = new MapViewLayoutParams.Builder()
				.position(carLocation)
				.yOffset(-offset)
				.align(4, 16)
				.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();

				if (popupView == null) {
					popupView = getLayoutInflater().inflate(R.layout.pop_view, null);
					popupText = (TextView) popupView.findViewById(R.id.textcache);

					popupText.setText(text);
					mapView.addView(popupView, lp2);
				} else {
					popupText.setText(text);
					mapView.updateViewLayout(popupView, lp2);
				}

				// Mode 2 recenters on the car each update. Mode 0 fits both points only on the
				// first reply or when centerRequested is set. In mode 1 the camera is moved by
				// PositionListener instead.
				if (followMode == 2) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(carLocation);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else if (followMode == 0 && (centerRequested || fitPending)) {
					centerRequested = false;
					fitBounds();
				}
				// Cleared after each update, so later polls in mode 0 keep whatever view the user
				// has.
				fitPending = false;

				// Runs after carLocation is replaced, so the line and distance use the new fix.
				drawRoute();
				updateDistance();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onResult(String method, int requestId, String response) {
		// Id 0 is a tracking reply; any other id is treated as an address reply.
		if (requestId == 0) {
			try {
				JSONObject jObject = new JSONObject(response);
				int state = jObject.getInt("state");
				if (state == 0) {
					// A fresh object is built for each successful reply. A missing required field
					// throws JSONException before updateHandler is posted, so that reply is not
					// drawn.
					deviceInfo = new DeviceInfo();
					deviceInfo.deviceId = AppSession.getInstance(this).getSelectedDeviceId();
					deviceInfo.name = AppSession.getInstance(this).getSelectedDeviceName();
					deviceInfo.positionTime = jObject.getString("positionTime");
					deviceInfo.lng = Double.parseDouble(jObject.getString("lng"));
					deviceInfo.lat = Double.parseDouble(jObject.getString("lat"));
					deviceInfo.course = jObject.getString("course");
					deviceInfo.speed =  Double.parseDouble(jObject.getString("speed"));
					deviceInfo.isStop = jObject.getInt("isStop") == 1;
					// stm and ofl are optional; when absent, stopTime and offlineTime stay unset,
					// and the duration lines above are skipped.
					try {
						deviceInfo.stopTime = jObject.getString("stm");
					} catch (Exception e) {
						
					}
					try {
						deviceInfo.offlineTime = jObject.getString("ofl");
					} catch (Exception e) {
						
					}
					deviceInfo.locationType = jObject.getInt("isGPS");
					deviceInfo.statusText = "";
					// status may be "code-text". For example, "1-abc" gives status 1 and
					// statusText "abc". "2-" splits to just "2", because trailing empty strings
					// are dropped, so statusText stays empty.
					if (jObject.getString("status").indexOf("-") >= 0) {
						String[] status_msg = jObject.getString("status").split("-");
						deviceInfo.status = Integer.parseInt(status_msg[0]);
						if (status_msg.length > 1) {
							deviceInfo.statusText = status_msg[1];
						}
					} else {
						deviceInfo.status = jObject.getInt("status");
					}
					deviceInfo.iccid = jObject.getString("ICCID");
					deviceInfo.vin = jObject.getString("VIN");
				}
				updateHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// An empty address reply leaves the label as it was, for example still showing
			// loading.
			if (response.length() > 0) {
				addressText.setText(AppSession.getInstance(this).getSelectedDeviceName() + ":" + response);
			}
			
		}
	}
	
	 /**
	  * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
	  * 2.75 gives 27.5 + 0.5, which becomes 28.
	  */
	 public int dpToPx(float dp) {
		    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		    int px =(int) (dp * displayMetrics.density + 0.5f);
		    return px;
		 }
	 
	/**
	 * Receives the phone's fixes from locationClient, about every 10 s while started.
	 */
	public class PositionListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}

			// Feeds the map's own my-location indicator, which was enabled in onCreate.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius()).direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			baiduMap.setMyLocationData(locData);

			personLocation = new LatLng(location.getLatitude(),
					location.getLongitude());
			// A fix that lands after onPause stops the client instead of touching the map;
			// onResume starts it again.
			if (isResumed) {
				if (followMode == 1) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(personLocation);
					baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}
				
				drawRoute();
				updateDistance();
			} else {
				if (locationClient != null) {
					locationClient.stop();
				}
			}

		}
	}
}
