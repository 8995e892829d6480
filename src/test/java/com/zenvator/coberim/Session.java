/*
 * Logs the test user in and offers small helpers around that session. open runs Host.start and
 * hands the first screen to login, which types TEL, presses login, follows to MainActivity and
 * waits until the JSON from Host.get("state") lists TEL as connected. push, message and delivered
 * work on that server state by mid. count queries the current user's message database, and tab,
 * analysisBadge and rows read views of MainActivity. push addresses its message to TEL, so it is
 * meant for use after login, and close ends each test.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.db.MessageDBHandler;

import java.util.ArrayList;
import java.util.List;

import org.brileno.lib.CChatConnectorManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** A user logged in through LoginActivity after a first start, with MainActivity showing. */
final class Session {
	static final String TEL = "13800000001";

	private Session() {
	}

	static MainActivity open() throws Exception {
		return login(Host.start());
	}

	static MainActivity login(Activity login) throws Exception {
		((EditText) login.findViewById(R.id.et_phone_number)).setText(TEL);
		login.findViewById(R.id.btn_login).performClick();
		// Waits up to 30 s for the next activity; the cast throws if login leads anywhere but
		// MainActivity.
		MainActivity main = (MainActivity) Host.follow(login, 30000);
		assertTrue(Host.waitFor(() -> connected(), 20000));
		return main;
	}

	/**
	 * Ends the connection and lets its callbacks run before the next test clears the singletons, so
	 * no callback of this test's app recreates them.
	 */
	static void close() {
		CChatConnectorManager.getManager(RuntimeEnvironment.getApplication()).disconnect(true);
		// The wait's result is ignored, so a connection still up after 10 s does not fail the
		// test.
		Host.waitFor(() -> !connected(), 10000);
		Host.idle(500);
	}

	static boolean delivered(String mid) {
		try {
			// An unknown mid makes message return null and this call throw, which, like a failed
			// request or an absent field, yields false.
			return message(mid).getBoolean("delivered");
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean connected() {
		try {
			// A substring test on the array's JSON text, so any entry containing TEL counts.
			return new JSONObject(Host.get("state")).getJSONArray("connected").toString().contains(TEL);
		} catch (Exception e) {
			return false;
		}
	}

	static String push(String type, String title, String body) throws Exception {
		return push("甲醇", type, title, body);
	}

	static String push(String product, String type, String title, String body) throws Exception {
		// The ad link ends with the body text, so messages with different bodies get different
		// links.
		JSONObject m = new JSONObject().put("tel", TEL).put("producename", product).put("produceclass", title)
				.put("smsbody", body).put("type", type).put("adlink", "http://www.site.example/a/" + body);
		return new JSONObject(Host.post("message", m.toString())).getString("mid");
	}

	/** The stand-in's message with this mid. */
	static JSONObject message(String mid) throws Exception {
		JSONArray all = new JSONObject(Host.get("state")).getJSONArray("messages");
		for (int i = 0; i < all.length(); i++) {
			if (mid.equals(all.getJSONObject(i).getString("mid"))) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/**
	 * sql must give a number in the first column of its first row, such as a count query; an empty
	 * result makes getInt throw. The database is closed after the cursor.
	 */
	static int count(String sql) {
		SQLiteDatabase db = MessageDBHandler.getInstance(RuntimeEnvironment.getApplication()).getCurrentUserDataBase();
		try (Cursor c = db.rawQuery(sql, null)) {
			c.moveToFirst();
			return c.getInt(0);
		} finally {
			db.close();
		}
	}

	/** The view of the tab's fragment: 0 消息, 1 分析. */
	static View tab(MainActivity main, int index) {
		return main.getSupportFragmentManager().getFragments().get(index).getView();
	}

	/** The unread label on the 分析 tab's indicator. */
	static TextView analysisBadge(MainActivity main) {
		return shadowOf(shadowOf((TabHost) main.findViewById(android.R.id.tabhost)).getSpecByTag("analysis")).getIndicatorAsView()
				.findViewById(R.id.unread_msg_label);
	}

	/** The texts of each data row the list's adapter shows. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// Skips header and footer positions and builds each row without a recycled view.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(Host.texts(row));
		}
		return out;
	}
}
