/*
 * Tests screens that run without MainActivity, one at a time. setUp resets and saves TEL as the
 * phone number without logging in, so the app has no server binding until a test starts
 * CChatConnectorService itself. Fragments are hosted in a bare FragmentActivity by host, and
 * activities are opened with Host.launch. Product categories and messages are written straight to
 * the FinalDb store through product and stored. Outcomes are read from adapters, toasts, dialogs,
 * started intents and the JSON from Host.get("state"), polling with Host.waitFor where work
 * finishes later.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.R;
import com.zenvator.coberim.RightMenuFragment;
import com.zenvator.coberim.bean.ApplyStatus;
import com.zenvator.coberim.util.SettingUtils;
import com.zenvator.coberim.widget.ApplyOrderProductListPanel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.CChatConnectorService;
import org.brileno.lib.bean.CChatMessage;
import org.brileno.lib.bean.IMMessage;
import org.brileno.lib.bean.StateCategory;
import org.brileno.lib.util.SettingUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * Differs from the TEL of Session and MineTabTest.
	 */
	private static final String TEL = "13800000011";
	private final Application app = RuntimeEnvironment.getApplication();
	private SettingUtils settings;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		settings = SettingUtils.getInstance(app);
		settings.saveTelephoneNumber(TEL);
	}

	/** The caller's part: a plain FragmentActivity hosting the fragment. */
	private static FragmentActivity host(Fragment fragment) {
		// commitNow attaches the fragment at once, so its view exists when host returns.
		FragmentActivity caller = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		caller.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return caller;
	}

	/**
	 * The status is stored as ApplyStatus's value, which the tests below expect to decide which
	 * panel or screen lists the row.
	 */
	private void product(String cateId, String name, String parentId, String parentName, ApplyStatus status) {
		StateCategory c = new StateCategory();
		c.setCateId(cateId);
		c.setName(name);
		c.setParentCateId(parentId);
		c.setParentCateName(parentName);
		c.setApplyStatus(status.GetValue());
		FinalDb.create(app).save(c);
	}

	/**
	 * Items that are not StateCategory are skipped, so only product names are compared.
	 */
	private static List<String> names(ListAdapter adapter) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof StateCategory) {
				out.add(((StateCategory) adapter.getItem(i)).getName());
			}
		}
		return out;
	}

	@Test
	public void leftMenuListsTheFiveCategoriesWithTheirProducts() {
		LeftMenuFragment left = new LeftMenuFragment();
		host(left);
		ExpandableListView menu = left.getView().findViewById(R.id.lv_menu);
		// The adapter fills later; five groups of four products each are expected, in the order
		// below.
		assertTrue(Host.waitFor(() -> menu.getExpandableListAdapter().getGroupCount() == 5, 20000));
		ExpandableListAdapter adapter = menu.getExpandableListAdapter();
		List<String> groups = new ArrayList<>();
		for (int g = 0; g < 5; g++) {
			groups.add(((StateCategory) adapter.getGroup(g)).getName());
			assertEquals(4, adapter.getChildrenCount(g));
		}
		assertEquals(Arrays.asList("化工", "油品", "煤化工", "化肥", "橡塑"), groups);
		assertEquals("甲醇", ((StateCategory) adapter.getChild(0, 0)).getName());
	}

	@Test
	public void rightMenuShowsTheNumberAndOpensItsScreens() {
		// RightMenuFragment goes into a plain Activity through the framework fragment manager, not
		// the support one used by host.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		RightMenuFragment right = new RightMenuFragment();
		caller.getFragmentManager().beginTransaction().add(android.R.id.content, right).commitNow();
		assertEquals(TEL, ((TextView) right.getView().findViewById(R.id.tv_phone_number)).getText().toString());
		int[] rows = { R.id.unorder_product_layout, R.id.apply_product_layout, R.id.setting_layout, R.id.phone_setting_layout };
		Class<?>[] opens = { UnorderProductActivity.class, ApplyProductActivity.class, AboutUsActivity.class, SettingPhoneNumberActivity.class };
		for (int i = 0; i < rows.length; i++) {
			right.getView().findViewById(rows[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the one
			// its own click started.
			assertEquals(opens[i].getName(), shadowOf(caller).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void settingCheckboxesPersist() {
		SettingFragment setting = new SettingFragment();
		host(setting);
		int[] boxes = { R.id.cb_push, R.id.cb_font_large_size, R.id.cb_audio_rem, R.id.cb_viburate_rem };
		// After one click on each box the expected values are off, on, off, off, so the defaults
		// are push on, large font off, sound on and vibration on.
		for (int id : boxes) {
			setting.getView().findViewById(id).performClick();
		}
		assertFalse(settings.isPushEnable());
		assertTrue(settings.isFontLargeSizeEnable());
		assertFalse(settings.isMsgAudioRemEnable());
		assertFalse(settings.isMsgVibrateEnable());

		// A new fragment must read the changed values back, along with the saved number.
		SettingFragment again = new SettingFragment();
		host(again);
		boolean[] shown = new boolean[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			shown[i] = ((CheckBox) again.getView().findViewById(boxes[i])).isChecked();
		}
		assertTrue(Arrays.equals(new boolean[] { false, true, false, false }, shown));
		assertEquals(TEL, ((TextView) again.getView().findViewById(R.id.tv_phone_number)).getText().toString());
	}

	@Test
	public void productPanelsShowProductsByApplyStatus() {
		// One product for each status: OK is expected among ordered, None among unordered and
		// Applied among applied.
		product("101", "甲醇", "1", "化工", ApplyStatus.OK);
		product("102", "纯苯", "1", "化工", ApplyStatus.Applied);
		product("201", "汽油", "2", "油品", ApplyStatus.None);
		ProductFragment products = new ProductFragment();
		host(products);
		ListView ordered = products.getView().findViewById(R.id.orderedProductList);
		assertTrue(Host.waitFor(() -> names(ordered.getAdapter()).equals(Arrays.asList("甲醇")), 20000));

		RadioGroup tabs = products.getView().findViewById(R.id.product_tab_view);
		ViewPager pager = products.getView().findViewById(R.id.view_pager);
		// Checking unordered_model moves the pager to page 1, and the second label's background
		// switches to the checked colour.
		tabs.check(R.id.unordered_model);
		assertEquals(1, pager.getCurrentItem());
		// The checked label is white on the checked colour; the others are blue on the light one.
		assertEquals(app.getColor(R.color.product_tab_checked_color), ((ColorDrawable) tabs.getChildAt(1).getBackground().getCurrent()).getColor());
		assertEquals(app.getColor(R.color.product_tab_normal_color), ((ColorDrawable) tabs.getChildAt(0).getBackground().getCurrent()).getColor());
		ExpandableListAdapter unordered = ((ExpandableListView) products.getView().findViewById(R.id.unoderedProductList))
				.getExpandableListAdapter();
		// Unordered products are grouped by parent category, so the lone None product gives one
		// group.
		assertTrue(Host.waitFor(() -> unordered.getGroupCount() == 1, 20000));
		assertEquals("油品", ((StateCategory) unordered.getGroup(0)).getName());
		assertEquals("汽油", ((StateCategory) unordered.getChild(0, 0)).getName());

		tabs.check(R.id.apply_order_model);
		assertEquals(2, pager.getCurrentItem());
		ListView applied = products.getView().findViewById(R.id.applyOrderProductList);
		assertTrue(Host.waitFor(() -> names(applied.getAdapter()).equals(Arrays.asList("纯苯")), 20000));
		StateCategory added = new StateCategory();
		added.setCateId("103");
		added.setName("甲苯");
		((ApplyOrderProductListPanel) applied).addData(added);
		// addData updates the list at once, so the count is 2 without waiting.
		assertEquals(2, applied.getCount());
	}

	@Test
	public void msgContentListsStoredMessagesAndARowOpensItsDetail() throws Exception {
		IMMessage m = new IMMessage();
		m.setMsgId("m-content");
		m.setCateName("甲醇");
		m.setTitle("甲醇日评");
		m.setContent("华东甲醇上涨");
		m.setTimestamp(System.currentTimeMillis());
		FinalDb.create(app).save(m);
		MsgContentFragment content = new MsgContentFragment();
		FragmentActivity caller = host(content);
		assertEquals("所有消息", ((TextView) content.getView().findViewById(R.id.tv_cate_title)).getText().toString());
		ListView list = content.getView().findViewById(R.id.lv_msg);
		// The list's search header is row 0.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2, 20000));
		// Row 1 is the only stored message; clicking it opens MsgDetailActivity from the caller.
		list.getAdapter().getView(1, null, list).performClick();

		Activity detail = Host.follow(caller, 5000);
		assertEquals(MsgDetailActivity.class, detail.getClass());
		String texts = Host.texts(detail.getWindow().getDecorView());
		assertTrue(texts, texts.contains("甲醇日评") && texts.contains("华东甲醇上涨"));
	}

	private void stored(String id, String title, String body, long timestamp) {
		IMMessage m = new IMMessage();
		m.setMsgId(id);
		m.setCateName("甲醇");
		m.setTitle(title);
		m.setContent(body);
		m.setTimestamp(timestamp);
		FinalDb.create(app).save(m);
	}

	@Test
	public void msgContentSearchWorksAfterItsViewIsMadeAgain() throws Exception {
		stored("m-1", "甲醇日评", "华东甲醇上涨", 1000);
		stored("m-2", "甲醇周评", "甲醇后市展望", 2000);
		MsgContentFragment content = new MsgContentFragment();
		FragmentActivity caller = host(content);
		// Three rows: the search header and two messages.
		assertTrue(Host.waitFor(() -> ((ListView) content.getView().findViewById(R.id.lv_msg)).getAdapter().getCount() == 3, 20000));
		// The view goes and comes back while the fragment stays, as on the back stack.
		caller.getSupportFragmentManager().beginTransaction().detach(content).commitNow();
		caller.getSupportFragmentManager().beginTransaction().attach(content).commitNow();
		ListView list = content.getView().findViewById(R.id.lv_msg);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 3, 20000));
		list.getAdapter().getView(0, null, list).performClick();
		// Clicking the header row shows the search panel.
		assertEquals(View.VISIBLE, content.getView().findViewById(R.id.search_operation_layout).getVisibility());

		ListView found = content.getView().findViewById(R.id.lv_search_msg);
		EditText box = content.getView().findViewById(R.id.et_search);
		box.setText("甲醇");
		// The same two-step check as the collection search in MineTabTest: both bodies match the
		// first term, then the count must stay at 2 for a second before dropping to 1.
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 2, 10000));
		box.setText("后市");
		// The search thread is long done, but a ListView's rows may only change when it is told.
		Thread.sleep(1000);
		assertEquals(2, found.getAdapter().getCount());
		assertTrue(Host.waitFor(() -> found.getAdapter().getCount() == 1, 10000));
		assertTrue(Host.texts(found.getAdapter().getView(0, null, found)).contains("甲醇后市展望"));
	}

	@Test
	public void msgContentNextPageAfterALiveMessageSkipsAndRepeatsNothing() throws Exception {
		// 21 stored messages with rising timestamps give a first page of 20, and 20 rows plus the
		// search header make 21.
		for (int i = 0; i < 21; i++) {
			stored("m-" + i, "甲醇日评", "第" + i + "条", 1000 + i);
		}
		MsgContentFragment content = new MsgContentFragment();
		host(content);
		ListView list = content.getView().findViewById(R.id.lv_msg);
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 21, 20000));
		CChatMessage live = new CChatMessage();
		live.setMid("m-live");
		live.setTimestamp(System.currentTimeMillis());
		CChatMessage.MsgContentRsp body = live.new MsgContentRsp();
		body.setProducename("甲醇");
		body.setProduceclass("甲醇日评");
		body.setSmsbody("新到一条");
		live.setContent(body);
		// The live message is fed in as if it had just arrived, adding a row before the next page
		// is asked for.
		content.onMessageReceived(live);
		// The list's foot asks for the next page.
		content.more();
		// Header, live message and all 21 stored ones make 23 rows.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 23, 20000));
		Set<String> shown = new HashSet<>();
		for (int i = 1; i < 23; i++) {
			shown.add(Host.texts(list.getAdapter().getView(i, null, list)));
		}
		// Rows 1 to 22 must all differ, so every stored message and the live one appear once, none
		// skipped or repeated by the next page.
		assertEquals(22, shown.size());
	}

	@Test
	public void applyForAProductThenSeeItAmongTheApplied() throws Exception {
		product("101", "甲醇", "1", "化工", ApplyStatus.OK);
		product("201", "汽油", "2", "油品", ApplyStatus.None);
		product("202", "柴油", "2", "油品", ApplyStatus.None);
		// With no applied product, the screen shows only a notice, and its neutral button closes
		// the screen.
		ApplyProductActivity none = Host.launch(ApplyProductActivity.class, new Intent());
		AlertDialog notice = (AlertDialog) waitDialog();
		assertTrue(Host.texts(notice.getWindow().getDecorView()).contains("您还没有申请任何产品"));
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		assertTrue(Host.waitFor(none::isFinishing, 5000));

		UnorderProductActivity unordered = Host.launch(UnorderProductActivity.class, new Intent());
		ListView list = unordered.findViewById(R.id.lv_unorder_product);
		// Only the two None products are listed, in this order.
		assertTrue(Host.waitFor(() -> names(list.getAdapter()).equals(Arrays.asList("汽油", "柴油")), 20000));
		TextView apply = list.getAdapter().getView(0, null, list).findViewById(R.id.btn_apply_status);
		assertEquals("点击申请", apply.getText().toString());
		apply.performClick();
		// Before the number is bound, the apply request fails with the toast below.
		assertTrue(Host.waitFor(() -> "申请失败，用户不存在".equals(ShadowToast.getTextOfLatestToast()), 20000));

		// Once the number has authenticated, the server knows it.
		SettingUtil.GetInstance().SaveUserInfo(app, TEL);
		// Saving the user id and starting the connector service lets the server bind TEL, which
		// shows as its entry under bindings.
		app.startService(new Intent(app, CChatConnectorService.class));
		assertTrue(Host.waitFor(() -> state().contains("\"bindings\":{\"" + TEL + "\""), 20000));
		apply.performClick();
		// The second attempt succeeds: a dialog confirms it, the local row becomes Applied and the
		// server state records id 201.
		AlertDialog done = (AlertDialog) waitDialog();
		assertTrue(Host.texts(done.getWindow().getDecorView()).contains("申请开通汽油已提交到服务器"));
		assertEquals(ApplyStatus.Applied.GetValue(), FinalDb.create(app).findAllByWhere(StateCategory.class, "cateId='201'").get(0).getApplyStatus());
		assertTrue(state().contains("\"id\":\"201\""));
		done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Closing the dialog drops the applied product from the unordered list.
		assertTrue(Host.waitFor(() -> names(list.getAdapter()).equals(Arrays.asList("柴油")), 5000));

		ApplyProductActivity applied = Host.launch(ApplyProductActivity.class, new Intent());
		ListView appliedList = applied.findViewById(R.id.lv_apply_product);
		// The applied screen now lists it instead of the notice.
		assertTrue(Host.waitFor(() -> names(appliedList.getAdapter()).equals(Arrays.asList("汽油")), 20000));
	}

	private static AlertDialog waitDialog() {
		// ProgressDialog extends AlertDialog, so it is excluded in order to wait past any progress
		// dialog for the next shown alert.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing(), 20000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Errors become an empty string so waitFor predicates keep polling.
	 */
	private static String state() {
		try {
			return Host.get("state");
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void settingPhoneNumberChecksThenSavesTheNumberAndUser() throws Exception {
		SettingPhoneNumberActivity screen = Host.launch(SettingPhoneNumberActivity.class, new Intent());
		EditText phone = screen.findViewById(R.id.et_phone_number);
		// Each pair is an input and its expected toast; the refusals come in this order and are
		// checked at once, without waiting.
		String[][] refused = { { "", "手机号不能为空" }, { "12345", "手机号格式不正确，请检查后重试" }, { TEL, "两次输入手机号不能相同" } };
		for (String[] c : refused) {
			phone.setText(c[0]);
			screen.findViewById(R.id.btn_ok).performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// No refusal closes the screen.
		assertFalse(screen.isFinishing());

		phone.setText("13900000012");
		screen.findViewById(R.id.btn_ok).performClick();
		assertTrue(Host.waitFor(screen::isFinishing, 20000));
		// A valid new number finishes the screen with RESULT_OK and is saved in both settings
		// stores and as a user row in coberim.db.
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("13900000012", settings.getTelephoneNumber());
		assertEquals("13900000012", SettingUtil.GetInstance().GetUserId(app));
		SQLiteDatabase db = app.openOrCreateDatabase("coberim.db", Context.MODE_PRIVATE, null);
		try (Cursor c = db.rawQuery("select userName from T_COBERIM_USER where userId=?", new String[] { "13900000012" })) {
			assertTrue(c.moveToNext());
		} finally {
			db.close();
		}
	}

	@Test
	public void aboutUsShowsTheAppNameAndVersion() {
		AboutUsActivity about = Host.launch(AboutUsActivity.class, new Intent());
		String texts = Host.texts(about.getWindow().getDecorView());
		assertTrue(texts, texts.contains("关于我们") && texts.contains("云讯") && texts.contains("v1.0"));
	}
}
