package com.zenvator.coberim;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): starts the app from its launcher activity under Robolectric and prints
 * the screen the splash screen hands over to. Not part of the test run; run it with -Dtest=AppHost.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		Activity shown = Host.start();
		System.out.println("Showing: " + shown.getClass().getName());
		System.out.print(Host.texts(shown.getWindow().getDecorView()));
	}
}
