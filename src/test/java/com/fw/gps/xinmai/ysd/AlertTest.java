/*
 * Checks that the background alert service polls the server for warnings and posts one
 * notification per new warning, keyed by the warning's id. Each test step adds a warning to the
 * server's data and advances the main looper's clock so the next poll runs. `settle` and `waitFor`
 * then let the reply, which is handled off the main thread, reach the service. With the filter set
 * to "1", the test expects warnings of type "0" and "2" to be notified, type "1" to be skipped,
 * and nothing to be notified once the service is destroyed.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;

import com.fw.gps.xinmai.ysd.service.Alert;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import stub.TrackingServer;

public class AlertTest extends AppTest {
	/**
	 * Appends a warning for device 101 to the server's "warnings" array, then moves the looper
	 * clock on by 30 s so the service's next timed poll is due and fires.
	 */
	static void warn(int id, String type) throws Exception {
		TrackingServer.data().getJSONArray("warnings").put(new JSONObject().put("id", id).put("deviceId", 101)
				.put("type", type).put("name", "Truck A").put("warn", "Alarm " + id)
				.put("createDate", "2026-12-02 10:00:00").put("deviceDate", "2026-12-02 10:00:00"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	/** Lets a poll that went out come back. */
	static void settle() throws InterruptedException {
		// Idling, sleeping one real second and idling again lets a request started on another
		// thread finish and then delivers its posted result on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newWarningsAreNotifiedUntilTheServiceStops() throws Exception {
		login(0, "860001", "123456");
		session().setFilterWarn("1");
		// Creating and starting the service must come after the login, because the poll uses the
		// session that login stored.
		ServiceController<Alert> alert = Robolectric.buildService(Alert.class).create().startCommand(0, 1);
		assertNotNull(shadowOf(alert.get()).getLastForegroundNotification());
		NotificationManager notifications = (NotificationManager) alert.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// The first poll's reply only marks where new warnings begin, so warning 40 must be added
		// after it settles.
		settle();
		warn(40, "0");
		waitFor(() -> shadowOf(notifications).getNotification(40) != null);
		Notification notification = shadowOf(notifications).getNotification(40);
		// The content text is the warning's device date, a space, then its "warn" text.
		assertEquals("2026-12-02 10:00:00 Alarm 40", shadowOf(notification).getContentText());
		assertTrue(shadowOf((Vibrator) alert.get().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		// the first reply only set where new warnings start
		assertNull(shadowOf(notifications).getNotification(35));

		warn(41, "1");
		warn(42, "2");
		waitFor(() -> shadowOf(notifications).getNotification(42) != null);
		// Warning 41, of type "1", is not notified under filter "1", while warning 42, of type
		// "2", is.
		assertNull(shadowOf(notifications).getNotification(41));

		// Once destroyed, the service must stop polling, so warning 43 never becomes a
		// notification.
		alert.destroy();
		warn(43, "0");
		settle();
		assertNull(shadowOf(notifications).getNotification(43));
	}
}
