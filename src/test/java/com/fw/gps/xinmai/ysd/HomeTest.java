/*
 * Checks the Home screen after login. The menu is read as labels from every page of a ViewFlipper,
 * so a test can compare the list of items and click each one. The items depend on the login type
 * and the map type stored in the session. A fling moves between pages, and each item starts its
 * screen. A status poll fills the title and shows the newest warning. Logging out stops the Alert
 * service and returns to Login. A missing permission is requested only once, and an unknown
 * selected device sends the user back to Login.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.fw.gps.xinmai.ysd.activity.*;
import com.fw.gps.xinmai.ysd.service.Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

public class HomeTest extends AppTest {
	/** The menu's labels, page by page, blank spacers as "". */
	static List<TextView> menu(Home home) {
		List<TextView> labels = new ArrayList<TextView>();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		for (int page = 0; page < flipper.getChildCount(); page++) {
			// Each page's first child is a table of rows, and the label is always the last child
			// of its cell.
			ViewGroup table = (ViewGroup) ((ViewGroup) flipper.getChildAt(page)).getChildAt(0);
			for (int r = 0; r < table.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) table.getChildAt(r);
				for (int c = 0; c < row.getChildCount(); c++) {
					ViewGroup cell = (ViewGroup) row.getChildAt(c);
					labels.add((TextView) cell.getChildAt(cell.getChildCount() - 1));
				}
			}
		}
		return labels;
	}

	static List<String> texts(List<TextView> labels) {
		List<String> texts = new ArrayList<String>();
		for (TextView label : labels) {
			texts.add(label.getText().toString());
		}
		return texts;
	}

	@Test
	public void homeAsksOnceForPermissionsNotGranted() {
		Intent intent = login(1, "demo", "123456");
		// Only fine location is denied, so Home has exactly one permission to request.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<Home> home = Robolectric.buildActivity(Home.class, intent).setup();
		assertNotNull(shadowOf(home.get()).getLastRequestedPermission());
		// Clearing the shadow's record of the last request shows whether resuming the screen asks
		// again.
		ReflectionHelpers.setField(shadowOf(home.get()), "lastRequestedPermission", null);
		// the request's dialog pauses and resumes the screen
		home.pause().resume();
		assertNull(shadowOf(home.get()).getLastRequestedPermission());
	}

	@Test
	public void homeMenuFollowsTheSessionAndStartsEachScreen() {
		Home home = start(Home.class, login(1, "demo", "123456"));
		List<TextView> labels = menu(home);
		assertEquals(Arrays.asList("Tracking", "History", "Geofence", "Command", "Parking", "Mileage",
				"Lock", "Recordings", "Device info", "Messages", "User info", "Navigation",
				"Alarm settings", "Offline map", "Log out"), texts(labels));
		ViewFlipper flipper = (ViewFlipper) home.findViewById(R.id.viewFlipper);
		assertEquals(2, flipper.getChildCount());
		// A leftward drag from x 300 to x 100 moves the flipper to its second page.
		home.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 0, 0),
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 0, 0), 0, 0);
		assertEquals(1, flipper.getDisplayedChild());

		Class<?>[] screens = { DeviceTracking.class, DeviceHistory.class, DeviceZone.class, Setting.class,
				Parking.class, MileageCount.class, WLLock.class, Audio.class, DeviceInfo.class,
				DeviceMessage.class, UserInfo.class, Navigation.class, AlarmSet.class, OfflineMap.class };
		// The first 14 labels map one-to-one to these screens in order; label 14, "Log out", is
		// tested separately.
		for (int i = 0; i < screens.length; i++) {
			labels.get(i).performClick();
			assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		// the status poll titles the screen and shows the newest warning
		waitFor(() -> home.findViewById(R.id.linearlayout_alarm).getVisibility() == View.VISIBLE);
		assertEquals("Truck A Moving 45", ((TextView) home.findViewById(R.id.textView_Title)).getText().toString());
		assertEquals("2026-12-01 08:35:00 Vibration",
				((TextView) home.findViewById(R.id.textView_alarm)).getText().toString());

		labels.get(14).performClick();
		// Confirming the log-out dialog stops the Alert service and opens Login.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Alert.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(Login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void plateLoginWithGoogleMapShowsTheShortMenu() {
		Intent intent = login(0, "Van B", "123456");
		session().setMapType(1);
		Home home = start(Home.class, intent);
		assertEquals(Arrays.asList("Tracking", "History", "Geofence", "Command", "Parking", "Mileage",
				"Device info", "Messages", "Alarm settings", "Log out", "", ""), texts(menu(home)));
	}

	@Test
	public void anUnknownDeviceSendsHomeBackToLogin() {
		Intent intent = login(1, "demo", "123456");
		// Device 999 is not in the account's device list.
		session().setSelectedDeviceId(999);
		Home home = start(Home.class, intent);
		assertEquals(Login.class.getName(), waitForStart(home).getComponent().getClassName());
		assertTrue(home.isFinishing());
	}
}
