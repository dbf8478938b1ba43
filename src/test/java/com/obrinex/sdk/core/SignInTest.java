/*
 * Signs in to the stub server as alice and checks what the SDK stores from the login reply and how
 * it reports failed and SNG logins. It also checks that poll replies turn into broadcasts and that
 * logout and zebra sends reach the server. The tests wait on requests the stub server recorded or
 * on broadcasts kept by ServerTestBase, because the SDK does its network work away from the test
 * thread.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.obrinex.sdk.configuration.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, SNG sign-in, polling, sign-out and zebras to the CLS. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTestBase {

	@Test
	public void loginStoresTheSessionAndStartsPolling() {
		signIn("alice", "alice-pass");

		// Only POST requests are counted, so the password must travel in a POST. Requiring exactly
		// 1 also rules out a second login request.
		assertEquals("the password goes in a POST body", 1, server.count("POST ", "Gateway#login", "alice-pass"));
		assertNotNull(ConnectionManager.getSessionId());
		assertEquals("alice", ConnectionManager.getDyanmicUsername());
		// These values come from the stub server's login reply for alice, and the expected strings
		// are what that reply carries.
		assertEquals("127.0.0.1:80", ConnectionManager.getPollServer());
		assertEquals("vid-alice", ConnectionManager.getVid());
		assertEquals("5060", ConnectionManager.getMCUPort());
		assertEquals("shadow", ConnectionManager.getMCUShadowName());
		assertEquals("obrinex", ConnectionManager.getMediaLoginAPIName());
		assertEquals("640by480", ConnectionManager.getVideoResolution());
		assertTrue(ConnectionManager.getObrinexStateHandler().isStarted());
		// Polling has begun once a getData request for alice reaches the ZS.
		awaitRequest("/zmobile3/", "comm=getData", "username=alice");
	}

	@Test
	public void unreachableAndRefusedLoginsReportFailure() {
		listen(EventDispatcher.LOGIN_RESULT);
		// Nothing listens on port 9, so the login result carries no string array.
		ConnectionManager.loginToServer("http://127.0.0.1:9", "alice", "alice-pass", app, false);
		assertNull(awaitEvent(EventDispatcher.LOGIN_RESULT).getStringArrayExtra(EventDispatcher.LOGIN_RESULT));

		ConnectionManager.loginToServer(CLS, "alice", "wrong", app, false);
		String[] refusal = awaitEvent(EventDispatcher.LOGIN_RESULT).getStringArrayExtra(EventDispatcher.LOGIN_RESULT);
		// A wrong password still gets a reply from the server, and that reply is passed on with
		// error_code 1.
		assertTrue(refusal[0].contains("error_code=\"1\""));
	}

	@Test
	public void sngLoginOpensTheGatewayPageAndStoresTheEmail() {
		listen(EventDispatcher.LOGIN_RESULT);
		ConnectionManager.loginUsingSNG(CLS, app, "social", false);

		// The gateway reply with error_code 0 is passed on as the login result. The gateway page
		// is then opened in a browser, and the account named in the reply, carol, is stored.
		assertTrue(awaitEvent(EventDispatcher.LOGIN_RESULT).getStringArrayExtra(EventDispatcher.LOGIN_RESULT)[0].contains("error_code=\"0\""));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://login.example.com/social", browser.getDataString());
		assertEquals("carol", ConnectionManager.getDyanmicUsername());
		assertEquals("carol@example.com", ConfigManager.getInstance().get("settings_username"));
		assertEquals("fboauth2.0", ConfigManager.getInstance().get("settings_password"));
		assertTrue(ConnectionManager.is_sng_login());
		awaitRequest("Gateway#login", "<key name=\"isSNGLogin\">true</key>");
	}

	@Test
	public void pollRepliesBecomeEvents() throws Exception {
		// With version 1.2 set before sign-in, the upgrade check sends minor 2, and the stub
		// answers that 1.3 is available.
		ConfigManager.getInstance().set("settings_appMajorVersion", 1);
		ConfigManager.getInstance().set("settings_appMinorVersion", 2);
		listen(EventDispatcher.ZEBRA_RECV, EventDispatcher.CHAT_RESULT, EventDispatcher.MINOR_UPGRADE_AVAILABLE_RESULT);
		signIn("alice", "alice-pass");
		awaitRequest("OnCallOperator#setContactableFlags", "username=alice");
		awaitRequest("Gateway#checkUpgrade", "<key name=\"minor\">2</key>");
		assertTrue(awaitEvent(EventDispatcher.MINOR_UPGRADE_AVAILABLE_RESULT)
				.getStringArrayExtra(EventDispatcher.MINOR_UPGRADE_AVAILABLE_RESULT)[0].contains("1.3"));

		// bob signs in on his own and calls alice. The zenonwake zebra reaches alice through her
		// next poll and is broadcast as ZEBRA_RECV.
		Peer bob = new Peer("bob", "bob-pass");
		bob.placeCall("alice", "VIDEO", false);
		assertTrue(awaitEvent(EventDispatcher.ZEBRA_RECV).getStringExtra(EventDispatcher.ZEBRA_RECV).contains("zenonwake"));
		// TXTI%23hello is the URL-encoded form of TXTI#hello, and the chat text arrives as the
		// fourth item of the CHAT_RESULT array.
		bob.zs("/zmobile/", "comm=sendMessageToMCU&command=userinput&value=TXTI%23hello");
		assertEquals("hello", awaitEvent(EventDispatcher.CHAT_RESULT).getStringArrayExtra(EventDispatcher.CHAT_RESULT)[3]);

		ConnectionManager.setPollServer("localhost");
		ConnectionManager.setZSSwitchStatus(true);
		awaitRequest("127.0.0.1 /zmobile2/", "comm=unregister", "username=alice");
		awaitRequest("localhost /zmobile3/", "nextState=CALL");
	}

	@Test
	public void logoutStopsPollingAndSignsOut() {
		signIn("alice", "alice-pass");
		listen(EventDispatcher.LOGOUT_RESULT);
		ObrinexStateHandler poller = ConnectionManager.getObrinexStateHandler();

		ConnectionManager.logout();

		// isStarted turns false inside logout, but the poll thread ends later, so the test waits
		// for it with the looper running.
		assertFalse(poller.isStarted());
		await("the poll thread to end", () -> !poller.isAlive());
		awaitEvent(EventDispatcher.LOGOUT_RESULT);
		// Logout both unregisters from the ZS and logs out at the CLS gateway.
		awaitRequest("/zmobile2/", "comm=unregister", "username=alice");
		awaitRequest("Gateway#logout", "username=alice");
	}

	@Test
	public void zebrasReachTheCls() throws Exception {
		signIn("alice", "alice-pass");
		ConnectionManager.sendMicStateZebra("off");
		awaitRequest("ZenDevice#setMic", "<key name=\"mic\">off</key>");

		Zebra note = new Zebra("alice", "obrinex", "com.requestec.smg.apps.Notes#add");
		note.setZEventKeyValue("text", "first");
		// The reply goes to a main-looper Handler, which await keeps running while the request is
		// awaited.
		ConnectionManager.sendZebratoCLS(note, new Handler(Looper.getMainLooper()));
		awaitRequest("Notes#add", "<key name=\"text\">first</key>");

		final Zebra blocking = new Zebra("alice", "obrinex", "com.requestec.smg.apps.Notes#add");
		blocking.setZEventKeyValue("text", "second");
		// sendZebra returns only after the reply, so it runs on a separate thread with a 10-second
		// join, which keeps the test from hanging on it.
		Thread sender = new Thread(new Runnable() {
			public void run() {
				ConnectionManager.sendZebra(blocking);
				ConnectionManager.sendZebra(blocking);
			}
		});
		sender.start();
		sender.join(10000);
		assertFalse("sendZebra returns after the reply", sender.isAlive());
		// Both identical sends must reach the server, so a finished sendZebra cannot block a later
		// one on the same thread.
		assertEquals("again on the same thread", 2, server.count("Notes#add", "<key name=\"text\">second</key>"));
	}
}
