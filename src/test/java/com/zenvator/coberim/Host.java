/*
 * Runs the app's surroundings under Robolectric for the tests. reset clears the static state of
 * the listed app and library classes by reflection and resets the server with a post to its reset
 * path. waitFor and idle advance the main looper in 50 ms steps while real time passes. Service
 * start requests are run on every step and after every launch, so services started by the UI run
 * in the same loop that drives it. follow and start turn an activity's start request into a built
 * activity. texts flattens visible text for assertions, and post and get exchange JSON with the
 * feed.
 */
package com.zenvator.coberim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import io.socket.SocketIO;

import org.brileno.lib.CChatConnectorManager;
import org.brileno.lib.CChatConnectorService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's host under Robolectric: it creates the services the app starts, builds the activities it
 * opens and lets the main looper run, as a device would. Also feeds the server stand-in.
 */
public final class Host {
	/**
	 * Base address of the feed; paths such as reset, config and state are appended directly, which
	 * is why it ends with a slash.
	 */
	public static final String FEED = "http://app.chatserver.example:6789/feed/";

	private Host() {
	}

	/** Clears what a process restart would clear: the app's singletons and the server's state. */
	public static void reset() throws Exception {
		// The manager is null until something has created it; in that case only the field clearing
		// below runs.
		Object manager = staticField(CChatConnectorManager.class, "manager");
		if (manager != null) {
			// The last process's connection ends without calling back into the next app.
			((ExecutorService) field(manager, "sendExecutor")).shutdownNow();
			SocketIO connector = (SocketIO) field(manager, "connector");
			if (connector != null) {
				connector.setInvalidConnection();
			}
		}
		// A class name that no longer exists makes Class.forName throw, so the whole reset fails
		// rather than skipping it.
		for (String name : new String[] { "org.brileno.lib.CChatConnectorManager", "org.brileno.lib.CChatConnectorService",
				"org.brileno.lib.util.SettingUtil", "org.brileno.lib.util.Util", "com.zenvator.coberim.util.SettingUtils",
				"com.zenvator.coberim.util.StringUtils", "com.zenvator.coberim.util.Util",
				"com.zenvator.coberim.db.SqliteHandler", "com.zenvator.coberim.db.MessageDBHandler",
				"com.zenvator.coberim.db.ConversationDBHandler", "com.zenvator.coberim.db.UserDBHandler",
				"com.zenvator.coberim.db.StateCategoryDBHandler", "com.zenvator.coberim.CoberIMApplication" }) {
			for (Field f : Class.forName(name).getDeclaredFields()) {
				// Final fields cannot be reassigned and primitives cannot hold null, so both are
				// skipped; static primitives keep their values across tests.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()) || f.getType().isPrimitive()) {
					continue;
				}
				f.setAccessible(true);
				Object value = f.get(null);
				// Collections are emptied in place, strings are left as they are, and every other
				// reference, null included, is set to null.
				if (value instanceof Collection) {
					((Collection<?>) value).clear();
				} else if (!(value instanceof String)) {
					f.set(null, null);
				}
			}
		}
		// The server is reset after the local state; the response body is read and ignored.
		post("reset", "{}");
		// The device: it plays any sound and has its external storage mounted.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Reads a static field whatever its access; a wrong name throws NoSuchFieldException.
	 */
	private static Object staticField(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/**
	 * Looks only at fields declared on the object's runtime class, so a field inherited from a
	 * superclass is not found.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	/** Creates (once) and starts every service the app asked for. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// Runs until the queue is empty, so services started during another service's start
		// command are handled in the same call.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				if (cls == CChatConnectorService.class && CChatConnectorService._instance != null) {
					CChatConnectorService._instance.onStartCommand(intent, 0, 0);
				} else {
					Robolectric.buildService(cls, intent).create().startCommand(0, 0);
				}
			} catch (ClassNotFoundException e) {
				// An intent naming an unknown class means the test setup is broken, so it is
				// rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the main looper, with its clock following real time, until the condition holds. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			runServices();
			// Each round moves the looper clock by 50 ms, then sleeps 50 ms of real time, keeping
			// posted delays and background threads roughly in step.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// The condition is checked before the deadline, so one round always runs, even with
			// millis 0, and a condition met in the last round still passes.
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a timeout would; the thread's interrupt flag is
				// not restored.
				return false;
			}
		}
	}

	/**
	 * The condition never holds, so this always runs for the full time, running services on each
	 * round.
	 */
	public static void idle(long millis) {
		waitFor(() -> false, millis);
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup takes the activity through create, start, resume and visible before the services
		// it asked for are run.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		runServices();
		return controller.get();
	}

	/** Waits until the activity opens another one, then builds that one as the system would. */
	public static Activity follow(Activity from, long millis) throws Exception {
		// A one-slot array, since the lambda cannot assign a local; it keeps the intent that
		// satisfied the wait.
		Intent[] next = new Intent[1];
		if (!waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis)) {
			// Returns null when no activity was started in time; callers then fail on their next
			// use of it.
			return null;
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
		// The recorded intent is passed on, so its extras reach the new activity.
		return launch(cls, next[0]);
	}

	/** Starts the app from its launcher activity and returns the activity the splash screen hands over to. */
	public static Activity start() throws Exception {
		// Allows up to 30 seconds for the splash screen to start its successor.
		return follow(launch(SplashActivity.class, new Intent()), 30000);
	}

	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	/**
	 * Walks the tree depth first; a view that is not visible hides its whole subtree, and each
	 * non-empty text is followed by a newline.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	public static String post(String path, String json) throws Exception {
		// Sends the JSON as a UTF-8 body; an error status makes the read throw, which fails the
		// calling test.
		HttpURLConnection c = (HttpURLConnection) new URL(FEED + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = c.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	public static String get(String path) throws Exception {
		return read((HttpURLConnection) new URL(FEED + path).openConnection());
	}

	/**
	 * Returns the whole response body decoded as UTF-8.
	 */
	private static String read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
