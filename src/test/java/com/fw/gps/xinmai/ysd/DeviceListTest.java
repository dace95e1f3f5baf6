/*
 * Checks the device list screen and the device search screen after an account login that returns
 * three devices. The list's tabs filter by status, and a refresh asks the server again. Tapping a
 * row stores the device in the session, broadcasts its id and highlights the row. Search works on
 * names and serial numbers, and a hit selects the device, broadcasts the device action and closes
 * the search screen.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.activity.DeviceList;
import com.fw.gps.xinmai.ysd.activity.SearchDevice;
import com.fw.gps.xinmai.ysd.activity.UserList;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.TrackingServer;

public class DeviceListTest extends AppTest {
	/**
	 * Reads a text field from the row at an adapter position, using `row` so the item views exist
	 * first.
	 */
	static String name(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void tabsFilterTheListAndATapSelectsTheDevice() throws Exception {
		DeviceList screen = start(DeviceList.class, login(1, "demo", "123456"));
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// All three devices are listed; the online tab then shows two and the offline tab one.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Moving 45", name(list, 0, R.id.devicelist_item_textView_status));
		click(screen, R.id.button_online);
		assertEquals(2, list.getAdapter().getCount());
		click(screen, R.id.button_offline);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Car C", name(list, 0, R.id.devicelist_item_textView_name));

		// refresh asks the server again
		TrackingServer.data().getJSONArray("devices").getJSONObject(2).put("status", "1-20");
		click(screen, R.id.btn_refresh);
		waitFor(() -> list.getAdapter().getCount() == 0);
		click(screen, R.id.button_all);
		// Row 1 of the full list is Van B, device 102.
		clickRow(list, 1);
		assertEquals(102, session().getSelectedDeviceId());
		assertEquals("Van B", session().getSelectedDeviceName());
		List<Intent> broadcasts = shadowOf(screen.getApplication()).getBroadcastIntents();
		assertEquals(102, broadcasts.get(broadcasts.size() - 1).getIntExtra("deviceId", 0));
		// The selected row is the one painted with the highlight colour rgb(255, 117, 0).
		assertEquals(Color.rgb(255, 117, 0), ((ColorDrawable) row(list, 1).getBackground()).getColor());

		click(screen, R.id.button_right);
		assertEquals(SearchDevice.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, R.id.btn_left);
		assertEquals(UserList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void searchMatchesNamesAndSerialNumbers() {
		login(1, "demo", "123456");
		SearchDevice search = start(SearchDevice.class);
		ListView list = (ListView) search.findViewById(R.id.lv);
		click(search, R.id.btn_search);
		// An empty search must not even show a toast.
		assertEquals(0, ShadowToast.shownToastCount());
		type(search, R.id.et_search, "TRUCK");
		// Matching on "TRUCK" is case-insensitive, because it finds "Truck A".
		click(search, R.id.btn_search);
		assertEquals("Truck A", name(list, 0, R.id.tv_name));
		// "8600" is the start of a serial but finds nothing, so a serial must be typed in full to
		// match, as "860002" does.
		type(search, R.id.et_search, "8600");
		click(search, R.id.btn_search);
		waitForToast(R.string.no_result);
		type(search, R.id.et_search, "860002");
		click(search, R.id.btn_search);
		assertEquals(1, list.getAdapter().getCount());
		clickRow(list, 0);
		assertEquals(102, session().getSelectedDeviceId());
		List<Intent> broadcasts = shadowOf(search.getApplication()).getBroadcastIntents();
		assertEquals("com.fw.gps.device", broadcasts.get(broadcasts.size() - 1).getAction());
		// Picking a result ends the search screen, sending the user back to the screen that opened
		// it.
		assertTrue(search.isFinishing());
	}
}
