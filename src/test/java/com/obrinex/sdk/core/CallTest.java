/*
 * Runs call scenarios between two users: alice, signed in through the SDK, and bob, a Peer that
 * talks to the server of ServerTestBase directly. Each test waits either for SDK broadcasts
 * registered in signInBoth or for requests the server recorded. The outgoing tests share callBob
 * and establishOutgoingCall to reach a known state first. Media progress is driven by calling the
 * PhoneCall's listener directly, in place of the softphone.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.openmarket.softphone.PhoneCall;
import com.openmarket.softphone.PhoneCallListener;
import com.openmarket.softphone.PhoneManagerSettings;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Incoming and outgoing calls, call progress, end of call and in-call controls. */
@RunWith(RobolectricTestRunner.class)
public class CallTest extends ServerTestBase {

	/**
	 * The address an outgoing call's media call is expected to reach.
	 */
	static final String SHADOW = "shadow@127.0.0.1:5060";

	Peer bob;

	@Before
	public void signInBoth() throws Exception {
		signIn("alice", "alice-pass");
		bob = new Peer("bob", "bob-pass");
		// Listening starts before any test step, so awaitEvent misses no broadcast that fires
		// early.
		listen(EventDispatcher.ACTION_INCOMING_RESULT, EventDispatcher.ACTION_OUTGOING_RESULT, EventDispatcher.CALL_DISCONNECT_RESULT,
				EventDispatcher.CALL_ESTABLISHED_RESULT, EventDispatcher.REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT,
				EventDispatcher.CALL_TYPE_CHANGED_RESULT, EventDispatcher.SMS_INVITE_UPDATE_RESULT);
	}

