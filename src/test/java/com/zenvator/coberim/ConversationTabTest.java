/*
 * Exercises the conversation tab of the main activity. Messages are pushed through Session, and
 * Host.waitFor runs the main looper until the list shows them. The tests then drive row clicks,
 * search text, the clear-all dialog and the history screen, and check both the views and database
 * counts. Host.reset runs before Session.open in setUp so static state and server state from an
 * earlier test are gone. tearDown closes the session. Each wait has a timeout, and the assertTrue
 * around it fails the test if the condition never holds.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.ui.MsgListActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConversationTabTest {
	/**
	 * Opened by Session.open in setUp and shared by the test methods; also the context for
	 * MessageDBHandler lookups.
	 */
	private MainActivity main;
	/**
	 * Root of tab 0, holding the conversation list, the search layout and the delete button that
	 * the tests look up by id.
	 */
	private View tab;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		main = Session.open();
		tab = Session.tab(main, 0);
		list = tab.findViewById(R.id.lv_conversation_List);
	}

	@After
	public void tearDown() {
		Session.close();
	}

	/**
	 * Reads the text of the TextView with the given id inside a row; a row without that id gives a
	 * NullPointerException, and a non-TextView gives a ClassCastException.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void latestMessagePerCategoryWithUnreadCountsAndItsHistory() throws Exception {
		// This push passes one more argument than the others, and the expected rows show its
		// message under the category 纯苯, while the three-argument pushes land under 甲醇.
		Session.push("纯苯", "0", "纯苯日评", "纯苯持稳");
		Session.push("0", "甲醇日评", "华南甲醇持稳");
		Session.push("0", "甲醇日评", "华东甲醇上涨");
		// Two messages of one category collapse into one row, so three pushes give two rows, and
		// the newest message (华东甲醇上涨) must lead the first row.
		assertTrue(Host.waitFor(() -> Session.rows(list).size() == 2 && Session.rows(list).get(0).contains("华东甲醇上涨"), 20000));
		// Conversation rows sit at adapter positions 1 and 2; position 0 is the entry that opens
		// the search layout, as the search test shows.
		View first = list.getAdapter().getView(1, null, list);
		View second = list.getAdapter().getView(2, null, list);
		// The title, latest content and unread count are joined with bars: 甲醇 received two
		// messages, so its badge reads 2, and 纯苯 received one.
		assertEquals("甲醇|华东甲醇上涨|2", text(first, R.id.tv_category_title) + "|" + text(first, R.id.tv_msg_content) + "|" + text(first, R.id.unread_msg_label));
		assertEquals("纯苯|纯苯持稳|1", text(second, R.id.tv_category_title) + "|" + text(second, R.id.tv_msg_content) + "|" + text(second, R.id.unread_msg_label));

		// Clicking the row starts the history screen; Host.follow waits for that start request and
		// builds the activity from its intent.
		list.performItemClick(first, 1, 1);
		MsgListActivity history = (MsgListActivity) Host.follow(main, 10000);
		ListView messages = history.findViewById(R.id.listview);
		assertEquals("甲醇", ((TextView) history.findViewById(R.id.tv_msg_title)).getText().toString());
		// History lists the category's messages oldest first: 华南 was pushed before 华东.
		assertTrue(Host.waitFor(() -> Session.rows(messages).size() == 2, 10000));
		assertTrue(Session.rows(messages).get(0).contains("华南甲醇持稳"));
		assertTrue(Session.rows(messages).get(1).contains("华东甲醇上涨"));
		// Opening the history clears the unread marks of category 101, the id the 甲醇 messages
		// carry in the history test.
		assertEquals(0, MessageDBHandler.getInstance(main).queryNewMarkSum("101"));
	}

	@Test
	public void searchFindsTheMessageText() throws Exception {
		Session.push("0", "甲醇日评", "华南甲醇持稳");
		Session.push("0", "甲醇日评", "华东甲醇上涨");
		assertTrue(Host.waitFor(() -> Session.rows(list).toString().contains("华东甲醇上涨"), 20000));
		// Position 0 of the adapter is not a conversation; clicking it opens the search layout
		// checked below.
		list.getAdapter().getView(0, null, list).performClick();
		ListView found = tab.findViewById(R.id.lv_search_msg);
		assertEquals(View.VISIBLE, tab.findViewById(R.id.search_operation_layout).getVisibility());
		((EditText) tab.findViewById(R.id.et_search)).setText("上涨");
		// Only one of the two messages contains 上涨, so a single match shows the search filters on
		// message content.
		assertTrue(Host.waitFor(() -> Session.rows(found).size() == 1, 10000));
		assertTrue(Session.rows(found).get(0).contains("华东甲醇上涨"));
	}

	@Test
	public void clearAllEmptiesTheListAndTheTables() throws Exception {
		Session.push("0", "甲醇日评", "华东甲醇上涨");
		// A type 1 message is stored in the same table but does not add a conversation row, hence
		// one row against two stored messages.
		Session.push("1", "甲醇周评", "甲醇供需分析");
		assertTrue(Host.waitFor(() -> Session.rows(list).size() == 1
				&& Session.count("select count(*) from T_COBERIM_MESSAGE") == 2, 20000));
		// The delete button asks for confirmation first; the clear only runs after the confirm
		// view of the latest dialog is clicked.
		tab.findViewById(R.id.right_delete_id).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
		assertTrue(Host.waitFor(() -> Session.rows(list).isEmpty(), 10000));
		// Clearing empties the item table and removes every message whose type is not 1; the
		// weekly type 1 message survives, leaving a count of 1.
		assertEquals(0, Session.count("select count(*) from T_COBERIM_MESSAGE_ITEM"));
		assertEquals(0, Session.count("select count(*) from T_COBERIM_MESSAGE where type!='1'"));
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where type='1'"));
	}

	@Test
	public void historyPagesFiltersByDateAndCollects() throws Exception {
		// Send dates come from the real clock so that two day groups exist: today and two days
		// before.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		long now = System.currentTimeMillis();
		String today = day.format(new Date(now));
		// 2 × 86400000 ms = 172800000 ms, exactly two days back.
		String earlier = day.format(new Date(now - 2 * 86400000L));
		// Messages 0 to 4 get the earlier date and 5 to 24 today; timestamps rise with i, so 消息0
		// is the oldest and 消息24 the newest.
		for (int i = 0; i < 25; i++) {
			IMMessage m = new IMMessage();
			m.setMsgId("local" + i);
			m.setCateId("101");
			m.setCateName("甲醇");
			m.setParentCateId("1");
			m.setTitle("甲醇日评");
			m.setContent("消息" + i);
			m.setType("0");
			m.setTimestamp(now - 100000 + i);
			// For i = 3 this gives the earlier date plus " 08:13"; i = 24 gives today plus "
			// 08:34".
			m.setSendTime((i < 5 ? earlier : today) + " 08:" + (10 + i));
			MessageDBHandler.getInstance(main).saveMessage(m);
		}
		StateCategory category = new StateCategory();
		category.setCateId("101");
		category.setName("甲醇");
		category.setParentCateId("1");
		// The history screen receives its category through this static field, so it is set before
		// launch builds the activity.
		MsgListActivity.category = category;
		MsgListActivity history = Host.launch(MsgListActivity.class, null);
		ListView messages = history.findViewById(R.id.listview);
		// The first page holds 20 of the 25 messages, the newest ones, so the top row is 消息5 (25 −
		// 20 = 5).
		assertTrue(Host.waitFor(() -> Session.rows(messages).size() == 20, 10000));
		assertTrue(Session.rows(messages).get(0).contains("消息5"));

		// Scrolled to the top, the user pulls the list down for the earlier page; the loading header,
		// hidden above the first row until then, shows while it loads.
		messages.setSelection(0);
		// Lets the selection and any layout posted by it run before the header is read.
		Host.idle(200);
		View header = messages.getAdapter().getView(0, null, messages);
		// A negative top padding keeps the loading header above the visible area.
		assertTrue(header.getPaddingTop() < 0);
		// Down at y 10, moves to y 300 and 310, then up: a downward pull of 300 pixels at a fixed
		// x of 50.
		messages.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
		messages.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 50, 300, 0));
		messages.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_MOVE, 50, 310, 0));
		messages.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 50, 310, 0));
		assertTrue(Host.texts(header).contains("正在加载..."));
		// Padding 0 means the header is fully shown for as long as the earlier page loads.
		assertEquals(0, header.getPaddingTop());
		assertTrue(Host.waitFor(() -> Session.rows(messages).size() == 25, 10000));
		// After the earlier page arrives, all 25 messages are listed and the oldest, 消息0, is on
		// top.
		assertTrue(Session.rows(messages).get(0).contains("消息0"));

		// The date selector opens a popup list; its item at position 3 selects the earlier date,
		// as the title check below confirms.
		history.findViewById(R.id.msg_select_id).performClick();
		ListView days = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.msg_listview_id);
		days.performItemClick(null, 3, 3);
		assertEquals(earlier, ((TextView) history.findViewById(R.id.msg_all_id)).getText().toString());
		// Only the five messages sent on the earlier date (消息0 to 消息4) remain.
		assertEquals(5, Session.rows(messages).size());

		// The first row after the header views belongs to local4, as the collect-table checks
		// show.
		View row = messages.getAdapter().getView(messages.getHeaderViewsCount(), null, messages);
		row.findViewById(R.id.chat_collect_id).performClick();
		// Collecting writes a row to the collect table and sets isCollect on the stored message.
		assertEquals(1, Session.count("select count(*) from T_COLLECT_MESSAGE where msgId='local4'"));
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where msgId='local4' and isCollect=1"));
		// A second click on the same icon undoes the collection, leaving the collect table empty.
		row.findViewById(R.id.chat_collect_id).performClick();
		assertEquals(0, Session.count("select count(*) from T_COLLECT_MESSAGE"));
	}
}
