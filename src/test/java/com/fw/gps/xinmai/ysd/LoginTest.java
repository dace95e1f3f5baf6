/*
 * Checks the Login screen. An account login saves the server, the user, the time zone and the
 * device list in the session, keeps a device that is already selected, and opens Main. A plate
 * login selects its device and opens Home. Empty fields, rejected replies and an unreachable host
 * each show their own toast. A small HTTP server then checks that an empty service lookup fails
 * and that a later login asks for the lookup again.
 */
package com.fw.gps.xinmai.ysd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.fw.gps.util.Application;
import com.sun.net.httpserver.HttpServer;
import com.fw.gps.xinmai.ysd.activity.Home;
import com.fw.gps.xinmai.ysd.activity.Login;
import com.fw.gps.xinmai.ysd.activity.Main;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {
	@Test
	public void accountLoginKeepsTheSessionAndOpensMain() {
		// Session values set before the login show what the login replaces, such as the server
		// address, and what it keeps, such as a device that is still in the list.
		session().setServerAddress("old.tracking.example");
		session().setUserId(1);
		session().setSelectedDeviceId(102);
		session().setRemember(true);
		Intent next = waitForStart(typeLogin(1, "localhost", "demo", "123456"));

		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals("localhost", session().getServerAddress());
		assertEquals("http://localhost/service", session().getServerPath());
		assertEquals(1, session().getUserId());
		assertEquals("8:00", session().getTimeZone());
		assertEquals(1, session().getUserType());
		assertEquals(3, Application.getDevices().length());
		assertEquals(102, session().getSelectedDeviceId());
		assertEquals("Van B", session().getSelectedDeviceName());
		assertEquals("demo", session().getUserName());
		assertEquals("123456", session().getPassword());

		// the next start fills the form with what was remembered
		Login again = start(Login.class);
		assertEquals("demo", ((EditText) again.findViewById(R.id.editText_UserName)).getText().toString());
		assertEquals("123456", ((EditText) again.findViewById(R.id.editText_Password)).getText().toString());
		assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_mapType)).getSelectedItemPosition());

		// another user: the first device of the list is selected
		session().setSelectedDeviceId(0);
		// With no device selected, the login picks the first device of this user's list, 104.
		login(1, "fleet", "654321");
		assertEquals(104, session().getSelectedDeviceId());
	}

	@Test
	public void plateLoginSelectsTheDeviceAndOpensHome() {
		Intent next = login(0, "860001", "123456");
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertEquals(101, session().getSelectedDeviceId());
		assertEquals("Truck A", session().getSelectedDeviceName());
		assertEquals(110, session().getDeviceModel());
		assertEquals(1, session().getDeviceVoice());
		// A plate login records login type 1 together with the device's model and voice values.
		assertEquals(1, session().getLoginType());
	}

	@Test
	public void loginChecksItsFieldsAndTheReply() {
		typeLogin(1, "", "demo", "123456");
		waitForToast(R.string.server_cannot_be_null);
		typeLogin(1, "localhost", "", "123456");
		waitForToast(R.string.username_cannot_be_null);
		typeLogin(0, "localhost", "", "123456");
		waitForToast(R.string.plate_cannot_be_null);
		typeLogin(1, "localhost", "demo", "");
		waitForToast(R.string.password_cannot_be_null);
		// The four empty-field checks fail before any request and before anything is saved, so the
		// server address stays null.
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(null, session().getServerAddress());

		typeLogin(1, "localhost", "demo", "wrong");
		waitForToast(R.string.username_or_password_error);
		typeLogin(0, "localhost", "860001", "wrong");
		waitForToast(R.string.plate_or_password_error);
		typeLogin(1, "localhost", "nobody", "000000");
		waitForToast(R.string.nodevice);
		typeLogin(1, "127.0.0.2", "demo", "123456");
		waitForToast(R.string.waring_internet_error);
		assertTrue(ShadowToast.shownToastCount() == 8);
	}

	@Test
	public void anEmptyServiceLookupFailsAndIsAskedAgain() throws Exception {
		// The one-element array lets the handler read a reply that the test changes between the
		// two logins.
		String[] lookup = { "" };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.3", 80), 0);
		server.createContext("/getapp.aspx", exchange -> {
			byte[] reply = lookup[0].getBytes();
			// A length of -1 makes the JDK HttpServer send no response body, which is how the
			// empty reply is produced.
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			typeLogin(1, "127.0.0.3", "demo", "123456");
			waitForToast(R.string.waring_internet_error);
			lookup[0] = "http://localhost/service\n";
			// The second login reaches Main, so the failed lookup was not kept and was requested
			// again.
			assertEquals(Main.class.getName(), waitForStart(typeLogin(1, "127.0.0.3", "demo", "123456")).getComponent().getClassName());
		} finally {
			// The server is stopped even when an assertion fails, so the port is free for later
			// tests.
			server.stop(0);
		}
	}
}
