/*
 * Checks screens reached from Home's menu: the lock toggle, the recording player, car-and-phone
 * navigation, offline map downloads and the panorama. Each test logs in with the demo account,
 * then starts the screen from the intent returned by the shared helpers. It then waits for server
 * replies or advances the looper clock for timed progress.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.activity.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MoreScreensTest extends AppTest {
	static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void wlLockFlipsOnEachAnsweredCommand() {
		login(1, "demo", "123456");
		WLLock screen = start(WLLock.class, AccountScreensTest.fromHome("Lock"));
		click(screen, R.id.btn_lock);
		// Each answered command flips the button's text and background between Lock and Unlock.
		waitFor(() -> text(screen, R.id.btn_lock).equals("Unlock"));
		assertEquals(R.drawable.ic_unlock, shadowOf(((Button) screen.findViewById(R.id.btn_lock)).getBackground()).getCreatedFromResId());
		click(screen, R.id.btn_lock);
		waitFor(() -> text(screen, R.id.btn_lock).equals("Lock"));
		// Device 103 is offline, so the command is refused with a toast and the button keeps its
		// text.
		session().setSelectedDeviceId(103);
		click(screen, R.id.btn_lock);
		waitForToast(R.string.device_offline);
		assertEquals("Lock", text(screen, R.id.btn_lock));
	}

	@Test
	public void audioListsTheRecordingsAndPlaysOne() {
		login(1, "demo", "123456");
		Audio screen = start(Audio.class, AccountScreensTest.fromHome("Recordings"));
		assertEquals(Arrays.asList("2026-12-01 09:00:00 5s", "2026-12-01 11:00:00 12s"), AccountScreensTest.rows(screen, 2));
		String url = "http://localhost/voices/101_2.wav";
		// Registering a 12000 ms media entry for the second recording's address lets the shadow
		// player prepare and start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(12000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// The create listener collects each player made after this point, so players.get(0) is the
		// one created by the tap.
		ShadowMediaPlayer.setCreateListener((MediaPlayer player, ShadowMediaPlayer shadow) -> players.add(shadow));
		clickRow((ListView) screen.findViewById(R.id.listView), 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(url), players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void navigationShowsTheCarThePhoneAndTheirDistance() {
		login(1, "demo", "123456");
		Navigation screen = start(Navigation.class, AccountScreensTest.fromHome("Navigation"));
		waitFor(() -> ReportScreensTest.map(screen).getOverlays().size() == 1);
		DeviceTrackingTest.fix(screen, 39.9200, 116.4100);
		// The car marker comes first, and the phone's fix adds a second overlay.
		waitFor(() -> ReportScreensTest.map(screen).getOverlays().size() == 2);
		assertEquals("Distance to the car: 1km", text(screen, R.id.textView_total));
		click(screen, R.id.btn_ok);
		assertEquals("要实现人车导航，请先安装百度地图", ShadowToast.getTextOfLatestToast());
		DeviceTrackingTest.installMapApp(screen);
		click(screen, R.id.btn_ok);
		assertEquals("com.baidu.BaiduMap", shadowOf(screen).getNextStartedActivity().getPackage());
	}

	@Test
	public void offlineMapDownloadsACityAndRemovesIt() {
		login(1, "demo", "123456");
		OfflineMap screen = start(OfflineMap.class, AccountScreensTest.fromHome("Offline map"));
		type(screen, R.id.editText_city, "Paris");
		click(screen, R.id.btn_search);
		// "Paris" matches no city, while "bei" finds Beijing, so the search matches part of a name
		// regardless of case.
		waitForToast(R.string.no_result);
		type(screen, R.id.editText_city, "bei");
		click(screen, R.id.btn_search);
		assertEquals("Beijing 90MB", text(screen, R.id.textView_total));
		click(screen, R.id.btn_ok);
		// Half a second of looper time shows the download at 50%, and another half second
		// completes it and moves the city into the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("Beijing 50%", text(screen, R.id.textView_total));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList("Beijing 100%"), AccountScreensTest.rows(screen, 1));
		ListView list = (ListView) screen.findViewById(R.id.listView);
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		// A long press removes the downloaded city at once, with no confirmation step.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void panoViewShowsTheCarsPosition() {
		login(1, "demo", "123456");
		DeviceTracking tracking = start(DeviceTracking.class);
		click(tracking, R.id.btn_panoview);
		PanoView screen = start(PanoView.class, shadowOf(tracking).getNextStartedActivity());
		// The panorama screen shows the car's latitude and longitude, joined by a comma, as
		// reported in the tracking reply.
		waitFor(() -> text(screen, R.id.panorama).equals("39.9087,116.3975"));
	}
}
