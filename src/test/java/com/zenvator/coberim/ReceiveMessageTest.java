/*
 * Tests how pushed messages reach the app and what it does with them. A message must be stored,
 * acknowledged to the server and shown live in the matching tab. Sound and vibration must follow
 * the settings. Messages queued before login must arrive when the session logs in. Pushes go out
 * through Session.push and Session.delivered reports the server's acknowledgement. setUp resets
 * state and tearDown closes the session.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.brileno.lib.bean.IMMessage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class ReceiveMessageTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@After
	public void tearDown() {
		Session.close();
	}

	@Test
	public void pushedMessagesAreStoredAcknowledgedAndShownLive() throws Exception {
		MainActivity main = Session.open();
		// Tab 0 lists type 0 messages and tab 1 type 1, as the pushes below show.
		ListView messages = Session.tab(main, 0).findViewById(R.id.lv_conversation_List);
		ListView analysis = Session.tab(main, 1).findViewById(R.id.lv_conversation_List);
		String mid = Session.push("0", "甲醇日评", "华东甲醇上涨");
		// Waits for both the visible row and the server's acknowledgement of the same message id.
		assertTrue(Host.waitFor(() -> Session.rows(messages).size() == 1 && Session.delivered(mid), 20000));
		// Adapter position 1 is the first conversation row; position 0 is not a conversation.
		View row = messages.getAdapter().getView(1, null, messages);
		assertEquals("甲醇", ((TextView) row.findViewById(R.id.tv_category_title)).getText().toString());
		assertEquals("华东甲醇上涨", ((TextView) row.findViewById(R.id.tv_msg_content)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.unread_msg_label)).getText().toString());
		// Stored once under category 101 as type 0.
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where cateId='101' and type='0'"));

		String analysisMid = Session.push("1", "甲醇周评", "甲醇供需分析");
		TextView badge = Session.analysisBadge(main);
		// The type 1 message fills the analysis list and shows a badge reading 1.
		assertTrue(Host.waitFor(() -> Session.rows(analysis).size() == 1 && badge.getVisibility() == View.VISIBLE
				&& Session.delivered(analysisMid), 20000));
		assertEquals("1", badge.getText().toString());
		assertTrue(Session.rows(analysis).get(0).contains("甲醇供需分析"));
		// The type 1 message adds nothing to the first tab.
		assertEquals(1, Session.rows(messages).size());
	}

	@Test
	public void soundAndVibrationFollowTheSettings() throws Exception {
		AtomicInteger players = new AtomicInteger();
		// Counts the media players created, so each sound alert adds 1.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.incrementAndGet());
		MainActivity main = Session.open();
		ListView messages = Session.tab(main, 0).findViewById(R.id.lv_conversation_List);
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		// Both alerts are off before the first push, so no vibration pattern is set and no player
		// is created.
		SettingUtils.getInstance(main).setMsgAudioRemEnable(false);
		SettingUtils.getInstance(main).setMsgVibrateEnable(false);
		Session.push("0", "甲醇日评", "静音消息");
		assertTrue(Host.waitFor(() -> Session.rows(messages).toString().contains("静音消息"), 20000));
		assertNull(shadowOf(vibrator).getPattern());
		assertEquals(0, players.get());

		SettingUtils.getInstance(main).setMsgAudioRemEnable(true);
		SettingUtils.getInstance(main).setMsgVibrateEnable(true);
		Session.push("0", "甲醇日评", "提醒消息");
		assertTrue(Host.waitFor(() -> Session.rows(messages).toString().contains("提醒消息"), 20000));
		// The second message vibrates with the pattern 10, 100, 20, 200 ms and creates exactly one
		// player.
		assertArrayEquals(new long[] { 10, 100, 20, 200 }, shadowOf(vibrator).getPattern());
		assertEquals(1, players.get());
	}

	@Test
	public void queuedMessagesComeOnLoginAndAStoredOneIsOnlyAcknowledged() throws Exception {
		// The pushes happen before anyone logs in, so the server holds them until the session logs
		// in.
		Activity login = Host.start();
		String stored = Session.push("0", "甲醇日评", "已存消息");
		String fresh = Session.push("0", "甲醇日评", "新消息");
		// The app saved this one before its acknowledgement got to the server.
		SettingUtils.getInstance(login).saveTelephoneNumber(Session.TEL);
		User user = new User();
		user.setUserId(Session.TEL);
		user.setUserName(Session.TEL);
		UserDBHandler.getInstance(login).loginAndSaveUser(user);
		// A local copy with the first message's id and timestamp but different content.
		IMMessage saved = new IMMessage();
		saved.setMsgId(stored);
		saved.setCateId("101");
		saved.setCateName("甲醇");
		saved.setContent("本地内容");
		saved.setType("0");
		saved.setTimestamp(Session.message(stored).getLong("timestamp"));
		assertEquals(MessageDBHandler.ProcessResultType.Suc, MessageDBHandler.getInstance(login).saveMessage(saved));

		Session.login(login);
		assertTrue(Host.waitFor(() -> Session.delivered(stored) && Session.delivered(fresh), 20000));
		// Two rows, not three: the copy saved beforehand is not stored a second time.
		assertEquals(2, Session.count("select count(*) from T_COBERIM_MESSAGE"));
		// The local content is kept, so the stored message was only acknowledged, not overwritten.
		assertEquals(1, Session.count("select count(*) from T_COBERIM_MESSAGE where msgId='" + stored + "' and content='本地内容'"));
	}
}
