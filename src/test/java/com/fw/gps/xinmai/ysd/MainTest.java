/*
 * Checks that Main builds four tabs, whose intents open Home, the device list, tracking and
 * messages. Each tab's activity is started by hand from its intent, because the TabHost does not
 * start them. The device broadcast switches Main back to the Home tab. Back asks for confirmation
 * through a dialog, and other keys fall through to default handling.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.fw.gps.xinmai.ysd.activity.DeviceList;
import com.fw.gps.xinmai.ysd.activity.DeviceMessage;
import com.fw.gps.xinmai.ysd.activity.DeviceTracking;
import com.fw.gps.xinmai.ysd.activity.Home;
import com.fw.gps.xinmai.ysd.activity.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTest {
	@Test
	public void mainHoldsFourTabsAndComesBackToHome() {
		Main main = start(Main.class, login(1, "demo", "123456"));
		TabHost tabs = main.getTabHost();
		String[] tags = { "tab_home", "tab_list", "tab_monitoring", "tab_message" };
		Class<?>[] screens = { Home.class, DeviceList.class, DeviceTracking.class, DeviceMessage.class };
		for (int i = 0; i < tags.length; i++) {
			Intent intent = shadowOf(shadowOf(tabs).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			// Robolectric's TabHost starts no tab: each is started here from its intent
			assertTrue(start(screens[i].asSubclass(Activity.class), intent).getWindow().getDecorView().isShown());
		}
		// Switching to a tab other than 0 first shows that the broadcast is what brings Main back
		// to Home.
		tabs.setCurrentTab(2);
		main.sendBroadcast(new Intent("com.fw.gps.device"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, tabs.getCurrentTab());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// other keys, such as the volume, keep their default handling
		assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
