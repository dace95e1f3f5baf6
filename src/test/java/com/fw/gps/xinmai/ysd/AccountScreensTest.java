/*
 * Robolectric tests for the password, command-history, alarm-filter, info and user-list screens.
 * Each test logs in as user 1 and drives the screens by typing, clicking and starting intents. It
 * then checks toasts, list rows and session values. rows and fromHome are shared helpers, for
 * reading list screens and for opening Home menu entries.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.activity.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AccountScreensTest extends AppTest {
	/** The rows of a list screen, each row's texts joined by a space. */
	static List<String> rows(Activity screen, int size) {
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Waits until exactly size rows are present, so the reads below see a fully loaded list.
		waitFor(() -> list.getAdapter().getCount() == size);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < size; i++) {
			// Joins the Name and Status texts with a space and trims, so a one-column row such as
			// fleet reads without a trailing space.
			rows.add((((TextView) row(list, i).findViewById(R.id.list_item_textView_Name)).getText() + " "
					+ ((TextView) row(list, i).findViewById(R.id.list_item_textView_Status)).getText()).trim());
		}
		return rows;
	}

	/** Taps the Home menu item and returns the intent it starts. */
	static Intent fromHome(String item) {
		Home home = start(Home.class);
		// Finds the menu item by its visible text, so a renamed label breaks the lookup.
		HomeTest.menu(home).get(HomeTest.texts(HomeTest.menu(home)).indexOf(item)).performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void passwordChecksItsFieldsAndTheServerKeepsTheNewOne() {
		login(1, "demo", "123456");
		Setting setting = start(Setting.class);
		SettingTest.tap(setting, "Change password", null);
		Password screen = start(Password.class, shadowOf(setting).getNextStartedActivity());
		type(screen, R.id.editText_old, "123456");
		type(screen, R.id.editText_new, "abcdef");
		// The repeat field is still empty here, so the empty-field check fires before the mismatch
		// check.
		click(screen, R.id.btn_ok);
		waitForToast(R.string.password_cannot_be_null);
		type(screen, R.id.editText_repeat, "abcdeg");
		click(screen, R.id.btn_ok);
		waitForToast(R.string.password_differ);
		// A wrong old password passes the local checks and is refused by the reply, which gives
		// old_password_error.
		type(screen, R.id.editText_old, "wrong");
		type(screen, R.id.editText_repeat, "abcdef");
		click(screen, R.id.btn_ok);
		waitForToast(R.string.old_password_error);
		type(screen, R.id.editText_old, "123456");
		click(screen, R.id.btn_ok);
		waitForToast(R.string.password_changed);
		assertTrue(screen.isFinishing());
		assertEquals("abcdef", session().getPassword());
		// Logging in again with the new password and reaching Main shows the server kept the
		// change.
		assertEquals(Main.class.getName(), login(1, "demo", "abcdef").getComponent().getClassName());
	}

	@Test
	public void settingRecordListsTheSentCommands() {
		login(1, "demo", "123456");
		session().setSelectedDeviceId(102);
		// Device 102 has no commands, so the list reply takes the state 2002 path.
		start(SettingRecord.class);
		waitForToast(R.string.no_result);
		session().setSelectedDeviceId(101);
		Setting setting = start(Setting.class);
		SettingTest.tap(setting, "Pass-through", "HELLO");
		SettingTest.pollUntilToast(R.string.commandsendsuccess);
		click(setting, R.id.button_list);
		SettingRecord records = start(SettingRecord.class, shadowOf(setting).getNextStartedActivity());
		// One row: the command type and parameter, then the device's reply.
		assertEquals(Arrays.asList("TOUCHUAN HELLO TOUCHUAN:OK"), rows(records, 1));
	}

	@Test
	public void alarmSetFiltersWarningTypesOutOfTheStatus() {
		login(1, "demo", "123456");
		AlarmSet alarms = start(AlarmSet.class, fromHome("Alarm settings"));
		ListView list = (ListView) alarms.findViewById(R.id.listView);
		// Rows 0 and 4, toggled and saved, become the filter string 0,4.
		clickRow(list, 0);
		clickRow(list, 4);
		click(alarms, R.id.btn_ok);
		assertEquals("0,4", session().getFilterWarn());
		Home home = start(Home.class);
		waitFor(() -> ((TextView) home.findViewById(R.id.textView_alarm)).getText().toString()
				.equals("2026-12-01 08:34:00 Power cut"));
		// The filtered type comes back unchecked when the screen is opened again.
		assertEquals(false, ((ListView) start(AlarmSet.class).findViewById(R.id.listView)).isItemChecked(4));
	}

	@Test
	public void deviceAndUserInfoShowTheirDetails() {
		login(1, "demo", "123456");
		assertEquals(Arrays.asList("Name Truck A", "Serial number 860001", "Model 110", "SIM number 13700000001",
				"Expires 2027-12-31"), rows(start(DeviceInfo.class, fromHome("Device info")), 5));
		// The rows appear in the order onResult adds them: name, phone, e-mail, time zone.
		assertEquals(Arrays.asList("Name demo", "Phone 13900000001", "E-mail demo@tracking.example",
				"Time zone 8:00"), rows(start(UserInfo.class, fromHome("User info")), 4));
	}

	@Test
	public void aSubUserChosenInUserListHasItsDevicesListed() {
		login(1, "demo", "123456");
		// Built through a controller so the test can pause and resume DeviceList around the pick.
		ActivityController<DeviceList> devices = Robolectric.buildActivity(DeviceList.class).setup();
		click(devices.get(), R.id.btn_left);
		UserList users = start(UserList.class, shadowOf(devices.get()).getNextStartedActivity());
		// Paused while UserList is in front, so the later resume runs DeviceList's reload.
		devices.pause();
		assertEquals(Arrays.asList("fleet"), rows(users, 1));
		clickRow((ListView) users.findViewById(R.id.listView), 0);
		// The picked sub-user's ID replaces user 1 in the session.
		assertEquals(2, session().getUserId());
		assertTrue(users.isFinishing());
		// Resuming lets DeviceList load the devices of user 2, of which there is exactly one.
		devices.resume();
		ListView list = (ListView) devices.get().findViewById(R.id.listView);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bus D", DeviceListTest.name(list, 0, R.id.devicelist_item_textView_name));
	}
}
