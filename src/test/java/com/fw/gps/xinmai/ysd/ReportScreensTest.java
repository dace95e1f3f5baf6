/*
 * Checks the history, parking, mileage and geofence screens against one day of server data.
 * Results are read from the map stub's overlays and status or from list rows. Each test logs in,
 * opens its screen through the home entry and picks dates through the screen's DatePickerDialog.
 * pickDay idles the main looper after confirming, so the screen's reaction to the date has run
 * before the asserts.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.xinmai.ysd.activity.DeviceHistory;
import com.fw.gps.xinmai.ysd.activity.DeviceZone;
import com.fw.gps.xinmai.ysd.activity.MileageCount;
import com.fw.gps.xinmai.ysd.activity.Parking;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ReportScreensTest extends AppTest {
	/** Picks the day (month from 0) with the screen's date button. */
	static void pickDay(Activity screen, int button, int year, int month, int day) {
		// The click must open the dialog first, because getLatestDialog returns whichever dialog
		// was shown last. updateDate then fills it, and the positive button confirms it.
		click(screen, button);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static BaiduMap map(Activity screen) {
		// The map stub's BaiduMap keeps overlays and status instead of drawing, so tests inspect
		// them through this object.
		return ((MapView) screen.findViewById(R.id.bmapsView)).getMap();
	}

	@Test
	public void historyDrawsTheDaysTrack() {
		login(1, "demo", "123456");
		DeviceHistory screen = start(DeviceHistory.class, AccountScreensTest.fromHome("History"));
		// Before a day is picked the screen finds nothing and shows no_result.
		waitForToast(R.string.no_result);
		// Month 11 counted from 0 is December, so this picks 2026-12-01.
		pickDay(screen, R.id.button_date, 2026, 11, 1);
		// Three overlays in insertion order: the track polyline first, then a marker at each end.
		waitFor(() -> map(screen).getOverlays().size() == 3);
		assertEquals(8, ((PolylineOptions) map(screen).getOverlays().get(0).options).points.size());
		assertEquals(39.9000, ((MarkerOptions) map(screen).getOverlays().get(1).options).position.latitude, 0);
		assertEquals(39.9200, ((MarkerOptions) map(screen).getOverlays().get(2).options).position.latitude, 0);
		// The centre latitude 39.91 lies midway between the end markers' 39.90 and 39.92, which is
		// what centring on the track's bounds gives when those are its extremes.
		assertEquals(39.9100, map(screen).getMapStatus().target.latitude, 1e-9);
		// The visible bound must reach at least 116.41 east, so the track's eastern points stay on
		// screen.
		assertTrue(map(screen).getMapStatus().bound.northeast.longitude >= 116.4100);
	}

	@Test
	public void parkingListsTheDaysStops() {
		login(1, "demo", "123456");
		Parking screen = start(Parking.class, AccountScreensTest.fromHome("Parking"));
		waitForToast(R.string.no_result);
		pickDay(screen, R.id.button_date, 2026, 11, 1);
		// Each row shows start - end and the stop's length: 08:20 to 09:10 is 50min, and 09:30 to
		// 10:00 is 30min.
		assertEquals(Arrays.asList("2026-12-01 08:20:00 - 2026-12-01 09:10:00 50min",
				"2026-12-01 09:30:00 - 2026-12-01 10:00:00 30min"), AccountScreensTest.rows(screen, 2));
	}

	@Test
	public void mileageSumsEachDayAndTheRange() {
		login(1, "demo", "123456");
		MileageCount screen = start(MileageCount.class, AccountScreensTest.fromHome("Mileage"));
		// Seven rows are read for the range shown before any date is picked; the result is not
		// checked.
		AccountScreensTest.rows(screen, 7);
		// The end date is set first and then the start, giving the range 2026-12-01 to 2026-12-02.
		pickDay(screen, R.id.button_date_end, 2026, 11, 2);
		pickDay(screen, R.id.button_date, 2026, 11, 1);
		assertEquals(Arrays.asList("2026-12-01 2.82km", "2026-12-02 1.40km"), AccountScreensTest.rows(screen, 2));
		// The total is the sum of the day rows: 2.82 + 1.40 = 4.22km.
		assertEquals("Total 4.22km", ((TextView) screen.findViewById(R.id.textView_total)).getText().toString());
	}

	@Test
	public void zoneShowsTheFenceAndSavesANewOneAtTheMapCentre() {
		login(1, "demo", "123456");
		DeviceZone screen = start(DeviceZone.class, AccountScreensTest.fromHome("Geofence"));
		// The stored fence arrives as a single circle overlay of 500 m.
		waitFor(() -> map(screen).getOverlays().size() == 1);
		assertEquals(500, ((CircleOptions) map(screen).getOverlays().get(0).options).radius);
		// An empty radius is refused with radius_empty before anything is saved.
		type(screen, R.id.editText_radius, "");
		click(screen, R.id.btn_ok);
		waitForToast(R.string.radius_empty);
		// the person pans the map to where the fence goes
		map(screen).setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
				.target(new LatLng(39.95, 116.45)).build()));
		// The new fence's centre comes from the map status target set just above, as the reloaded
		// screen shows with latitude 39.95.
		type(screen, R.id.editText_radius, "800");
		click(screen, R.id.btn_ok);
		waitForToast(R.string.saved);
		// A new screen loads the fence from the server, so the checks below see what was saved and
		// not the earlier screen's state.
		DeviceZone again = start(DeviceZone.class);
		waitFor(() -> map(again).getOverlays().size() == 1);
		CircleOptions fence = (CircleOptions) map(again).getOverlays().get(0).options;
		assertEquals(800, fence.radius);
		assertEquals(39.95, fence.center.latitude, 1e-9);
	}
}
