/*
 * Tests MiPushActivity, the screen that a push notification click opens. A well-formed push body
 * in the "body" extra makes it finish and open MainActivity. A body that is not valid JSON makes
 * it finish without starting any activity.
 */
package com.zenvator.coberim.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenvator.coberim.Host;
import com.zenvator.coberim.MainActivity;
import com.zenvator.coberim.util.SettingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushClickTest {
	@Before
	public void setUp() throws Exception {
		Host.reset();
		SettingUtils.getInstance(RuntimeEnvironment.getApplication()).saveTelephoneNumber("13800000010");
	}

	@Test
	public void pushBodyOpensMainAndABrokenOneOnlyCloses() throws Exception {
		// A push JSON whose after_open is go_app, which the test expects to open MainActivity.
		String body = "{\"msg_id\":\"uu1\",\"display_type\":\"notification\",\"body\":{\"title\":\"甲醇日评\",\"text\":\"华东甲醇上涨\",\"after_open\":\"go_app\"}}";
		MiPushActivity click = Host.launch(MiPushActivity.class, new Intent().putExtra("body", body));
		// The activity must be finishing right after launch, before anything is followed.
		assertTrue(click.isFinishing());
		assertEquals(MainActivity.class, Host.follow(click, 5000).getClass());

		MiPushActivity broken = Host.launch(MiPushActivity.class, new Intent().putExtra("body", "{broken"));
		assertTrue(broken.isFinishing());
		// Finishing alone would not show that nothing opened, so Robolectric's record of started
		// intents must be empty.
		assertNull(shadowOf(broken).getNextStartedActivity());
	}
}
