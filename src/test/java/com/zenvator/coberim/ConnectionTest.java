/*
 * Robolectric tests of the chat connection. Each test starts from Host.reset. loggedInAndConnected
 * stores the number TEL, logs the user in, starts CChatConnectorService and waits until both the
 * server's state and BrileNoClient report the connection. otherDevice authenticates a number over
 * a second socket; with changeDevice set, the tests expect the app's session to be forced out. The
 * tests cover reconnecting after a drop or a network change, the forced logout with and without an
 * open screen, and starting the service on unlock.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.concurrent.atomic.AtomicReference;

import org.brileno.lib.BrileNoClient;
import org.brileno.lib.CChatConnectorService;
import org.brileno.lib.util.SettingUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private static final String TEL = "13800000002";

	private Application app;

	/** Another phone authenticating the number over its own socket. */
	static Socket otherDevice(String tel, boolean changeDevice) throws Exception {
		// Authentication payload: the number, a device with os and uuid other-phone, and the
		// changeDevice flag.
		JSONObject auth = new JSONObject().put("tel", tel).put("device", new JSONObject().put("os", "Android").put("uuid", "other-phone"))
				.put("changeDevice", changeDevice);
		IO.Options options = new IO.Options();
		// forceNew gives this socket its own connection, and with reconnection off it stays closed
		// once the caller closes it.
		options.forceNew = true;
		options.reconnection = false;
		Socket socket = IO.socket("http://chat.example:6789", options);
		AtomicReference<Object> result = new AtomicReference<>();
		socket.on("authentication-result", args -> result.set(args[0]));
		// The authentication is emitted from the connect handler, after the socket has connected.
		socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authentication", auth));
		socket.connect();
		// Waits up to 20 seconds for authentication-result; only its arrival is checked, not its
		// content.
		assertTrue(Host.waitFor(() -> result.get() != null, 20000));
		return socket;
	}

	@Before
	public void setUp() throws Exception {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private void loggedInAndConnected() throws Exception {
		// The number is saved in both settings stores and in the user table before the service
		// starts.
		SettingUtils.getInstance(app).saveTelephoneNumber(TEL);
		SettingUtil.GetInstance().SaveUserInfo(app, TEL);
		User user = new User();
		user.setUserId(TEL);
		user.setUserName(TEL);
		UserDBHandler.getInstance(app).loginAndSaveUser(user);
		app.startService(new Intent(app, CChatConnectorService.class));
		assertTrue(Host.waitFor(() -> serverConnected() && BrileNoClient.isConnect(), 20000));
	}

	private static boolean serverConnected() {
		try {
			// The server's state must list only TEL as connected; any request error counts as not
			// connected.
			return Host.get("state").contains("\"connected\":[\"" + TEL + "\"]");
		} catch (Exception e) {
			return false;
		}
	}

	private void network(NetworkInfo info) {
		// Sets the shadowed active network, then broadcasts CONNECTIVITY_ACTION so receivers
		// react; null stands for no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void reconnectsAfterADropAndWhenTheNetworkReturns() throws Exception {
		loggedInAndConnected();
		// The reset drops every socket and forgets the binding, so seeing it again means authenticated again.
		Host.post("reset", "{}");
		// Both sides must show the connection again within 20 seconds.
		assertTrue(Host.waitFor(() -> serverConnected() && BrileNoClient.isConnect(), 20000));

		network(null);
		assertTrue(Host.waitFor(() -> !BrileNoClient.isConnect() && !serverConnected(), 20000));
		// With no network the client must stay disconnected for the full 5 seconds, so waitFor
		// returning false shows it never reconnected.
		assertFalse(Host.waitFor(BrileNoClient::isConnect, 5000));

		// A connected Wi-Fi network; the broadcast should make the client connect again.
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		assertTrue(Host.waitFor(() -> serverConnected() && BrileNoClient.isConnect(), 20000));
	}

	@Test
	public void loginElsewhereSendsTheOpenAppToLogin() throws Exception {
		loggedInAndConnected();
		Activity main = Host.launch(MainActivity.class, new Intent());
		// changeDevice true binds the number to the other phone; its socket is closed as soon as
		// the authentication result arrives.
		otherDevice(TEL, true).close();
		// The open MainActivity should hand over to LoginActivity within 20 seconds.
		Activity login = Host.follow(main, 20000);
		assertEquals(LoginActivity.class, login.getClass());
		assertTrue(login.getIntent().getBooleanExtra("key_is_login_from_other_device", false));
		assertEquals("您的账号已在其他设备登录，请重新登录", ShadowToast.getTextOfLatestToast());
		// The forced logout clears the saved number, marks the service as force logged out and
		// leaves the client disconnected.
		assertEquals("", SettingUtils.getInstance(app).getTelephoneNumber());
		assertTrue(CChatConnectorService.isForceLogOut(app));
		assertFalse(BrileNoClient.isConnect());
	}

	@Test
	public void loginElsewhereWithNoScreenOpenClearsTheNumber() throws Exception {
		loggedInAndConnected();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before the logout, which the test expects to be cancelled along
		// with the number.
		notifications.notify(1, new Notification.Builder(app, "msg").setSmallIcon(R.drawable.ic_launcher).build());
		otherDevice(TEL, true).close();
		assertTrue(Host.waitFor(() -> "".equals(SettingUtils.getInstance(app).getTelephoneNumber()), 20000));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void unlockRestartsTheServiceOnlyWhenItIsDown() throws Exception {
		// An unlock with the service not running should start CChatConnectorService; idling the
		// looper lets the receiver run.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CChatConnectorService.class.getName(), started.getComponent().getClassName());

		// With the service started and running, a second unlock must start nothing.
		app.startService(started);
		Host.runServices();
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
