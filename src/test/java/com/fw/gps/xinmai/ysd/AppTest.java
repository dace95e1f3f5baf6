/*
 * Holds the base class that the screen tests share under Robolectric. Before each test, it starts
 * the tracking server and grants the permissions that the app's screens request. Helpers then
 * build activities, fill and click views, and log in through the real Login form. `waitFor` is the
 * synchronisation point: requests run on other threads, so tests poll a condition while draining
 * the main looper instead of asserting at once. Session state persists through `AppSession`, which
 * lets one screen's login affect the next screen a test starts.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.robolectric.RuntimeEnvironment;

import com.fw.gps.util.AppSession;
import com.fw.gps.xinmai.ysd.activity.Login;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.TrackingServer;

/** Starts the server stand-in and drives the screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void startServer() throws Exception {
		// The server must be running before any screen sends a request, so this runs ahead of
		// every test.
		TrackingServer.start();
		// the user granted what Home and Main ask for
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.VIBRATE);
	}

	protected static AppSession session() {
		return AppSession.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until the condition holds, while the requests' threads work. */
	protected static void waitFor(BooleanSupplier condition) {
		// The 30-second limit is measured in real time, not looper time, because the replies come
		// from real threads.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Draining the looper on each pass delivers any callbacks that background requests
			// have posted since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// The short sleep gives worker threads time to run between checks; an interrupt is
				// rethrown as unchecked because the condition can no longer be awaited.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Reaching this line means the condition never held within the limit.
		fail("timed out");
	}

	protected static void waitForToast(int text) {
		String expected = RuntimeEnvironment.getApplication().getString(text);
		waitFor(() -> ShadowToast.showedToast(expected));
	}

	/** Waits for the activity to start another one and returns its intent. */
	protected static Intent waitForStart(Activity activity) {
		// The intent is only peeked while waiting, then consumed with get, so a later wait sees
		// the next started activity and not this one.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		// The setup call drives the activity through create, start and resume, so its views exist
		// when the activity is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/** Types into Login's form (tab 0 plate/ID, 1 account) with the Baidu map and logs in. */
	protected static Login typeLogin(int tab, String server, String name, String password) {
		Login login = start(Login.class);
		// The tab must be chosen before typing, because the plate and account tabs are checked
		// against different rules in LoginTest.
		login.getTabHost().setCurrentTab(tab);
		((Spinner) login.findViewById(R.id.spinner_mapType)).setSelection(1);
		// Idling right after the spinner selection lets any posted selection callback run before
		// the form is filled and submitted.
		shadowOf(Looper.getMainLooper()).idle();
		type(login, R.id.editText_Server, server);
		type(login, R.id.editText_UserName, name);
		type(login, R.id.editText_Password, password);
		click(login, R.id.button_login);
		return login;
	}

	/** Logs in and returns the intent of the screen that Login opened. */
	protected static Intent login(int tab, String name, String password) {
		// The server field is always "localhost" here, which points the app at the server started
		// in `startServer`.
		return waitForStart(typeLogin(tab, "localhost", name, password));
	}

	protected static View row(ListView list, int position) {
		// Populating items makes the ListView create child views without a real layout pass; the
		// adapter position is then shifted by the first visible position to get a child index.
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static void clickRow(ListView list, int position) {
		// The row position is also passed as the item id.
		list.performItemClick(row(list, position), position, position);
	}
}
