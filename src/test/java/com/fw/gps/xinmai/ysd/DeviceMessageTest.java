/*
 * Checks the warning list for a device logged in by its plate. The list loads warnings in pages of
 * 30, and scrolling to the end with the list idle loads the rest. A refresh goes back to the first
 * page. A long press followed by a confirmed dialog deletes one warning on the screen and on the
 * server. A device with no warnings shows the "no result" toast.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.xinmai.ysd.activity.DeviceMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.TrackingServer;

public class DeviceMessageTest extends AppTest {
	@Test
	public void warningsLoadByPagesAndALongPressDeletesOne() throws Exception {
		login(0, "860001", "123456");
		DeviceMessage screen = start(DeviceMessage.class);
		ListView list = (ListView) screen.findViewById(R.id.listView);
		// Device 860001 has more than 30 warnings, so only the first page of 30 rows arrives at
		// first.
		waitFor(() -> list.getAdapter().getCount() == 30);
		assertEquals("Vibration", ((TextView) row(list, 0).findViewById(R.id.list_item_textView_Status)).getText());

		// scrolled to its end, the list loads the next page
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// The onScroll arguments are first visible 20, visible count 10 and total 30, so the last
		// row, index 29, is in view; the idle state change that follows triggers the next load.
		scroll.onScroll(list, 20, 10, 30);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds the remaining 5 warnings, for 35 rows.
		waitFor(() -> list.getAdapter().getCount() == 35);

		click(screen, R.id.button_refresh);
		// the emptied list lays out again before the reply arrives
		list.layout(0, 0, 100, 9999);
		waitFor(() -> list.getAdapter().getCount() == 30);

		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 29);
		// Length minus one equals 34, so the server's warnings array holds 35 entries after the
		// delete.
		assertEquals(34, TrackingServer.data().getJSONArray("warnings").length() - 1);
	}

	@Test
	public void aDeviceWithoutWarningsShowsNoResult() {
		login(0, "860003", "123456");
		start(DeviceMessage.class);
		waitForToast(R.string.no_result);
	}
}
