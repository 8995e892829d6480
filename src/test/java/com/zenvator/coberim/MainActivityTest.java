/*
 * Tests MainActivity and what it starts on launch: the mine tab's message total, back-key
 * handling, the close broadcast, the splash image and countdown, update prompts, the apk download,
 * the notification-permission prompt and the privacy dialog. setUp resets state and stores a
 * number and a user row, so MainActivity launches as logged in. Server behaviour is chosen per
 * test by posting a config before launch. Host.waitFor then polls the looper until the effect
 * shows, and dialogs are taken from the latest one Robolectric recorded.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.MessageDBHandler;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.service.AppUpgradeService;
import com.zenvator.coberim.ui.AppUpgradeActivity;
import com.zenvator.coberim.ui.ConversationFragment;
import com.zenvator.coberim.util.CacheUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.io.File;

import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.constant.ConfigConstant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Saved both as the telephone setting and as a user row, so MainActivity starts with a
	 * logged-in user.
	 */
	private static final String TEL = "13800000009";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.reset();
		SettingUtils.getInstance(app).saveTelephoneNumber(TEL);
		User user = new User();
		user.setUserId(TEL);
		user.setUserName(TEL);
		UserDBHandler.getInstance(app).loginAndSaveUser(user);
	}

	private static MainActivity launch() {
		return Host.launch(MainActivity.class, new Intent());
	}

	/**
	 * Returns the latest dialog even when the wait times out, so the result may be null or not
	 * showing; later assertions catch that.
	 */
	private static Dialog shownDialog(long millis) {
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), millis);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tabsBackKeyAndCloseBroadcast() throws Exception {
		MainActivity main = launch();
		IMMessage m = new IMMessage();
		m.setMsgId("m-tab");
		m.setTitle("甲醇周评");
		m.setContent("华东甲醇上涨");
		m.setType("1");
		// A type 1 message saved directly makes the mine tab's total read 1.
		assertEquals(MessageDBHandler.ProcessResultType.Suc, MessageDBHandler.getInstance(main).saveMessage(m));
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("mine");
		assertEquals("1", ((TextView) main.findViewById(R.id.msg_total)).getText().toString());

		tabs.setCurrentTabByTag("conversation");
		// The fragment at index 0 is taken to be the conversation fragment after switching to its
		// tab.
		ConversationFragment conversation = (ConversationFragment) main.getSupportFragmentManager().getFragments().get(0);
		conversation.openSearchLayout();
		// The first back press closes the search and shows the tabs again without leaving; the
		// second moves the task to the back instead of finishing.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(conversation.isDisplaySearch());
		assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabs).getVisibility());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());

		// The close action finishes the activity; waitFor lets the looper deliver the broadcast.
		main.sendBroadcast(new Intent("com.zenvator.coberim_close_action"));
		assertTrue(Host.waitFor(main::isFinishing, 5000));
	}

	@Test
	public void splashAdIsFetchedAndShownOnTheNextStart() throws Exception {
		// The config gives a splash image path and a display time of 2 seconds.
		Host.post("config", "{\"splashUrl\":\"/splash.png\",\"splashTime\":2}");
		MainActivity main = launch();
		File image = new File(CacheUtil.getSplashImage(main));
		SharedPreferences splash = main.getSharedPreferences("splash", Context.MODE_PRIVATE);
		// The preference defaults to 5 when unset, so reading 2 shows the configured time was
		// saved, and a non-empty file shows the image was fetched.
		assertTrue(Host.waitFor(() -> image.length() > 0 && splash.getInt("splash_time", 5) == 2, 20000));

		SettingUtils.getInstance(main).setDBInitied(true);
		// The second launch builds SplashActivity with the initialization flag set just above.
		SplashActivity next = Host.launch(SplashActivity.class, new Intent());
		ImageView shown = next.findViewById(R.id.default_show);
		// A bitmap one pixel wide shows the fetched image, not a default, is displayed.
		assertEquals(1, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		TextView count = next.findViewById(R.id.count_view);
		// The countdown text starts from the configured 2 seconds.
		assertTrue(Host.waitFor(() -> "2s 跳过".contentEquals(count.getText()), 20000));
		assertEquals(MainActivity.class, Host.follow(next, 20000).getClass());
	}

	@Test
	public void updatePopupShowsTheContentAndDownloadOpensTheLink() throws Exception {
		// Version 5 with update notes; the popup must show them along with its title and download
		// button.
		Host.post("config", "{\"version\":5,\"versionContent\":\"修复消息延迟\"}");
		MainActivity main = launch();
		Dialog popup = shownDialog(20000);
		String texts = Host.texts(popup.getWindow().getDecorView());
		assertTrue(texts, texts.contains("升级说明") && texts.contains("修复消息延迟") && texts.contains("下载"));
		popup.findViewById(R.id.tv_confirm).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The download button opens the server's /download address through an ACTION_VIEW intent.
		assertEquals(ConfigConstant.GetServerHostUrl() + "/download", view.getDataString());
		// The stand-in's default upgradeVersion 0 is not newer: no upgrade is recorded or started.
		Host.idle(2000);
		// Since no upgrade was taken, the app still reports that it needs an upgrade check.
		assertTrue(SettingUtils.getInstance(main).IsNeedCheckAppUpgradeInfo(main));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void olderUpgradePathDownloadsTheApkAndAsksToInstall() throws Exception {
		// Unlike the default of 0, upgradeVersion 5 is newer, so the app downloads the apk and
		// starts AppUpgradeActivity with its path.
		Host.post("config", "{\"upgradeVersion\":5}");
		MainActivity main = launch();
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
		assertEquals(AppUpgradeActivity.class.getName(), next[0].getComponent().getClassName());
		File apk = new File(next[0].getStringExtra(AppUpgradeActivity.KEY_APP_UPGRADE_FILE_PATH));
		assertEquals("coberim.apk", apk.getName());
		// 300 × 1024 = 307200 bytes, the full size of the served file.
		assertEquals(300 * 1024, apk.length());
		// Once the upgrade has started, no further upgrade check is needed.
		assertFalse(SettingUtils.getInstance(main).IsNeedCheckAppUpgradeInfo(main));

		AppUpgradeActivity upgrade = Host.launch(AppUpgradeActivity.class, next[0]);
		AlertDialog ask = (AlertDialog) shownDialog(5000);
		assertTrue(Host.texts(ask.getWindow().getDecorView()).contains("有新的版本，您需要升级么？"));
		// Declining the install question finishes the upgrade activity.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.waitFor(upgrade::isFinishing, 5000));
	}

	@Test
	public void upgradeFileNamedWithoutExtensionIsDownloaded() throws Exception {
		// The URL's last segment has no extension, and the saved file takes that segment,
		// "download", as its name.
		Intent start = new Intent(app, AppUpgradeService.class)
				.putExtra(AppUpgradeService.KEY_APP_DOWNLOAD_URL, ConfigConstant.GetServerHostUrl() + "/download");
		Robolectric.buildService(AppUpgradeService.class, start).create().startCommand(0, 1);
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
		File apk = new File(next[0].getStringExtra(AppUpgradeActivity.KEY_APP_UPGRADE_FILE_PATH));
		assertEquals("download", apk.getName());
		assertEquals(300 * 1024, apk.length());
	}

	@Test
	public void notificationPromptShowsOncePerInstall() throws Exception {
		// With notifications off, the launch shows the permission prompt.
		shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
		MainActivity main = launch();
		Dialog prompt = shownDialog(5000);
		assertTrue(Host.texts(prompt.getWindow().getDecorView()).contains("开启通知权限，抓住每条重要通知!"));
		prompt.findViewById(R.id.tv_confirm).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		// Confirming opens the system app-details settings for this package.
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
		assertEquals("package:com.zenvator.coberim", settings.getDataString());

		// A second launch in the same install shows no new prompt; the latest dialog stays the
		// first one.
		launch();
		Host.idle(500);
		assertSame(prompt, ShadowDialog.getLatestDialog());
	}

	@Test
	public void privacyDialogCancelLeavesAndConfirmIsRemembered() throws Exception {
		MainActivity main = launch();
		// The privacy dialog is opened explicitly; cancelling it finishes the activity.
		main.showPrivateDialog(main);
		Dialog first = shownDialog(5000);
		assertTrue(Host.texts(first.getWindow().getDecorView()).contains("《用户协议》"));
		first.findViewById(R.id.tv_cancel).performClick();
		assertTrue(main.isFinishing());

		MainActivity again = launch();
		again.showPrivateDialog(again);
		Dialog second = shownDialog(5000);
		// Confirming closes the dialog and keeps the activity, and a third call shows no new
		// dialog, so the consent is remembered.
		second.findViewById(R.id.tv_confirm).performClick();
		assertFalse(again.isFinishing());
		assertFalse(second.isShowing());
		again.showPrivateDialog(again);
		assertSame(second, ShadowDialog.getLatestDialog());
	}
}