	/** Alice calls bob, until the call rings at bob. */
	void callBob() {
		CallManager.getInstance().placeCall(0, "bob#1", "chat-1", "1", true, null);
		await("the call at bob", new BooleanSupplier() {
			public boolean getAsBoolean() {
				try {
					// BooleanSupplier cannot throw checked exceptions, so a poll failure is
					// rethrown unchecked and ends the wait.
					return bob.poll().contains("zenonwake");
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Alice calls bob, bob accepts, and the server moves alice to the conference. */
	ObrinexPhoneCall establishOutgoingCall() throws Exception {
		callBob();
		// ACCEPT%231 is ACCEPT#1 with the # URL-encoded, the same acceptance alice sends in the
		// incoming test.
		bob.answer("ACCEPT%231");
		awaitEvent(EventDispatcher.ACTION_OUTGOING_RESULT);
		return CallManager.getCall();
	}

	@Test
	public void incomingCallIsAcceptedOverP2P() throws Exception {
		bob.placeCall("alice", "VIDEO", true);
		// The incoming result carries the wake zebra as a serializable extra under its own action
		// key.
		Zebra wake = (Zebra) awaitEvent(EventDispatcher.ACTION_INCOMING_RESULT).getSerializableExtra(EventDispatcher.ACTION_INCOMING_RESULT);
		assertEquals("bob", wake.getZEventKeyValue("contactname"));

		CallManager.getInstance().acceptIncomingCall("1", null);

		awaitEvent(EventDispatcher.ACTION_OUTGOING_RESULT);
		ObrinexPhoneCall call = CallManager.getCall();
		// The accepted call goes to bob's SHADOW_ address as a video call, since bob offered
		// video.
		assertEquals("SHADOW_bob@obrinex.sip.example:443", call.phoneCall.getUsers().get(0).getAddress());
		assertEquals(PhoneCall.Type.VIDEO, call.phoneCall.getType());
		assertTrue(ObrinexPhoneManager.getInstance().isLoggedIn());
		PhoneManagerSettings media = ObrinexPhoneManager.getInstance().getSettings();
		// After accepting, the phone manager is expected to hold the STUN server and a four-port
		// media range, 15000 to 15003.
		assertEquals("127.0.0.1", media.getStunServer());
		assertEquals(3478, media.getStunPort());
		assertEquals(15000, media.getMediaPortRangeStart());
		assertEquals(15003, media.getMediaPortRangeEnd());
		awaitRequest("comm=zsmessage", "value=ACCEPT#1", "username=alice");
		// The placecall must carry the callToken taken from the wake zebra.
		awaitRequest("comm=placecall", "username=alice", "<key name=\"callToken\">" + wake.getZEventKeyValue("callToken"));
		// Once alice has taken the call, bob's next poll starts with busy.
		assertTrue(bob.poll().startsWith("busy"));
	}

	@Test
	public void rejectedCallFailsAtTheCaller() throws Exception {
		bob.placeCall("alice", "VOICE", false);
		awaitEvent(EventDispatcher.ACTION_INCOMING_RESULT);

		CallManager.getInstance().rejectCall();

		awaitRequest("comm=zsmessage", "value=FAIL", "username=alice");
		assertTrue(bob.poll().contains("<ZENONWAKEFAIL>alice</ZENONWAKEFAIL>"));
	}

	@Test
	public void refusedCallEndsAtTheCaller() throws Exception {
		callBob();
		bob.answer("FAIL");
		// A FAIL answer ends the outgoing call with Remote Rejected as the first line of the
		// disconnect result.
		assertEquals("Remote Rejected", awaitEvent(EventDispatcher.CALL_DISCONNECT_RESULT).getStringArrayExtra(EventDispatcher.CALL_DISCONNECT_RESULT)[0]);
	}

	@Test
	public void wakeMessageIsReadAsACallRequest() {
		// The wake text is colon-separated after a leading colon. The test expects the field after
		// the name, TV, as the call token, and the video field to mark a video call.
		EventManager.dispatchEvent(EventDispatcher.ZENONWAKE_SUCCESS, ":bob:TV:video:1:bob:user:bob@host:vp8:opus:512", app);
		final ObrinexStateHandler state = ObrinexStateHandler.getInstance();
		await("the call request", state::isIncomingCall);
		assertTrue(state.isVideoCall());
		assertEquals("TV", state.getCallToken());
	}

	@Test
	public void outgoingCallMovesToTheConference() throws Exception {
		ObrinexPhoneCall call = establishOutgoingCall();

		assertEquals(SHADOW, call.phoneCall.getUsers().get(0).getAddress());
		// Exactly one placecall is expected: a P2P video dial to bob#1 that carries the chat
		// session id passed to placeCall.
		assertEquals(1, server.count("comm=placecall", "username=alice", "VIDEODIAL%23bob#1",
				"<key name=\"isP2P\">true</key>", "<key name=\"chat_session_id\">chat-1</key>"));

		// takeCall hands out the current call with its PhoneCall set and marks the P2P call as
		// placed.
		ObrinexPhoneCall taken = CallManager.getInstance().takeCall(new Intent());
		assertNotNull(taken.phoneCall);
		assertTrue(ConnectionManager.isp2pPlaced());

		ConnectionManager.sendPlacecall("320");
		// Two matching placecalls to /zmobile2/ in all are expected: the first from placing the
		// call and one from sendPlacecall.
		awaitRequests(2, "/zmobile2/", "comm=placecall", "username=alice", "VIDEODIAL%23bob#1");
	}

	@Test
	public void mediaProgressBecomesEvents() throws Exception {
		PhoneCall call = establishOutgoingCall().phoneCall;
		PhoneCallListener listener = call.getListener();

		// Still moving to the conference: a busy party ends the call.
		listener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_BUSY);
		assertEquals("Remote Busy", awaitEvent(EventDispatcher.CALL_DISCONNECT_RESULT).getStringArrayExtra(EventDispatcher.CALL_DISCONNECT_RESULT)[0]);
		// The busy end also tells the server that the call ended.
		awaitRequest("comm=endcall", "username=alice");

		// A fresh call is set up because the busy end closed the first one.
		call = establishOutgoingCall().phoneCall;
		listener = call.getListener();
		listener.onAnswered();
		awaitEvent(EventDispatcher.CALL_ESTABLISHED_RESULT);
		listener.onRemoteCameraMetadata(PhoneCall.CameraType.FRONT, PhoneCall.CameraOrientation.PORTRAIT_RIGHT);
		awaitEvent(EventDispatcher.REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT);
		assertEquals(ObrinexPhoneCall.CameraOrientation.PORTRAIT_RIGHT, CallManager.getRemoteOrientation());
		listener.onTypeChangeRequested(PhoneCall.Type.VOICE);
		// A type change requested by the other side is applied at once, and the event reports it
		// as audio.
		assertEquals(PhoneCall.Type.VOICE, call.getType());
		assertEquals("audio", awaitEvent(EventDispatcher.CALL_TYPE_CHANGED_RESULT).getStringExtra(EventDispatcher.CALL_TYPE_CHANGED_RESULT));

		// Answered: a rejecting party makes the call fall back to the MCU.
		int fallbacks = server.count("comm=placecall", "username=alice", "<key name=\"isP2P\">false</key>");
		listener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_REJECTED);
		awaitRequests(fallbacks + 1, "comm=placecall", "username=alice", "<key name=\"isP2P\">false</key>");

		// After the fallback, a hang-up and a media failure each still end the call, the failure
		// with 502 as its first line.
		listener.onRemoteEnded(PhoneCallListener.CallEndReason.REMOTE_HUNGUP);
		assertEquals("Remote Hung up", awaitEvent(EventDispatcher.CALL_DISCONNECT_RESULT).getStringArrayExtra(EventDispatcher.CALL_DISCONNECT_RESULT)[0]);
		listener.onFailed(PhoneCallListener.CallErrorCode.MEDIA_FAILED, "no media");
		assertEquals("502", awaitEvent(EventDispatcher.CALL_DISCONNECT_RESULT).getStringArrayExtra(EventDispatcher.CALL_DISCONNECT_RESULT)[0]);
	}

	@Test
	public void endOfCallReachesBothParties() throws Exception {
		establishOutgoingCall();
		CallManager.getInstance().endCall();
		awaitRequest("comm=endcall", "username=alice");
		// bob is told of the MCU disconnect with reason 0.
		assertTrue(bob.poll().contains("<command>MCUDISCONNECT</command><reason>0</reason>"));

		// A number that is no user: the server disconnects with code 8 and the SDK invites it.
		CallManager.getInstance().placeCall(1, "5551234#1", "", "2", false, null);
		assertEquals("8", awaitEvent(EventDispatcher.CALL_DISCONNECT_RESULT).getStringArrayExtra(EventDispatcher.CALL_DISCONNECT_RESULT)[0]);
		// The number is invited as a tel destination, and the invite result mentions mobile_to.
		awaitRequest("ZXMLGateway#sendInvite", "<key name=\"destination\">5551234</key>", "<key name=\"type\">tel</key>");
		assertTrue(awaitEvent(EventDispatcher.SMS_INVITE_UPDATE_RESULT).getStringArrayExtra(EventDispatcher.SMS_INVITE_UPDATE_RESULT)[0].contains("mobile_to"));

		// Calling the same number again is refused and reported as Error:already invited.
		CallManager.getInstance().placeCall(1, "5551234#1", "", "3", false, null);
		assertEquals("Error:already invited", awaitEvent(EventDispatcher.SMS_INVITE_UPDATE_RESULT).getStringArrayExtra(EventDispatcher.SMS_INVITE_UPDATE_RESULT)[0]);
	}

	@Test
	public void inCallControlsReachTheCallAndTheServer() throws Exception {
		PhoneCall call = establishOutgoingCall().phoneCall;
		CallManager calls = CallManager.getInstance();

		calls.setMuteMic(true);
		// Muting the mic sets the capture volume to 0, and muting the camera turns the call into a
		// voice call.
		assertEquals(0.0f, call.getAudioCaptureVolume(), 0);
		calls.setMuteCam(true);
		assertEquals(PhoneCall.Type.VOICE, call.getType());
		// Pausing ends the media call; resuming places a new one to the same SHADOW address.
		calls.pauseCallMedia();
		assertTrue(call.isEnded());
		assertEquals(SHADOW, calls.resumeCallMedia().phoneCall.getUsers().get(0).getAddress());
		// Converting to a conference is reported again as an outgoing result.
		calls.convertCallToConference();
		awaitEvent(EventDispatcher.ACTION_OUTGOING_RESULT);
		assertEquals(SHADOW, CallManager.getCall().phoneCall.getUsers().get(0).getAddress());

		ConnectionManager.postChatMessage("see you");
		// Chat goes to /zmobile/ with the TXTI# prefix, while DTMF digits are sent as they are.
		awaitRequest("/zmobile/", "comm=sendMessageToMCU", "value=TXTI#see you");
		assertTrue(bob.poll().contains("<TEXTMESSAGE>see you</TEXTMESSAGE>"));
		ConnectionManager.postDTMFMessage("5");
		awaitRequest("/zmobile/", "comm=sendMessageToMCU", "value=5");
		calls.sendLogCallDataZebra("normal", "42", "video", new Handler(Looper.getMainLooper()));
		// The logged call data carries the duration, and p2p as its media rather than the video
		// argument passed in.
		awaitRequest("Gateway#log_call_data", "<key name=\"duration\">42</key>", "<key name=\"media\">p2p</key>");
	}
}
