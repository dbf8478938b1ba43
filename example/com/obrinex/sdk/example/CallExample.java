/*
 * Drives the SDK end to end as a JUnit test under Robolectric, started from main so that the
 * command-line arguments reach the test instance through a system property. run fakes the host's
 * side, sets the SDK contexts and settings, and registers one receiver for every event action. It
 * then signs in and either places or answers a call before signing out. print writes every
 * broadcast to the console and appends it to events, while waitFor pumps the main looper and scans
 * events. Each step of run therefore goes on only once its event has come, or a minute has passed.
 */
package com.obrinex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.core.CallManager;
import com.obrinex.sdk.core.ConnectionManager;
import com.obrinex.sdk.core.EventDispatcher;
import com.obrinex.sdk.core.Zebra;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK, run under Robolectric: signs in to the server, prints every SDK event, and
 * either calls the callee and ends the call once its media call is placed, or accepts the first
 * incoming call and waits for its end; then signs out.
 *
 * Usage: CallExample server user password [callee]
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

	/**
	 * Read when the test instance is built, so main must set the property first; the order is
	 * server, user, password, then an optional callee.
	 */
	String[] args = System.getProperty("example.args").split(" ");
	/**
	 * Filled by print and scanned by waitFor; it is never cleared, so a wait also matches an event
	 * that came before the wait began.
	 */
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Robolectric loads its own copy of this class, so the arguments reach it as a property. */
	public static void main(String[] arguments) {
		System.setProperty("example.args", String.join(" ", arguments));
		Result result = JUnitCore.runClasses(CallExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 only when the test passed and 1 otherwise, so a calling script can
		// tell the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		String server = args[0], user = args[1];
		Application app = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's part: the permission granted and the app's task in front.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), CallExample.class.getName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

		ConnectionManager.setGlobalContext(app);
		ConnectionManager.setCurrentContext(activity);
		ConnectionManager.setActivityContext(activity);
		ConfigManager.initSettings(app);
		// Defaults are written before the server is set, since createDefaultSettings also writes
		// the default CLS and would replace a value set earlier.
		ConfigManager.getInstance().createDefaultSettings();
		ConfigManager.getInstance().setCommonParam(SettingItemNames.settings_cls, server);

		// Every public String constant of EventDispatcher is taken as an action; the set drops
		// duplicate values, so no event gets two receivers and is printed twice.
		Set<String> actions = new HashSet<String>();
		for (Field field : EventDispatcher.class.getFields())
			if (field.getType() == String.class)
				actions.add((String) field.get(null));
		for (String action : actions)
			ConnectionManager.addListener(app, new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					print(intent);
				}
			}, action);

		ConnectionManager.loginToServer(server, user, args[2], app, false);
		// Sign-in needs a login result whose first line is a zebra, matched the way print writes a
		// String[] (action, a space, then the list's opening bracket), and an event whose text
		// ends in CONNECTED.
		if (!waitFor(EventDispatcher.LOGIN_RESULT + " [<zebra") || !waitFor("CONNECTED"))
			throw new IllegalStateException(user + " could not sign in");

		if (args.length > 3) {
			// The callee gets #1 appended, the same form CallTest dials.
			CallManager.getInstance().placeCall(0, args[3] + "#1", "", "1", true, null);
			waitFor(EventDispatcher.ACTION_OUTGOING_RESULT);
			// The call is ended once the outgoing result arrives or the minute runs out, because
			// the result of waitFor is not checked here.
			CallManager.getInstance().endCall();
		} else {
			// Only the first incoming call is taken; an accepted call is also reported by the
			// outgoing result, and the example then stays until the other party ends it.
			waitFor(EventDispatcher.ACTION_INCOMING_RESULT);
			CallManager.getInstance().acceptIncomingCall("1", null);
			waitFor(EventDispatcher.ACTION_OUTGOING_RESULT);
			waitFor(EventDispatcher.CALL_DISCONNECT_RESULT);
		}
		ConnectionManager.logout();
		// Waiting for the logout result lets its broadcast be printed before the test returns.
		waitFor(EventDispatcher.LOGOUT_RESULT);
	}

	/**
	 * Formats an event as its action followed by the payload stored under the action's own key: a
	 * String[] as a bracketed list, a Zebra as its XML, anything else by toString. Lines {"a","b"}
	 * give the action, a space and [a, b].
	 */
	void print(Intent intent) {
		StringBuilder line = new StringBuilder(intent.getAction());
		Bundle extras = intent.getExtras();
		Object data = extras == null ? null : extras.get(intent.getAction());
		if (data instanceof String[])
			line.append(' ').append(Arrays.toString((String[]) data));
		else if (data instanceof Zebra)
			line.append(' ').append(((Zebra) data).toXML());
		else if (data != null)
			line.append(' ').append(data);
		// The console line carries the user as a prefix, while events keeps the bare text that
		// waitFor matches against.
		System.out.println(args[1] + ": " + line);
		events.add(line.toString());
	}

	/** Runs the app's main looper until an event starting with this text has come, for a minute at most. */
	boolean waitFor(String start) throws InterruptedException {
		// Polls every 20 ms, about 3000 rounds in the minute.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			// Idling the main looper delivers queued broadcasts to the receivers, which is what
			// lets print run while this thread waits.
			shadowOf(Looper.getMainLooper()).idle();
			// Iterating a synchronized list needs its lock held by hand.
			synchronized (events) {
				for (String event : events)
					if (event.startsWith(start) || event.endsWith(" " + start))
						return true;
			}
		}
		return false;
	}
}
