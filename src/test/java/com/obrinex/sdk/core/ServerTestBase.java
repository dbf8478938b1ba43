/*
 * Base class for tests that drive the SDK against a StubServer on port 80. setUpSdk clears the
 * poller singleton, starts the server, and gives the SDK its contexts, the phone-state permission,
 * a task list with the app on top and default settings. listen registers receivers that copy the
 * SDK's broadcasts into events, and awaitEvent takes them back out. await drives all waiting by
 * idling the main looper until a condition holds. signOut logs out if polling is still running and
 * resets static fields so the next test starts fresh.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.obrinex.sdk.configuration.ConfigManager;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Starts a new stub CLS/ZS server on port 80 of this machine for each test and sets the SDK up as an app does:
 * contexts, settings, and the app's task in front. Records the SDK's broadcasts.
 */
public abstract class ServerTestBase {

	static final String CLS = "http://127.0.0.1";
	static StubServer server;

	Application app;
	Activity activity;
	final List<Intent> events = Collections.synchronizedList(new ArrayList<Intent>());

	@Before
	public void setUpSdk() throws Exception {
		// Clearing the field first means a poller left over from an earlier test is not reused.
		reset(ObrinexStateHandler.class, "obrinexStateHandler", null);
		server = new StubServer(Paths.get("stubs/server/users.txt"));
		server.start(80);
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "App");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		ConnectionManager.setGlobalContext(app);
		ConnectionManager.setCurrentContext(activity);
		ConnectionManager.setActivityContext(activity);
		ConfigManager.initSettings(app);
		ConfigManager.getInstance().createDefaultSettings();
	}

	@After
	public void signOut() throws Exception {
		if (ConnectionManager.getObrinexStateHandler() != null && ConnectionManager.getObrinexStateHandler().isStarted()) {
			// The listener is registered before logout so the LOGOUT_RESULT broadcast cannot be
			// missed.
			listen(EventDispatcher.LOGOUT_RESULT);
			ConnectionManager.logout();
			awaitEvent(EventDispatcher.LOGOUT_RESULT);
		}
		CallManager.getInstance().logout();
		CallManager.cm = null;
		Zebra.setGlobalP2PAddressfromZebra(null);
		reset(ObrinexStateHandler.class, "currentZSStatus", "");
		reset(ConnectionManager.class, "clsLocated", false);
		reset(CallManager.class, "isSRInProgress", false);
		reset(CallManager.class, "isMediaResumeInProgress", false);
		// Spins, without running the main looper, until CallManager reports no current call.
		while (CallManager.getCall() != null)
			;
		// lastClsPollTime is static as well, so it is zeroed for the next test.
		Utility.lastClsPollTime = 0;
		server.stop();
	}

	/** Static state that outlives a test in this process. */
	private static void reset(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// A null target makes Field.set write a static field. All the names passed here must be
		// static fields, because a non-static one would throw a NullPointerException.
		field.set(null, value);
	}

	void listen(String... actions) {
		for (final String action : actions) {
			ConnectionManager.addListener(app, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Receivers run on the main looper while await's condition reads the same
					// list, so the list is synchronized.
					events.add(intent);
				}
			}, action);
		}
	}

	/** Waits for the next broadcast of this action and takes it from the record. */
	Intent awaitEvent(final String action) {
		final Intent[] found = new Intent[1];
		await(action, new BooleanSupplier() {
			public boolean getAsBoolean() {
				// Locking events keeps the scan and the removal together. Returning right after
				// the remove means iteration never continues over a changed list, which would
				// throw ConcurrentModificationException.
				synchronized (events) {
					for (Intent intent : events) {
						if (intent.getAction().equals(action)) {
							events.remove(intent);
							found[0] = intent;
							return true;
						}
					}
					return false;
				}
			}
		});
		// found[0] is set whenever await returns, because await fails the test on timeout instead
		// of returning.
		return found[0];
	}

	static void awaitRequest(String... parts) {
		awaitRequests(1, parts);
	}

	/** Waits until the server has had n requests that hold all these parts. */
	static void awaitRequests(final int n, final String... parts) {
		await(n + " x " + String.join(" ", parts), new BooleanSupplier() {
			public boolean getAsBoolean() {
				// server.count(parts) counts recorded requests that contain all the parts. Using
				// >= lets later repeats, such as further polls, still pass.
				return server.count(parts) >= n;
			}
		});
	}

	/** Runs the main looper, where the SDK's handlers and receivers run, until the condition holds. */
	static void await(String what, BooleanSupplier condition) {
		// The wait gives up after 20 seconds. Each pass idles the looper so queued handlers and
		// receivers run, then sleeps 10 ms so network threads can make progress.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	void signIn(String user, String password) {
		listen(EventDispatcher.LOGIN_RESULT, EventDispatcher.CONNECTION_STATUS_CHANGED_RESULT);
		ConfigManager.getInstance().set("settings_cls", CLS);
		ConnectionManager.loginToServer(CLS, user, password, app, false);
		// Each awaitEvent searches the whole record, so the two broadcasts may arrive in either
		// order.
		awaitEvent(EventDispatcher.LOGIN_RESULT);
		awaitEvent(EventDispatcher.CONNECTION_STATUS_CHANGED_RESULT);
	}
}
