/*
 * Checks the live tracking screen: the car's popup text, its resolved address, and the map's
 * centre. When the phone reports a position, the screen shows the car-to-person distance. A
 * location button cycles what the map follows. The screen also has zoom and map-type controls,
 * hands off to an external navigation app, opens the panorama screen, and refreshes on demand.
 * Helpers let tests fake a phone position fix and the presence of the navigation app. The popup is
 * read from the map view's second child once it exists.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.fw.gps.xinmai.ysd.activity.DeviceTracking;
import com.fw.gps.xinmai.ysd.activity.PanoView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.TrackingServer;

public class DeviceTrackingTest extends AppTest {
	static String text(DeviceTracking screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static TextView popup(DeviceTracking screen) {
		MapView map = (MapView) screen.findViewById(R.id.bmapsView);
		// The popup counts as shown once the map view has exactly two children; its text sits in
		// the second child.
		waitFor(() -> map.getChildCount() == 2);
		return (TextView) map.getChildAt(1).findViewById(R.id.textcache);
	}

	static void fix(Activity screen, double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// a new fix comes each scan span (10 s)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) screen.getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	static void installMapApp(Activity screen) {
		PackageInfo mapApp = new PackageInfo();
		mapApp.packageName = "com.baidu.BaiduMap";
		// Registering the package is enough for the navigation buttons to start directions instead
		// of showing the install toast.
		shadowOf(screen.getPackageManager()).installPackage(mapApp);
	}

	@Test
	public void theCarAndThePersonShowOnTheMap() throws Exception {
		login(1, "demo", "123456");
		DeviceTracking screen = start(DeviceTracking.class);
		assertEquals("Truck A GPS Moving 45\nICCID:8986001\n2026-12-01 10:30:00\nSpeed:45.0Km/h  Course:East",
				popup(screen).getText().toString());
		waitFor(() -> text(screen, R.id.textView_address).equals("Truck A:Tiananmen Square"));
		BaiduMap map = ((MapView) screen.findViewById(R.id.bmapsView)).getMap();
		assertEquals(39.9087, map.getMapStatus().target.latitude, 1e-9);
		// The distance bar stays hidden until the phone has a position.
		assertEquals(View.GONE, screen.findViewById(R.id.linearLayout_distance).getVisibility());

		fix(screen, 39.9200, 116.4100);
		waitFor(() -> screen.findViewById(R.id.linearLayout_distance).getVisibility() == View.VISIBLE);
		// The first fix is about 1.6 km from the car, which is shown as "1km".
		assertEquals("Distance to the car: 1km", text(screen, R.id.textView_distance));
		fix(screen, 39.9100, 116.3975);
		// The second fix has the car's longitude and is 0.0013 degrees of latitude north of it,
		// about 144 m away.
		waitFor(() -> text(screen, R.id.textView_distance).equals("Distance to the car: 144m"));
		// Moving the person replaces their marker instead of adding one, so there is still one
		// overlay.
		assertEquals(1, map.getOverlays().size());

		// follow the person, then the car, then both
		click(screen, R.id.button_location);
		// The first press centres on the person at zoom 15, the second on the car, and the third
		// on the midpoint of the two latitudes.
		assertEquals(39.9100, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(15, map.getMapStatus().zoom, 0);
		click(screen, R.id.button_location);
		assertEquals(39.9087, map.getMapStatus().target.latitude, 1e-9);
		click(screen, R.id.button_location);
		assertEquals((39.9087 + 39.9100) / 2, map.getMapStatus().target.latitude, 1e-9);

		for (int i = 0; i < 20; i++) {
			click(screen, R.id.button_zoomin);
		}
		// Twenty presses reach the highest zoom level, where the zoom-in button is disabled.
		assertFalse(screen.findViewById(R.id.button_zoomin).isEnabled());
		click(screen, R.id.checkBox_maptype);
		assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());

		click(screen, R.id.button_carandperson);
		assertEquals("要实现人车导航，请先安装百度地图", ShadowToast.getTextOfLatestToast());
		// with the map app installed, the tap starts its driving directions
		installMapApp(screen);
		click(screen, R.id.button_carandperson);
		assertEquals("com.baidu.BaiduMap", shadowOf(screen).getNextStartedActivity().getPackage());
		click(screen, R.id.btn_panoview);
		assertEquals(PanoView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// refresh asks at once
		TrackingServer.data().getJSONArray("devices").getJSONObject(0).getJSONObject("position").put("course", 200);
		click(screen, R.id.button_refresh);
		// After a refresh, a course of 200 is shown as South.
		waitFor(() -> popup(screen).getText().toString().endsWith("Course:South"));
	}

	@Test
	public void offlineAndParkedTimesAreBrokenIntoDaysHoursMinutes() {
		login(1, "demo", "123456");
		session().setSelectedDeviceId(103);
		// Device 103 is offline and device 102 is parked, and each duration is written with day,
		// hour and minute parts, leaving out the parts that are zero.
		assertTrue(popup(start(DeviceTracking.class)).getText().toString().endsWith("\nOffline:1d2h5min"));
		session().setSelectedDeviceId(102);
		assertTrue(popup(start(DeviceTracking.class)).getText().toString().endsWith("\nParked:1h15min"));
	}
}
