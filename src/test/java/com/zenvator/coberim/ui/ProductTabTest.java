/*
 * Robolectric tests for the product tab and its detail screens, talking to a server reached
 * through Host. Before each test, setUp resets Host and starts a login screen. Every test then
 * calls logIn, which types TEL, follows the click to MainActivity and waits until the server state
 * lists TEL as connected. The subscribe test acts as an unknown user before it calls logIn. The
 * helpers read row titles from the rows a ListView has laid out, and read StateCategory rows from
 * the FinalDb database opened with the login screen as context.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.R;
import com.zenvator.coberim.bean.User;
import com.zenvator.coberim.db.UserDBHandler;
import com.zenvator.coberim.util.NetworkUtil;
import com.zenvator.coberim.util.SettingUtils;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductTabTest {
	/**
	 * logIn and the subscribe test look for this exact number inside the server's JSON state, so
	 * changing it means changing those expected fragments too.
	 */
	private static final String TEL = "13800000001";

	/**
	 * setUp replaces this for each test, and it doubles as the Context for every FinalDb.create
	 * call in this class.
	 */
	private Activity login;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		login = Host.start();
	}


	/**
	 * Reaching MainActivity is not enough on its own: the method also polls the server state for
	 * up to 20 s until TEL is connected, so later steps can rely on a live session. If that never
	 * happens, the method fails the test through assertTrue.
	 */
	private MainActivity logIn() throws Exception {
		((EditText) login.findViewById(R.id.et_phone_number)).setText(TEL);
		login.findViewById(R.id.btn_login).performClick();
		// The cast throws ClassCastException if the login click leads to any screen other than
		// MainActivity.
		MainActivity main = (MainActivity) Host.follow(login, 30000);
		assertTrue(Host.waitFor(() -> {
			try {
				// The fragment includes the closing bracket, so it matches only while TEL is the
				// sole entry in the "connected" array.
				return Host.get("state").contains("\"connected\":[\"" + TEL + "\"]");
			} catch (Exception e) {
				// A failing Host.get counts as not connected yet, so polling continues until the
				// timeout instead of aborting the test.
				return false;
			}
		}, 20000));
		return main;
	}

	/**
	 * Reads the views the list has laid out, not its adapter, so rows off screen or not laid out
	 * yet are missing. Rows without analysis_title_id are skipped. An empty list gives [], and
	 * toString renders the result as "[a, b]", which the tests compare.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.analysis_title_id);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	/**
	 * Gives the first laid-out row whose title equals name, or null when none is laid out yet,
	 * which lets callers poll with it. equals is called on name, so name must not be null.
	 */
	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = list.getChildAt(i).findViewById(R.id.analysis_title_id);
			if (title != null && name.equals(title.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private StateCategory category(String cateId) {
		// The id is pasted into the SQL text, so it must not contain a quote. get(0) throws
		// IndexOutOfBoundsException when no row matches.
		return FinalDb.create(login).findAllByWhere(StateCategory.class, "cateId='" + cateId + "'").get(0);
	}

	@Test
	public void eachCategoryOpensItsOwnProducts() throws Exception {
		MainActivity main = logIn();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("product");
		// Parallel arrays: index i pairs a category button with the header title and the exact
		// product list its detail screen must show, in order.
		int[] ids = { R.id.chemical_id, R.id.oil_id, R.id.coalification, R.id.fertilizer_id, R.id.plastic_rubber_id };
		String[] titles = { "化工", "油品", "煤化工", "化肥", "橡塑" };
		String[] products = { "[甲醇, 纯苯, 苯乙烯, 乙二醇]", "[汽油, 柴油, 燃料油, 液化气]", "[焦炭, 煤焦油, 粗苯, 二甲醚]",
				"[尿素, 复合肥, 氯化钾, 磷酸一铵]", "[天然橡胶, 聚乙烯, 聚丙烯, PVC]" };
		for (int i = 0; i < ids.length; i++) {
			main.findViewById(ids[i]).performClick();
			Activity detail = Host.follow(main, 20000);
			assertEquals(ProductDetailActivity.class, detail.getClass());
			assertEquals(titles[i], ((TextView) detail.findViewById(R.id.tv_top_header_title)).getText().toString());
			ListView list = detail.findViewById(R.id.lv_product_List);
			String expected = products[i];
			// titles[i] is the failure message, so a failure names the category. products[i] is
			// copied into expected because the lambda cannot capture the changing i.
			assertTrue(titles[i], Host.waitFor(() -> names(list).toString().equals(expected), 20000));
		}
	}

	@Test
	public void searchFindsProductsByNameWithinTheScreen() throws Exception {
		MainActivity main = logIn();
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("product");
		// The product tab's view is picked as fragment 2, so this depends on the order in which
		// MainActivity adds its fragments.
		View tab = main.getSupportFragmentManager().getFragments().get(2).getView();
		tab.findViewById(R.id.search_layout).performClick();
		// Opening search hides the tab bar.
		assertEquals(View.GONE, main.findViewById(android.R.id.tabs).getVisibility());
		((EditText) tab.findViewById(R.id.et_search)).setText("苯");
		ListView all = tab.findViewById(R.id.lv_search_msg);
		// On the tab, the search spans categories: 纯苯 and 苯乙烯 come from 化工 and 粗苯 from 煤化工.
		assertTrue(Host.waitFor(() -> names(all).toString().equals("[纯苯, 苯乙烯, 粗苯]"), 20000));

		// Type 2 gives the 煤化工 screen, which the later results 粗苯 and 焦炭 bear out.
		Activity detail = Host.launch(ProductDetailActivity.class, new Intent().putExtra("Type", 2));
		ListView products = detail.findViewById(R.id.lv_product_List);
		// The test waits for the four product rows so the search starts on a loaded screen.
		assertTrue(Host.waitFor(() -> names(products).size() == 4, 20000));
		// Typed at once: the search list's first layout meets the query's result.
		detail.findViewById(R.id.search_layout).performClick();
		((EditText) detail.findViewById(R.id.et_search)).setText("苯");
		ListView found = detail.findViewById(R.id.lv_search_msg);
		// 纯苯 and 苯乙烯 also contain 苯, yet only 粗苯 may appear, so the search here must stay within
		// the screen's category.
		assertTrue(Host.waitFor(() -> names(found).toString().equals("[粗苯]"), 20000));
	}

	@Test
	public void searchKeepsItsRowsWhileTheNextQueryRuns() throws Exception {
		MainActivity main = logIn();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTabByTag("product");
		View tab = main.getSupportFragmentManager().getFragments().get(2).getView();
		tab.findViewById(R.id.search_layout).performClick();
		EditText search = tab.findViewById(R.id.et_search);
		search.setText("苯");
		ListView all = tab.findViewById(R.id.lv_search_msg);
		assertTrue(Host.waitFor(() -> names(all).toString().equals("[纯苯, 苯乙烯, 粗苯]"), 20000));
		// The next query waits for the database while the list lays out again.
		synchronized (FinalDb.create(main)) {
			search.setText("苯乙");
			// Real time passes so the new query can start and block before the forced layout.
			Thread.sleep(500);
			all.requestLayout();
			Host.idle(500);
			// Laid out and idled while the query is held, the list must still show the previous
			// three rows, so the adapter may not be cleared before the new result arrives.
			assertEquals("[纯苯, 苯乙烯, 粗苯]", names(all).toString());
		}
		// Once the lock is released, the 苯乙 query completes and leaves only 苯乙烯.
		assertTrue(Host.waitFor(() -> names(all).toString().equals("[苯乙烯]"), 20000));
	}

	@Test
	public void leavingWhileTheOrderedListLoadsDoesNotCrash() throws Exception {
		logIn();
		// This second MainActivity is set up fully, which starts its list load. The idle below
		// gives the load time to reach the database.
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle(1000);
		// The one-element array lets the handler lambda record a crash from a thread without its
		// own handler. Such a crash would not otherwise fail the test.
		Throwable[] crash = new Throwable[1];
		// The previous handler is restored in finally so the recording handler cannot leak into
		// later tests.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		try {
			// The load waits for the database while the user comes back and then leaves.
			synchronized (FinalDb.create(login)) {
				// The activity is resumed, then destroyed, while the load is held, so its result
				// can only arrive after onDestroy.
				next.pause().resume();
				next.pause().stop().destroy();
			}
			// Idling after the lock is released delivers the late result to the destroyed
			// activity.
			Host.idle(1000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertNull(crash[0]);
	}

	@Test
	public void subscribeConfirmsOrTellsWhyItFailed() throws Exception {
		// An unknown number is saved as the current user in both settings stores and the user
		// database, without calling logIn, so the server rejects the subscription.
		String stranger = "13800000404";
		SettingUtils.getInstance(login).saveTelephoneNumber(stranger);
		SettingUtil.GetInstance().SaveUserInfo(login, stranger);
		User user = new User();
		user.setUserId(stranger);
		user.setUserName(stranger);
		UserDBHandler.getInstance(login).loginAndSaveUser(user);
		// A product without an id: the server answers 400 to it.
		StateCategory noId = new StateCategory();
		noId.setName("兰炭");
		// Filed under parent 3, the 煤化工 category, so the Type 2 list shows it beside 焦炭, as the
		// wait below requires.
		noId.setParentCateId("3");
		noId.setParentCateName("煤化工");
		FinalDb.create(login).save(noId);

		Activity detail = Host.launch(ProductDetailActivity.class, new Intent().putExtra("Type", 2));
		ListView list = detail.findViewById(R.id.lv_product_List);
		assertTrue(Host.waitFor(() -> row(list, "焦炭") != null && row(list, "兰炭") != null, 20000));
		row(list, "焦炭").findViewById(R.id.book_id).performClick();
		// An unknown user gets "application failed, user does not exist".
		assertTrue(Host.waitFor(() -> "申请失败，用户不存在".equals(ShadowToast.getTextOfLatestToast()), 20000));
		row(list, "兰炭").findViewById(R.id.book_id).performClick();
		// A product without an id gets the general "application failed, try again later".
		assertTrue(Host.waitFor(() -> "申请失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// Neither failure may change the stored status of 301, the 焦炭 row, which stays 0.
		assertEquals(0, category("301").getApplyStatus());

		// Logging in as TEL leaves the detail screen and its list in place, so the same row is
		// clicked again.
		logIn();
		row(list, "焦炭").findViewById(R.id.book_id).performClick();
		assertTrue(Host.waitFor(() -> {
			Dialog popup = ShadowDialog.getLatestDialog();
			return popup != null && popup.isShowing() && Host.texts(popup.getWindow().getDecorView()).contains("申请开通焦炭已提交到服务器");
		}, 20000));
		// After the confirmation popup, the button text turns to 已订阅 ("subscribed").
		assertTrue(Host.waitFor(() -> "已订阅".equals(((TextView) row(list, "焦炭").findViewById(R.id.book_id)).getText().toString()), 20000));
		// A subscription made in the app is stored as status 1. The refresh test expects status 2
		// for subscriptions taken from the server.
		assertEquals(1, category("301").getApplyStatus());
		// The fragment holds the whole array, so the server must have recorded this single
		// subscription for TEL.
		assertTrue(Host.get("state").contains("\"subscriptions\":{\"" + TEL + "\":[{\"id\":\"301\",\"name\":\"焦炭\"}]}"));
	}

	@Test
	public void refreshTakesSubscriptionsFromTheServer() throws Exception {
		logIn();
		// NetworkUtil adds the subscriptions on the server directly, without the UI, and each call
		// must answer "200".
		assertEquals("200", new NetworkUtil().addChannel(TEL, "301", "焦炭"));
		assertEquals("200", new NetworkUtil().addChannel(TEL, "901", "丁二烯"));
		// 101 is marked subscribed only locally, which the refresh must undo.
		StateCategory dropped = category("101");
		dropped.setApplyStatus(2);
		FinalDb.create(login).update(dropped);

		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		// The refresh runs when this MainActivity is set up. 901 is not among the shown
		// categories, yet it must be stored with parentCateId -1000 and applyStatus 2.
		assertTrue(Host.waitFor(() -> category("301").getApplyStatus() == 2 && !FinalDb.create(login)
				.findAllByWhere(StateCategory.class, "cateId='901' and parentCateId='-1000' and applyStatus=2").isEmpty(), 20000));
		// A local-only subscription missing on the server is reset to 0.
		assertEquals(0, category("101").getApplyStatus());

		// The list shows the server's subscriptions once the screen comes back to the front.
		next.pause().resume();
		ListView booked = next.get().findViewById(R.id.booked_listview_id);
		// The two subscriptions must appear in exactly this order.
		assertTrue(Host.waitFor(() -> names(booked).toString().equals("[焦炭, 丁二烯]"), 20000));
	}
}
