/*
 * Checks how integer event codes map to broadcast actions. Dispatching a code through EventManager
 * or ConnectionManager must reach a receiver added for that action exactly once, within the app's
 * package, with the payload stored under the action name as key. The receiver only collects
 * intents into received, and the main looper is idled after each dispatch because delivery is
 * queued on it.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each event code becomes its broadcast, with its extras, for the listeners added. */
@RunWith(RobolectricTestRunner.class)
public class EventDispatcherTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Cleared before each code, so the count reflects that dispatch alone.
	 */
	final List<Intent> received = new ArrayList<Intent>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Test
	public void eachCodeIsBroadcastWithItsExtras() {
		String[] lines = {"a", "b"};
		Zebra zebra = new Zebra("bob", "obrinex", "zenonwake");
		// Each row holds a code, an action name and a payload; codes 309 and 311 both expect
		// JSON_CONTACTS_UPDATE, and rows with null check delivery only.
		Object[][] events = {
				{301, "LOGIN_RESULT", lines}, {302, "CONNECTION_ERROR", lines}, {303, "ZEBRA_RECV", "z"},
				{304, "ZENONWAKE_SUCCESS_RESULT", "w"}, {305, "ZENONWAKE_FAIL_RESULT", null},
				{306, "ANONYMOUS_LOGIN_RESULT", lines}, {307, "LOGOUT_RESULT", lines}, {308, "CONNECTION_MADE_RESULT", lines},
				{309, "JSON_CONTACTS_UPDATE", null}, {310, "REGISTRATION_LOGIN_RESULT", lines}, {311, "JSON_CONTACTS_UPDATE", null},
				{312, "MCUDISCONNECT_RESULT", lines}, {313, "SERVER_REDIRECT_RESULT", lines}, {314, "MLS_RESULT", lines},
				{315, "CLIENT_LOAD_WEB_PAGE_RESULT", lines}, {316, "CLIENT_CLOSE_WEB_PAGE_RESULT", lines}, {317, "CHAT_RESULT", lines},
				{318, "SEND_SMS_RESULT", lines}, {319, "JSON_FR_UPDATE", null}, {320, "SHOW_DTMF_RESULT", lines},
				{321, "ACTION_OUTGOING_RESULT", null}, {322, "ACTION_INCOMING_RESULT", zebra}, {323, "CALL_DISCONNECT_RESULT", lines},
				{324, "CALL_ESTABLISHED_RESULT", null}, {325, "START_OUTBOUND_RINGING_RESULT", null},
				{326, "STOP_OUTBOUND_RINGING_RESULT", null}, {327, "REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT", null},
				{328, "SHOW_MINIRV_RESULT", "m"}, {329, "MAINSCREENDISCONNECT_RESULT", "d"}, {330, "CONNECTION_STATUS_CHANGED_RESULT", "c"},
				{331, "CALL_CONFERENCE_INPROGRESS_RESULT", lines}, {332, "NAB_UPLOAD_RESULT", lines}, {333, "SETUP_CALLING_OK_RESULT", null},
				{334, "SETUP_CALLING_CANCEL_RESULT", null}, {335, "SMS_INVITE_UPDATE_RESULT", lines}, {336, "MCU_MIC_OVERRIDE_RESULT", lines},
				{337, "MINOR_UPGRADE_AVAILABLE_RESULT", lines}, {338, "ACTION_APP_TO_FOREGROUND_RESULT", null}, {339, "CALL_TYPE_CHANGED_RESULT", "t"}};

		for (Object[] event : events) {
			String action = (String) event[1];
			received.clear();
			EventManager.addListener(app, receiver, action);
			EventManager.dispatchEvent((Integer) event[0], event[2], app);
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals(action, 1, received.size());
			Intent intent = received.get(0);
			// The broadcast must be limited to the app's own package.
			assertEquals(app.getPackageName(), intent.getPackage());
			if (event[2] instanceof String[])
				assertArrayEquals(action, lines, intent.getStringArrayExtra(action));
			else if (event[2] instanceof String)
				assertEquals(action, event[2], intent.getStringExtra(action));
			else if (event[2] != null)
				assertEquals(zebra.getEventType(), ((Zebra) intent.getSerializableExtra(action)).getEventType());
			// Removing the receiver before the next row keeps each action's count at exactly one.
			EventManager.removeListener(app, receiver);
		}
	}

	@Test
	public void noEventReachesARemovedListener() {
		ConnectionManager.addListener(app, receiver, EventDispatcher.LOGOUT_RESULT);
		// The receiver must be registered with the RECEIVER_NOT_EXPORTED flag set, so it does not
		// receive broadcasts from other apps.
		assertEquals("not exported", Context.RECEIVER_NOT_EXPORTED, shadowOf(app).getRegisteredReceivers().get(0).flags & Context.RECEIVER_NOT_EXPORTED);
		// The LOGOUT code is dispatched and arrives as the LOGOUT_RESULT action.
		ConnectionManager.dispatchEvent(EventDispatcher.LOGOUT, null, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());

		ConnectionManager.removeListener(app, receiver);
		// After the removal, the same dispatch must leave the count at one.
		ConnectionManager.dispatchEvent(EventDispatcher.LOGOUT, null, app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}
}
