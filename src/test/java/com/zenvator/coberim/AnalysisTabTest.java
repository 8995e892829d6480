/*
 * Robolectric tests of the second tab of MainActivity, whose list shows messages of type 1. Each
 * test starts from Host.reset, opens the app through Session, pushes two type-1 messages and waits
 * for two rows and a badge of 2; Session.close runs after each test. The tests then open rows,
 * search, collect, delete and clear, and check the list, the badge and the T_COBERIM_MESSAGE and
 * T_COLLECT_MESSAGE tables.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.ui.WebUrlActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AnalysisTabTest {
	private MainActivity main;
	private View tab;
	private ListView list;
	private TextView badge;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		main = Session.open();
		tab = Session.tab(main, 1);
		list = tab.findViewById(R.id.lv_conversation_List);
		badge = Session.analysisBadge(main);
		Session.push("1", "甲醇周评", "甲醇供需分析");
		Session.push("1", "甲醇月评", "甲醇后市展望");
		// Pushes arrive asynchronously, so setup polls for up to 20 seconds until both rows and
		// the badge count show.
		assertTrue(Host.waitFor(() -> Session.rows(list).size() == 2 && "2".equals(badge.getText().toString()), 20000));
	}

	@After
	public void tearDown() {
		Session.close();
	}

	private static String content(View row) {
		return ((TextView) row.findViewById(R.id.analysis_content_id)).getText().toString();
	}

	private static int collectIcon(View row) {
		return shadowOf(((TextView) row.findViewById(R.id.analysis_collect_id)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void aRowOpensItsLinkAndSearchFindsIt() throws Exception {
		// Position 1 is the first message row; position 0 is the row that opens the search view in
		// later steps.
		View row = list.getAdapter().getView(1, null, list);
		String body = content(row);
		// Host.follow waits up to 10 seconds for the activity this click starts.
		list.performItemClick(row, 1, 1);
		WebUrlActivity page = (WebUrlActivity) Host.follow(main, 10000);
		// The loaded URL ends with the row's shown content.
		assertEquals("http://www.site.example/a/" + body, shadowOf((WebView) page.findViewById(R.id.url_webview)).getLastLoadedUrl());
		// One type-1 message is left unread, so opening a row marks it read.
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where type='1' and isReaded=0"));

		// Row 0 opens the search view, whose results fill lv_search_msg.
		list.getAdapter().getView(0, null, list).performClick();
		ListView found = tab.findViewById(R.id.lv_search_msg);
		((EditText) tab.findViewById(R.id.et_search)).setText("后市");
		assertTrue(Host.waitFor(() -> Session.rows(found).size() == 1, 10000));
		assertTrue(Session.rows(found).get(0).contains("甲醇后市展望"));
	}

	@Test
	public void searchResultsReachTheListOnlyOnTheMainThread() throws Exception {
		list.getAdapter().getView(0, null, list).performClick();
		ListView found = tab.findViewById(R.id.lv_search_msg);
		EditText box = tab.findViewById(R.id.et_search);
		box.setText("甲醇");
		assertTrue(Host.waitFor(() -> Session.rows(found).size() == 2, 10000));
		box.setText("后市");
		// The search thread is long done, but a ListView's rows may only change when it is told.
		Thread.sleep(1000);
		// The adapter still holds the two earlier results after the pause; the new result must
		// wait for the list to be told on the main thread.
		assertEquals(2, found.getAdapter().getCount());
		assertTrue(Host.waitFor(() -> Session.rows(found).size() == 1, 10000));
	}

	@Test
	public void turningTheScreenWhileTheListLoadsCrashesNothing() throws Exception {
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Exceptions thrown on any thread during the rotation are collected instead of ending the
		// run.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try {
			// The reload waits for the database until the activity has been made again.
			synchronized (ConversationDBHandler.getInstance(main)) {
				list.getAdapter().getView(0, null, list).performClick();
				tab.findViewById(R.id.btn_search_cancel).performClick();
				// The old activity is destroyed while the reload still waits on the lock; leaving
				// the block lets the reload finish afterwards.
				main.recreate();
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Gives the released reload a second to run, so any crash it causes is caught.
			Host.idle(1000);
		} finally {
			// The previous handler is put back even if a step throws.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void collectUncollectAndDeleteOne() throws Exception {
		View row = list.getAdapter().getView(1, null, list);
		// collectIcon reads the resource the left drawable came from: collect when not collected,
		// collect_selected2x when collected.
		assertEquals(R.drawable.collect, collectIcon(row));
		row.findViewById(R.id.analysis_collect_id).performClick();
		assertEquals(R.drawable.collect_selected2x, collectIcon(list.getAdapter().getView(1, null, list)));
		// The collected copy is matched by content; the second click removes it, leaving the table
		// empty.
		assertEquals(1, Session.count("select count(*) from T_COLLECT_MESSAGE where content='" + content(row) + "'"));
		row.findViewById(R.id.analysis_collect_id).performClick();
		assertEquals(R.drawable.collect, collectIcon(list.getAdapter().getView(1, null, list)));
		assertEquals(0, Session.count("select count(*) from T_COLLECT_MESSAGE"));

		// Row 2 holds the other message; after row 1 is deleted it should move up to position 1.
		String kept = content(list.getAdapter().getView(2, null, list));
		row.findViewById(R.id.analysis_delete_id).performClick();
		// Deleting is asynchronous; the badge drops from 2 to 1 along with the row.
		assertTrue(Host.waitFor(() -> Session.rows(list).size() == 1 && "1".equals(badge.getText().toString()), 10000));
		assertEquals(kept, content(list.getAdapter().getView(1, null, list)));
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where type='1'"));
	}

	@Test
	public void clearAllEmptiesTheTabAndKeepsMessages() throws Exception {
		// A type-0 message is added to show that clearing the tab leaves other types in the table.
		Session.push("0", "甲醇日评", "华东甲醇上涨");
		assertTrue(Host.waitFor(() -> Session.count("select count(*) from T_COBERIM_MESSAGE") == 3, 20000));
		tab.findViewById(R.id.right_delete_id).performClick();
		// Clearing asks for confirmation in a dialog, and tv_confirm accepts it.
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
		assertTrue(Host.waitFor(() -> Session.rows(list).isEmpty() && badge.getVisibility() == View.GONE, 10000));
		assertEquals(0, Session.count("select count(*) from T_COBERIM_MESSAGE where type='1'"));
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where type='0'"));
	}
}
