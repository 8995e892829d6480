/*
 * Robolectric tests of the chat library. BrileNoClient calls go to CChatConnectorService, which
 * talks to a server reached through Host, and results come back to Monitor, a
 * CChatMessageMonitorActivity whose callbacks store their arguments in fields the tests poll. The
 * service must be started first: without it, sendMessage and connect throw, and with it but
 * without a connection, sends and history requests fail through the callbacks. Further tests cover
 * file upload with progress, round trips of event names and AuthResult parsing.
 */
package org.brileno.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.client.CoberMessageEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.CChatMessageEvent;
import org.brileno.lib.bean.HistoryRecordModel;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.http.model.AuthResult;
import org.brileno.lib.http.model.SendResult;
import org.brileno.lib.util.JsonUtil;
import org.brileno.lib.util.UploadFileUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatLibraryTest {
	private static final String TEL = "13800000003";

	/**
	 * Each callback only stores its argument or sets a flag, so a test can wait for a field to
	 * change. Only the latest value per callback is kept.
	 */
	public static class Monitor extends CChatMessageMonitorActivity {
		AuthResult auth;
		SendResult sent;
		Exception sendFailed;
		HistoryRecordModel history;
		Exception historyFailed;
		boolean disconnected;

		@Override
		public void onAuthSuccessful(AuthResult authResult) {
			auth = authResult;
		}

		@Override
		public void onSentSuccessful(SendResult sendResult) {
			sent = sendResult;
		}

		@Override
		public void onSentFailed(Exception e, SendResult sendResult) {
			sendFailed = e;
		}

		@Override
		public void onGetHistorySuccessful(HistoryRecordModel historyRecordModel) {
			history = historyRecordModel;
		}

		@Override
		public void onGetHistoryFailed(Exception exception) {
			historyFailed = exception;
		}

		@Override
		public void onDisconnectSuccessful() {
			disconnected = true;
		}
	}

	private Application app;
	private Monitor monitor;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		// The monitor is set up before any service starts, so it can receive callbacks from the
		// first call onward.
		monitor = Robolectric.buildActivity(Monitor.class).setup().get();
	}

	private void startService() {
		app.startService(new Intent(app, CChatConnectorService.class));
		// Robolectric only records the start intent, so Host.runServices is called to bring the
		// service up.
		Host.runServices();
	}

	private static CChatMessage message(String text) {
		CChatMessage msg = new CChatMessage();
		msg.setTel(TEL);
		// MsgContentRsp is an inner class of CChatMessage, so it is created through msg.new.
		CChatMessage.MsgContentRsp content = msg.new MsgContentRsp();
		content.setProducename("甲醇");
		content.setSmsbody(text);
		msg.setContent(content);
		return msg;
	}

	@Test
	public void sentMessageAndHistoryComeBackFromTheServer() throws Exception {
		startService();
		BrileNoClient.connect(app, TEL, "http://chat.example", "6789");
		assertTrue(Host.waitFor(() -> monitor.auth != null && BrileNoClient.isConnect(), 20000));
		// This puts a message on the server that the client did not send, so the history below
		// holds two messages.
		Host.post("message", "{\"tel\":\"" + TEL + "\",\"producename\":\"甲醇\",\"smsbody\":\"华东甲醇上涨\"}");

		BrileNoClient.sendMessage(app, message("求购甲醇"));
		assertTrue(Host.waitFor(() -> monitor.sent != null, 20000));
		JSONArray held = new JSONObject(Host.get("state")).getJSONArray("messages");
		JSONObject last = held.getJSONObject(held.length() - 1);
		// The last message the server holds must be the one just sent, matched by the mid the
		// callback reported.
		assertEquals(last.getString("mid"), monitor.sent.getMid());
		assertEquals("求购甲醇", last.getJSONObject("content").getString("smsbody"));

		BrileNoClient.getHistory(app, 0, null, 10);
		assertTrue(Host.waitFor(() -> monitor.history != null, 20000));
		List<String> texts = monitor.history.getMessages().stream().map(IMMessage::getContent).collect(Collectors.toList());
		// The sent message comes before the earlier posted one, so history is returned newest
		// first.
		assertEquals(Arrays.asList("求购甲醇", "华东甲醇上涨"), texts);

		BrileNoClient.disconnect(app);
		assertTrue(Host.waitFor(() -> monitor.disconnected && !BrileNoClient.isConnect(), 20000));
	}

	@Test
	public void callsWithoutServiceThrowAndWithoutConnectionFail() throws Exception {
		// Before startService, both calls throw synchronously.
		assertThrows(Exception.class, () -> BrileNoClient.sendMessage(app, message("x")));
		assertThrows(Exception.class, () -> BrileNoClient.connect(app, TEL, "http://chat.example", "6789"));

		startService();
		assertFalse(BrileNoClient.isConnect());
		// With the service running but unconnected, neither call throws. Their failures must come
		// through the callbacks, and no success callback may fire.
		BrileNoClient.sendMessage(app, message("x"));
		BrileNoClient.getHistory(app, 0, null, 10);
		assertTrue(Host.waitFor(() -> monitor.sendFailed != null && monitor.historyFailed != null, 20000));
		assertNull(monitor.sent);
		assertNull(monitor.history);
	}

	@Test
	public void uploadReportsProgressAndTheServerKeepsTheFile() throws Exception {
		File file = new File(app.getCacheDir(), "photo.jpg");
		byte[] data = new byte[5000];
		Arrays.fill(data, (byte) 7);
		Files.write(file.toPath(), data);
		List<long[]> progress = new ArrayList<>();

		String answer = UploadFileUtil.uploadResources(app, "http://push.example/upload", "s1", file, "image/jpeg", "file",
				(total, num) -> progress.add(new long[] { total, num }));
		assertEquals("photo.jpg", new JSONObject(answer).getString("name"));
		// The upload must be reported in more than one step. The last report has total 5000 and a
		// sent count of at least 5000, not necessarily exactly 5000.
		assertTrue(progress.size() > 1);
		long[] end = progress.get(progress.size() - 1);
		assertEquals(5000, end[0]);
		assertTrue(end[1] >= 5000);

		// The server keeps the file's name, byte size and the socket id s1 passed to the upload.
		JSONObject stored = new JSONObject(Host.get("state")).getJSONArray("uploads").getJSONObject(0);
		assertEquals("photo.jpg", stored.getString("name"));
		assertEquals(5000, stored.getInt("size"));
		assertEquals("s1", stored.getString("socketId"));
	}

	@Test
	public void uploadOfAMissingFileFailsAndSendsNothing() throws Exception {
		File file = new File(app.getCacheDir(), "missing.jpg");

		// A missing file makes the upload return null instead of throwing, and the server's upload
		// list stays empty.
		assertNull(UploadFileUtil.uploadResources(app, "http://push.example/upload", "s1", file, "image/jpeg", "file",
				(total, num) -> {}));
		assertEquals(0, new JSONObject(Host.get("state")).getJSONArray("uploads").length());
	}

	@Test
	public void eventNamesAsTheServerSendsThemParseToTheirEvents() {
		// Every event but NONE must parse back from its own value, which also requires the values
		// to be distinct.
		for (CChatMessageEvent event : CChatMessageEvent.values())
			if (event != CChatMessageEvent.NONE)
				assertEquals(event, CChatMessageEvent.ToCChatMessageEvent(event.getValue()));
		// The app's own copy of the event names.
		for (CoberMessageEvent event : CoberMessageEvent.values())
			if (event != CoberMessageEvent.NONE)
				assertEquals(event, CoberMessageEvent.ToCChatMessageEvent(event.getValue()));
	}

	@Test
	public void authResultIsParsedFromItsArray() throws Exception {
		// The result is read from the array's first element. An element that is not an object, or
		// an empty array, yields null rather than an exception.
		AuthResult result = JsonUtil.GetInstance().GetAuthResultByJson(
				new JSONArray("[{\"authed\":true,\"changeDevice\":false,\"user\":{\"tel\":\"" + TEL + "\"}}]"));
		assertNotNull(result);
		assertTrue(result.isAuthed());
		assertEquals(TEL, result.getUser().getTel());
		assertNull(JsonUtil.GetInstance().GetAuthResultByJson(new JSONArray("[\"authed\"]")));
		assertNull(JsonUtil.GetInstance().GetAuthResultByJson(new JSONArray()));
	}
}
