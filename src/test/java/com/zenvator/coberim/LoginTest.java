/*
 * Covers logging in and out through LoginActivity. The cases are a valid number, empty and
 * malformed numbers, a number already bound to another device, and the device-change reminder. The
 * login helper types a number and clicks login. Host.follow then reaches the next activity, and
 * the test checks the stored settings, the per-number and shared databases, and the bindings
 * reported by the server. Host.reset runs before each test so singletons, settings and server
 * bindings start fresh.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.TabHost;

import com.zenvator.coberim.util.SettingUtils;

import io.socket.client.Socket;

import org.brileno.lib.util.Util;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Eleven digits, accepted by the login check; the seven-digit "1380000" used later is refused
	 * as malformed.
	 */
	private static final String TEL = "13800000001";

	private Application app;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Launches a new login activity on each call, fills the number and clicks login, returning the
	 * activity so the caller can follow what it opens.
	 */
	private LoginActivity login(String tel) {
		LoginActivity login = Host.launch(LoginActivity.class, new Intent());
		((EditText) login.findViewById(R.id.et_phone_number)).setText(tel);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/**
	 * Returns the number of rows the query yields, not a count(*) value, so the "select *" queries
	 * give 1 per matching user. The database is closed in finally even if the query throws.
	 */
	private static int count(String db, String sql) {
		SQLiteDatabase d = RuntimeEnvironment.getApplication().openOrCreateDatabase(db, Context.MODE_PRIVATE, null);
		try (Cursor c = d.rawQuery(sql, null)) {
			return c.getCount();
		} finally {
			d.close();
		}
	}

	/**
	 * Waits for an alert dialog other than previous whose message asks to bind the new device;
	 * passing the earlier dialog forces a newly shown one to be awaited.
	 */
	private static AlertDialog bindQuestion(AlertDialog previous) {
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog() != null
				&& "是否绑定新设备?".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void freshNumberLogsInAndLogsOutFromMine() throws Exception {
		Activity main = Host.follow(login(TEL), 20000);
		assertEquals(MainActivity.class, main.getClass());
		assertEquals(TEL, SettingUtils.getInstance(app).getTelephoneNumber());
		// Logging in creates a database named after the number, holding the message table.
		assertEquals(1, count(TEL + ".db", "select name from sqlite_master where name='T_COBERIM_MESSAGE'"));
		assertEquals(1, count("coberim.db", "select * from T_COBERIM_USER where userId='" + TEL + "'"));
		// The server's state lists a binding for the number after login.
		assertTrue(new JSONObject(Host.get("state")).getJSONObject("bindings").has(TEL));

		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		// Logout is triggered from the mine tab selected just above.
		main.findViewById(R.id.logout_id).performClick();
		Activity again = Host.follow(main, 20000);
		assertEquals(LoginActivity.class, again.getClass());
		// Logout leaves an empty stored number and removes the user row from the shared database.
		assertEquals("", SettingUtils.getInstance(app).getTelephoneNumber());
		assertEquals(0, count("coberim.db", "select * from T_COBERIM_USER where userId='" + TEL + "'"));

		// Messages queued while logged out all come, and are stored, as soon as it logs in again.
		String[] mids = { Session.push("0", "甲醇日评", "一"), Session.push("0", "甲醇日评", "二"), Session.push("1", "甲醇周评", "三") };
		Session.login(again);
		assertTrue(Host.waitFor(() -> Session.delivered(mids[0]) && Session.delivered(mids[1]) && Session.delivered(mids[2]), 20000));
		// All three pushes are stored in one table, the type 1 message included.
		assertEquals(3, Session.count("select count(*) from T_COBERIM_MESSAGE"));
	}

	@Test
	public void emptyOrMalformedNumberIsRefused() throws Exception {
		// An empty number only shows a toast.
		login("");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		LoginActivity login = login("1380000");
		assertEquals("手机号格式不正确，请检查后重试", ShadowToast.getTextOfLatestToast());
		// Neither refused number starts a service, shows a dialog or starts an activity.
		assertNull(shadowOf(app).getNextStartedService());
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void numberBoundElsewhereAsksToBindThisDevice() throws Exception {
		// Another connection holds the number first, so this login finds it bound elsewhere; it is
		// closed in finally even when an assertion fails.
		Socket other = ConnectionTest.otherDevice(TEL, false);
		try {
			LoginActivity login = login(TEL);
			AlertDialog cancelled = bindQuestion(null);
			// Declining the binding must leave the stored number empty within 5 seconds.
			cancelled.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			assertTrue(Host.waitFor(() -> "".equals(SettingUtils.getInstance(app).getTelephoneNumber()), 5000));

			// A second attempt must show a new question while the login screen stays open.
			login.findViewById(R.id.btn_login).performClick();
			AlertDialog dialog = bindQuestion(cancelled);
			assertTrue(dialog.isShowing());
			assertFalse(login.isFinishing());

			// Accepting moves the binding to this device: the server's stored uuid must equal this
			// device's ID.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertEquals(MainActivity.class, Host.follow(login, 20000).getClass());
			assertEquals(TEL, SettingUtils.getInstance(app).getTelephoneNumber());
			JSONObject binding = new JSONObject(Host.get("state")).getJSONObject("bindings").getJSONObject(TEL);
			assertEquals(Util.GetInstance().GetDeviceID(app), binding.getJSONObject("device").getString("uuid"));
		} finally {
			other.close();
		}
	}

	@Test
	public void changeDeviceReminderShowsOnTheScreenThatAsks() {
		// The first activity is destroyed after its reminder is dismissed, so the second call must
		// show a dialog on the second activity rather than reuse one tied to the destroyed screen.
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		com.zenvator.coberim.util.Util.getInstance(app).showChangeDeviceRem(first.get());
		ShadowDialog.getLatestDialog().dismiss();
		first.destroy();
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		com.zenvator.coberim.util.Util.getInstance(app).showChangeDeviceRem(second);
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown.isShowing());
		// The dialog's context wraps the activity; one unwrap must yield the second activity
		// itself.
		assertSame(second, ((ContextWrapper) shown.getContext()).getBaseContext());
	}
}
