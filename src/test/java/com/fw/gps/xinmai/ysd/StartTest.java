/*
 * Starts the launcher Loading and checks that it starts Login only after one second of looper
 * time. It then opens Login with that same intent and checks the default server field and the two
 * login tabs, tab_plate and tab_username.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.fw.gps.xinmai.ysd.activity.Loading;
import com.fw.gps.xinmai.ysd.activity.Login;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The start: the server stand-in (AppTest) and the launcher Loading, on to Login. */
public class StartTest extends AppTest {
	@Test
	public void loadingOpensLoginAfterOneSecond() {
		ActivityController<Loading> loading = Robolectric.buildActivity(Loading.class).setup();
		assertNotNull(loading.get().findViewById(android.R.id.content));
		// Nothing is started before the delay has passed.
		assertEquals(null, shadowOf(loading.get()).getNextStartedActivity());
		// Advancing the main looper's clock by one second runs the delayed start without real
		// waiting.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent next = shadowOf(loading.get()).getNextStartedActivity();
		assertEquals(Login.class.getName(), next.getComponent().getClassName());

		// Built from the intent Loading started, so Login receives exactly what Loading sent.
		Login login = Robolectric.buildActivity(Login.class, next).setup().get();
		assertEquals("www.tracking-server.example",
				((EditText) login.findViewById(R.id.editText_Server)).getText().toString());
		TabHost tabs = login.getTabHost();
		assertNotNull(shadowOf(tabs).getSpecByTag("tab_plate"));
		assertNotNull(shadowOf(tabs).getSpecByTag("tab_username"));
	}
}
