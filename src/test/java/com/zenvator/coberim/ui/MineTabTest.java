/*
 * Drives MainActivity's Mine tab for a user logged in through LoginActivity. setUp resets, types
 * TEL on the login screen and follows to MainActivity. It then waits until the server state lists
 * TEL as its only connected number, selects the mine tab and keeps the fourth fragment's view in
 * mine. Each test clicks views in that tab and follows any activity it starts with Host.follow.
 * Outcomes are checked through toasts, dialogs, SettingUtils, the server state via Host.get and
 * Host.post, and the T_COBERIM_USER table in coberim.db. Results arrive after the clicks, so the
 * helpers poll with Host.waitFor.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.LoginActivity;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.db.ConversationDBHandler;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.util.SettingUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.brileno.lib.bean.IMMessage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineTabTest {
	/**
	 * Must match the number the server reports, since setUp compares the state's JSON text to it.
	 */
	private static final String TEL = "13800000001";

	private MainActivity main;
	private View mine;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		Activity login = Host.start();
		((EditText) login.findViewById(R.id.et_phone_number)).setText(TEL);
		login.findViewById(R.id.btn_login).performClick();
		main = (MainActivity) Host.follow(login, 30000);
		// An exact text match: it holds only when the JSON lists TEL alone, written without
		// spaces.
		assertTrue(Host.waitFor(() -> state().contains("\"connected\":[\"" + TEL + "\"]"), 20000));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		// Index 3 is MineFragment in the order StartTest checks.
		mine = main.getSupportFragmentManager().getFragments().get(3).getView();
	}


	/**
	 * Errors become an empty string so waitFor predicates keep polling instead of throwing.
	 */
	private static String state() {
		try {
			return Host.get("state");
		} catch (Exception e) {
			return "";
		}
	}

	private static boolean toast(String text) {
		// Only the latest toast counts, and it must equal text exactly within 20 s.
		return Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 20000);
	}

	private static String dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Gives an empty string when no dialog was shown or the latest one is closed, so contains
		// checks fail plainly.
		return dialog != null && dialog.isShowing() ? Host.texts(dialog.getWindow().getDecorView()) : "";
	}

	/**
	 * Looks only at rows laid out as children, so a matching item scrolled out of view gives null.
	 */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (Host.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private void openRow(ListView list, String text) {
		assertTrue(Host.waitFor(() -> row(list, text) != null, 20000));
		View row = row(list, text);
		// The position comes from the row view itself, so it counts any header rows.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private boolean userSaved() {
		// Opens coberim.db directly and reports whether a user row for TEL exists; the cursor and
		// database close when the block ends.
		try (SQLiteDatabase db = main.openOrCreateDatabase("coberim.db", Context.MODE_PRIVATE, null);
				Cursor c = db.rawQuery("select userId from T_COBERIM_USER where userId=?", new String[] { TEL })) {
			return c.moveToFirst();
		}
	}

	@Test
	public void showsNumberTotalAndCollections() throws Exception {
		// The first message has type 0 and no adlink; the second has type 1 and a link, and the
		// two rows later offer different dialogs.
		Host.post("message", "{\"tel\":\"" + TEL + "\",\"producename\":\"甲醇\",\"produceclass\":\"甲醇日评\",\"smsbody\":\"华东甲醇上涨\",\"type\":\"0\"}");
		Host.post("message", "{\"tel\":\"" + TEL + "\",\"producename\":\"尿素\",\"produceclass\":\"尿素周评\",\"smsbody\":\"尿素走势分析\","
				+ "\"type\":\"1\",\"adlink\":\"http://www.app-portal.example/about.htm\"}");
		MessageDBHandler messages = MessageDBHandler.getInstance(main);
		assertTrue(Host.waitFor(() -> messages.queryTotalSum() == 2, 20000));
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("product");
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		// The tab is switched away and back before this read, and the total must count both stored
		// messages.
		assertEquals("2", ((TextView) mine.findViewById(R.id.msg_total)).getText().toString());
		assertEquals(TEL, ((TextView) mine.findViewById(R.id.phone_num_arrow_id)).getText().toString());

		// Collected as the message screens do it.
		for (String body : new String[] { "华东甲醇上涨", "尿素走势分析" }) {
			// Collecting takes two writes: saveCollect stores the message among collections and
			// updateCollect marks it with "1" in the message database.
			IMMessage message = messages.searchMessage(body).get(0);
			assertTrue(ConversationDBHandler.getInstance(main).saveCollect(message));
			messages.updateCollect(messages.getCurrentUserDataBase(), message, "1");
		}
		mine.findViewById(R.id.collect_id).performClick();
		Activity collect = Host.follow(main, 20000);
		assertEquals(MyCollectActivity.class, collect.getClass());
		ListView list = collect.findViewById(R.id.lv_collect_List);

		openRow(list, "尿素走势分析");
		// The linked message's dialog lists delete then detail; the expected text shows the labels
		// separated by line breaks.
		assertTrue(dialogTexts().contains("删除\n查看详情\n"));
		// Detail on the linked message opens WebUrlActivity with its adlink as key_url.
		ShadowDialog.getLatestDialog().findViewById(R.id.text_detail_id).performClick();
		Activity web = Host.follow(collect, 20000);
		assertEquals(WebUrlActivity.class, web.getClass());
		assertEquals("http://www.app-portal.example/about.htm", web.getIntent().getStringExtra("key_url"));

		openRow(list, "华东甲醇上涨");
		assertTrue(dialogTexts().contains("复制\n删除\n"));
		// In this dialog the view with id text_delete_id carries the copy action, as the toast and
		// clipboard checks show.
		ShadowDialog.getLatestDialog().findViewById(R.id.text_delete_id).performClick();
		assertTrue(toast("复制成功，可以发给朋友们了。"));
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("华东甲醇上涨", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		openRow(list, "华东甲醇上涨");
		// Here text_detail_id removes the collection: afterwards only the linked message is listed
		// and one collection remains stored.
		ShadowDialog.getLatestDialog().findViewById(R.id.text_detail_id).performClick();
		assertTrue(Host.waitFor(() -> row(list, "华东甲醇上涨") == null && row(list, "尿素走势分析") != null, 20000));
		assertEquals(1, ConversationDBHandler.getInstance(main).getCollectConversation().size());
	}

	@Test
	public void collectionSearchResultsReachTheListOnlyOnTheMainThread() throws Exception {
		// Each entry is mid, title, body; both are saved straight to the collections without the
		// server.
		String[][] collected = { { "c-1", "甲醇日评", "华东甲醇上涨" }, { "c-2", "甲醇周评", "甲醇后市展望" } };
		for (String[] c : collected) {
			IMMessage message = new IMMessage();
			message.setMsgId(c[0]);
			message.setCateName("甲醇");
			message.setTitle(c[1]);
			message.setContent(c[2]);
			message.setSendTime("2024-05-06 10:00");
			message.setType("0");
			assertTrue(ConversationDBHandler.getInstance(main).saveCollect(message));
		}
		mine.findViewById(R.id.collect_id).performClick();
		Activity collect = Host.follow(main, 20000);
		ListView list = collect.findViewById(R.id.lv_collect_List);
		// The adapter's first row is clicked to bring up the search list and box used below.
		list.getAdapter().getView(0, null, list).performClick();
		ListView found = collect.findViewById(R.id.lv_search_msg);
		EditText box = collect.findViewById(R.id.et_search);
		box.setText("甲醇");
		// Both bodies contain the first term, so two results are expected.
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 2, 10000));
		box.setText("后市");
		// The search thread is long done, but a ListView's rows may only change when it is told.
		Thread.sleep(1000);
		// The old count one second after the new term shows the result was not applied from the
		// search thread; the next wait then expects the single match within 10 s.
		assertEquals(2, found.getAdapter().getCount());
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
		// Only the second body contains the new term.
		assertTrue(Host.texts(found.getAdapter().getView(0, null, found)).contains("甲醇后市展望"));
	}

	@Test
	public void helpAboutAndContactPages() throws Exception {
		mine.findViewById(R.id.learn_id).performClick();
		Activity help = Host.follow(main, 20000);
		// Each page receives its URL in the KEY_URL extra and shows its title; the help page's
		// WebView must load that same URL.
		assertEquals("http://m.portal.example/help.htm", help.getIntent().getStringExtra(WebUrlActivity.KEY_URL));
		assertEquals("使用教程", ((TextView) help.findViewById(R.id.tv_msg_title)).getText().toString());
		assertEquals("http://m.portal.example/help.htm", shadowOf((WebView) help.findViewById(R.id.url_webview)).getLastLoadedUrl());

		mine.findViewById(R.id.about_us).performClick();
		Activity about = Host.follow(main, 20000);
		assertEquals("http://m.portal.example/about.htm", about.getIntent().getStringExtra(WebUrlActivity.KEY_URL));
		assertEquals("关于我们", ((TextView) about.findViewById(R.id.tv_msg_title)).getText().toString());

		mine.findViewById(R.id.contact_us).performClick();
		// Contact opens a dialog rather than an activity, holding the service number and a call
		// action.
		assertTrue(dialogTexts().contains("客服电话：400-000-0000"));
		assertTrue(dialogTexts().contains("呼叫"));
	}

	@Test
	public void changeNumberChecksItThenSwitchesTheAccount() throws Exception {
		// The dialog refuses in this order: empty input, a malformed number such as the seven
		// digits below, then the current number; it stays open through all three.
		mine.findViewById(R.id.phone_setting_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts().contains("更改手机号"));
		EditText phone = dialog.findViewById(R.id.myphone_id);
		View confirm = dialog.findViewById(R.id.confirm_id);
		confirm.performClick();
		assertTrue(toast("手机号不能为空"));
		phone.setText("1380000");
		confirm.performClick();
		assertTrue(toast("手机号格式不正确，请检查后重试"));
		phone.setText(TEL);
		confirm.performClick();
		assertTrue(toast("两次输入手机号不能相同"));
		assertTrue(dialog.isShowing());

		phone.setText("13800000002");
		confirm.performClick();
		// A valid new number closes the dialog, reconnects as that number alone and stores it in
		// SettingUtils.
		assertFalse(dialog.isShowing());
		assertTrue(Host.waitFor(() -> state().contains("\"connected\":[\"13800000002\"]"), 20000));
		assertEquals("13800000002", SettingUtils.getInstance(main).getTelephoneNumber());
	}

	@Test
	public void settingsPersistAndCancellationLogsOut() throws Exception {
		mine.findViewById(R.id.setup_id).performClick();
		Activity settings = Host.follow(main, 20000);
		assertEquals(SettingActivity.class, settings.getClass());
		// Each box is clicked once, so every setting must end opposite to its starting value,
		// whatever that was.
		int[] boxes = { R.id.cb_push, R.id.cb_font_large_size, R.id.cb_audio_rem, R.id.cb_viburate_rem };
		boolean[] before = new boolean[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			before[i] = ((CheckBox) settings.findViewById(boxes[i])).isChecked();
			settings.findViewById(boxes[i]).performClick();
		}
		SettingUtils setting = SettingUtils.getInstance(main);
		assertArrayEquals(new boolean[] { !before[0], !before[1], !before[2], !before[3] }, new boolean[] { setting.isPushEnable(),
				setting.isFontLargeSizeEnable(), setting.isMsgAudioRemEnable(), setting.isMsgVibrateEnable() });
		// A fresh SettingActivity must show the flipped values, so they are read from storage, not
		// kept in the old screen.
		Activity again = Host.launch(SettingActivity.class, null);
		for (int i = 0; i < boxes.length; i++) {
			assertEquals(!before[i], ((CheckBox) again.findViewById(boxes[i])).isChecked());
		}

		settings.findViewById(R.id.cancellation_layout).performClick();
		Activity cancel = Host.follow(settings, 20000);
		assertEquals(CancellationActivity.class, cancel.getClass());
		View button = cancel.findViewById(R.id.cancellation_bt);
		// The cancellation button stays disabled until the agreement box is checked.
		assertFalse(button.isEnabled());
		((CheckBox) cancel.findViewById(R.id.check_view)).setChecked(true);
		button.performClick();
		assertTrue(dialogTexts().contains("注销账号确认"));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
		// Confirming finishes all three screens, clears the saved number and removes the user row.
		assertTrue(Host.waitFor(() -> main.isFinishing() && settings.isFinishing() && cancel.isFinishing(), 20000));
		assertEquals("", SettingUtils.getInstance(main).getTelephoneNumber());
		assertFalse(userSaved());
	}

	@Test
	public void versionCheckDownloadsANewerApk() throws Exception {
		// Granted so the download can write the apk under external storage.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		mine.findViewById(R.id.version_id).performClick();
		// With the server's default config the check reports the installed version as current.
		assertTrue(toast("已经是最新版本了"));

		// After the server advertises version 2.0, the check asks to confirm the upgrade.
		Host.post("config", "{\"pushverVersion\":\"2.0\"}");
		mine.findViewById(R.id.version_id).performClick();
		assertTrue(Host.waitFor(() -> "确认版本升级吗？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 20000));
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// A progress of 100 marks the download's end; the saved file must then equal, byte for
		// byte, what the server serves at the apk URL.
		assertTrue(Host.waitFor(() -> progress.getProgress() == 100, 30000));
		File apk = new File(Environment.getExternalStorageDirectory(), "YUXINGTONG/android.apk");
		byte[] served;
		try (InputStream in = new URL("http://report.portal.example/app/coberim.apk").openStream()) {
			served = in.readAllBytes();
		}
		assertEquals(307200, served.length);
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void versionCheckWithoutNetworkSaysSo() throws Exception {
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.post("config", "{\"pushverVersion\":\"2.0\"}");
		mine.findViewById(R.id.version_id).performClick();
		assertTrue(Host.waitFor(() -> "确认版本升级吗？".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 20000));
		// The network is removed after the question appears but before it is confirmed, so the
		// check at confirmation finds none.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(toast("当前网络异常，请稍后重试"));
		// No progress dialog is left open after the refusal.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void versionCheckAfterAnUpdateTakesTheInstalledVersion() throws Exception {
		// Stored by the version installed before this one.
		main.getSharedPreferences("MyVersion", Context.MODE_PRIVATE).edit().putString("version", "0.9").commit();
		// A new MainActivity built after the older stored value must still show v1.0 and find no
		// update.
		MainActivity updated = Robolectric.buildActivity(MainActivity.class).setup().get();
		((TabHost) updated.findViewById(android.R.id.tabhost)).setCurrentTabByTag("mine");
		View tab = updated.getSupportFragmentManager().getFragments().get(3).getView();
		assertEquals("v1.0", ((TextView) tab.findViewById(R.id.version_str)).getText().toString());
		tab.findViewById(R.id.version_id).performClick();
		assertTrue(toast("已经是最新版本了"));
	}

	@Test
	public void logoutReturnsToLoginAndForgetsTheUser() throws Exception {
		// The login in setUp stored this user.
		assertTrue(userSaved());
		mine.findViewById(R.id.logout_id).performClick();
		Activity next = Host.follow(main, 20000);
		assertEquals(LoginActivity.class, next.getClass());
		// Logging out finishes MainActivity, clears the number and deletes the user row.
		assertTrue(main.isFinishing());
		assertEquals("", SettingUtils.getInstance(main).getTelephoneNumber());
		assertFalse(userSaved());
	}
}
