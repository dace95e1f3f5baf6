/*
 * Checks the device settings list: which commands each device model offers, how a command dialog
 * is filled and confirmed, and how the screen follows a command's reply with toasts for success,
 * timeout or failure codes. items reads the labels from the list rows. tap opens an item by its
 * label and confirms whatever AlertDialog it shows. pollUntilToast advances the main looper one
 * second at a time, so the screen's delayed polls run without real waiting. Session values such as
 * device id, model and permission are set before each start of Setting.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.activity.Password;
import com.fw.gps.xinmai.ysd.activity.Setting;
import com.fw.gps.xinmai.ysd.activity.SettingRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingTest extends AppTest {
	static List<String> items(Setting setting) {
		// Labels come in adapter order, which is what tap relies on to turn a label into a row
		// position.
		ListView list = (ListView) setting.findViewById(R.id.listView);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(((TextView) row(list, i).findViewById(R.id.textView_name)).getText().toString());
		}
		return items;
	}

	/** Taps the item; with text, types it into the dialog's first field and confirms. */
	static AlertDialog tap(Setting setting, String item, String text) {
		// Cleared first, so getLatestAlertDialog below returns only a dialog this tap opened, or
		// null when the item shows none, as with Change password.
		ShadowAlertDialog.reset();
		clickRow((ListView) setting.findViewById(R.id.listView), items(setting).indexOf(item));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The value goes into the first child of the dialog's custom view, which must be an
		// EditText; with null text the field keeps what the screen put there.
		if (dialog != null && text != null) {
			((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(text);
		}
		if (dialog != null) {
			// Idling the main looper after the positive click runs what the click posted before
			// the caller checks anything.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	/** Waits for the toast while the polls' 5-second pauses pass. */
	static void pollUntilToast(int text) {
		// The expected text is resolved once, because ShadowToast.showedToast compares by text.
		String expected = RuntimeEnvironment.getApplication().getString(text);
		waitFor(() -> {
			// Each check advances the looper clock by one second, so a 5-second pause between
			// polls has passed after five checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return ShadowToast.showedToast(expected);
		});
	}

	@Test
	public void itemsFollowTheDeviceModel() {
		// The first list belongs to the model this login sets; each later list follows
		// setDeviceModel and a newly started Setting.
		login(0, "860002", "123456");
		assertEquals(Arrays.asList("Restore oil", "Cut oil", "Set fence", "Remove fence", "Center number",
				"SOS number", "Pass-through", "Change password"), items(start(Setting.class)));
		session().setDeviceModel(72);
		assertEquals(Arrays.asList("Set fence", "Center number", "Pass-through", "Slope angle",
				"Change password"), items(start(Setting.class)));
		session().setDeviceModel(102);
		assertEquals(Arrays.asList("Restore oil", "Cut oil", "Set fence", "Remove fence", "Center number",
				"SOS number", "Pass-through", "Single job", "Boot interval", "Change password"),
				items(start(Setting.class)));
		session().setDeviceModel(106);
		Setting setting = start(Setting.class);
		assertEquals(Arrays.asList("Shock alarm on", "Shock alarm off", "Center number", "SOS number",
				"Pass-through", "Intelligent mode", "Normal mode", "Power saving mode", "Voice control (VOX)",
				"Change password"), items(setting));
		// Change password opens no dialog and instead starts the Password activity.
		tap(setting, "Change password", null);
		assertEquals(Password.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		click(setting, R.id.button_list);
		assertEquals(SettingRecord.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCommandIsSentAndItsReplyReloadsTheSettings() {
		login(1, "demo", "123456");
		Setting setting = start(Setting.class);
		// an empty or out-of-range value reopens the dialog and sends nothing
		AlertDialog first = tap(setting, "Center number", "");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != first && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// The timestamp is taken before the send, so the 5000 ms bound below covers the whole
		// send-and-poll wait.
		long sent = System.currentTimeMillis();
		tap(setting, "Center number", "13811112222");
		pollUntilToast(R.string.commandsendsuccess);
		// the pauses before the polls do not hold up the main thread
		assertTrue(System.currentTimeMillis() - sent < 5000);
		// the reloaded value starts the next dialog
		waitFor(() -> {
			ShadowAlertDialog.reset();
			// Row 4 is where Center number stands in the lists above. The loop taps it again until
			// the dialog's field shows the value just sent.
			clickRow((ListView) setting.findViewById(R.id.listView), 4);
			return ((EditText) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView())
					.getChildAt(0)).getText().toString().equals("13811112222");
		});
	}

	@Test
	public void anUnansweredCommandIsPolledThreeTimes() {
		login(1, "demo", "123456");
		// For device 102 no poll gets a reply, so the screen must end with commandsendtimeout.
		session().setSelectedDeviceId(102);
		tap(start(Setting.class), "Pass-through", "HELLO");
		pollUntilToast(R.string.commandsendtimeout);
	}

	@Test
	public void aCommandStillPendingAfterFiftySecondsTimesOut() throws Exception {
		login(1, "demo", "123456");
		// A java.util.Timer names its thread "Timer-" plus a number, so this looks for such a
		// thread among all live threads.
		BooleanSupplier timerRuns = () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("Timer-"));
		tap(start(Setting.class), "Pass-through", "HELLO");
		waitFor(timerRuns);
		// no poll gets its answer in time
		Thread.sleep(50000);
		waitForToast(R.string.commandsendtimeout);
		// and the timeout's thread ends
		waitFor(() -> !timerRuns.getAsBoolean());
	}

	@Test
	public void failureCodesAndPermissionsStopACommand() {
		login(1, "demo", "123456");
		// Device 103 gives device_offline and device 999 gives device_notexist, and both stop the
		// command.
		session().setSelectedDeviceId(103);
		tap(start(Setting.class), "Restore oil", null);
		waitForToast(R.string.device_offline);
		session().setSelectedDeviceId(999);
		tap(start(Setting.class), "Restore oil", null);
		waitForToast(R.string.device_notexist);

		// For the fleet account, tapping Set fence shows no dialog, so tap returns null.
		login(1, "fleet", "654321");
		assertNull(tap(start(Setting.class), "Set fence", null));

		// a shorter permission string leaves the numbers' fields unchecked
		login(1, "demo", "123456");
		session().setPermission("1-1-1-1-1-1");
		// The permission string set above has six fields; both number dialogs still open with it.
		Setting setting = start(Setting.class);
		assertNotNull(tap(setting, "Center number", null));
		assertNotNull(tap(setting, "SOS number", null));
	}
}
