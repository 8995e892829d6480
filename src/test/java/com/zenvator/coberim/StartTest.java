/*
 * Checks where Host.start leads after Host.reset. A first start seeds the product menu and opens
 * LoginActivity. A saved number with the database marked as initialised goes to MainActivity with
 * its four tab fragments.
 */
package com.zenvator.coberim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.zenvator.coberim.ui.AnalysisFragment;
import com.zenvator.coberim.ui.ConversationFragment;
import com.zenvator.coberim.ui.MineFragment;
import com.zenvator.coberim.ui.ProductFragmentNew;
import com.zenvator.coberim.util.SettingUtils;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.tsz.afinal.FinalDb;

import org.brileno.lib.bean.StateCategory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
	}

	@Test
	public void firstStartFillsTheMenuAndOpensLogin() throws Exception {
		Activity next = Host.start();
		assertEquals(LoginActivity.class, next.getClass());
		assertEquals(20, FinalDb.create(next).findAll(StateCategory.class).size());
		assertTrue(SettingUtils.getInstance(next).isDBInitied());
	}

	@Test
	public void savedNumberOpensMainWithFourTabs() throws Exception {
		// Both values are set before Host.start so the app starts as for a returning user.
		SettingUtils.getInstance(RuntimeEnvironment.getApplication()).saveTelephoneNumber("13800000001");
		SettingUtils.getInstance(RuntimeEnvironment.getApplication()).setDBInitied(true);
		Activity next = Host.start();
		assertEquals(MainActivity.class, next.getClass());
		List<Fragment> tabs = ((MainActivity) next).getSupportFragmentManager().getFragments();
		// The order matters to other tests, which pick a tab's fragment by its index, such as 3
		// for MineFragment.
		assertEquals(Arrays.asList(ConversationFragment.class, AnalysisFragment.class, ProductFragmentNew.class,
				MineFragment.class), tabs.stream().map(Object::getClass).collect(Collectors.toList()));
	}
}
