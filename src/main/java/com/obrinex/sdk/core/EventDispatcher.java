/*
 * Turns internal integer event codes into Android broadcasts that stay inside the app's own
 * package, and registers and removes the receivers that listen for them. A caller passes
 * _dispatchEvent a code, an optional payload and a Context. The switch picks the matching action
 * string and packs any payload into a Bundle whose key is that same action string.
 * sendAppBroadcast then sends the Intent. A receiver added through _addListener for that action
 * string gets it, and it is later removed through _removeListener with the same Context. The class
 * keeps no instance state, so every instance behaves the same.
 */
package com.obrinex.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/***
 * EventDispatcher
 * This is a public class, extending from Object by default,
 * and is used to turn event codes into broadcasts and to register
 * and unregister the receivers listening for them.
 */
public class EventDispatcher {

	// Obrinex States
	public static final int LOGIN = 301;
	/**
	 * Codes run without gaps from 301 (LOGIN) to 339, and each is handled by a case in
	 * _dispatchEvent. The switch has no default, so any other value sends no broadcast and only
	 * logs the code; a new code needs its own case there.
	 */
	public static final int CONNECTION_LOST = 302;
	public static final int ZEBRA_RECEIVED = 303;
	public static final int ZENONWAKE_SUCCESS = 304;
	public static final int ZENONWAKE_FAIL = 305;
	public static final int ANONYMOUS_LOGIN = 306;
	public static final int LOGOUT = 307;
	public static final int CONNECTION_MADE = 308;
	public static final int CONTACTS_UPDATE = 309;
	public static final int REGISTRATION_LOGIN = 310;
	public static final int CONTACT_PROP_UPDATE = 311;
	public static final int MCUDISCONNECT = 312;
	public static final int SERVER_REDIRECT = 313;
	public static final int MULTI_LINE_STATE = 314;
	public static final int CLIENT_LOAD_WEB_PAGE = 315;
	public static final int CLIENT_CLOSE_WEB_PAGE = 316;
	public static final int TEXTMESSAGE = 317;
	public static final int SENDSMS = 318;
	public static final int FR_UPDATE = 319;

	public static final int SHOW_DTMF = 320;

	// call states
	public static final int ACTION_OUTGOING = 321;
	public static final int ACTION_INCOMING = 322;
	public static final int CALL_DISCONNECT = 323;
	public static final int CALL_ESTABLISHED = 324;
	public static final int START_OUTBOUND_RINGING = 325;
	public static final int STOP_OUTBOUND_RINGING = 326;
	public static final int REMOTE_CAMERA_ORIENTATION_CHANGED = 327;
	public static final int SHOW_MINIRV = 328;
	public static final int MAINSCREENDISCONNECT = 329;
	public static final int CONNECTION_STATUS_CHANGED = 330;

	public static final int CALL_CONFERENCE_INPROGRESS = 331;

	public static final int NAB_UPLOAD = 332;

	public static final int SETUP_CALLING_OK = 333;
	public static final int SETUP_CALLING_CANCEL = 334;

	public static final int SMS_INVITE_UPDATE = 335;

	public static final int MCU_MIC_OVERRIDE = 336;

	public static final int MINOR_UPGRADE_AVAILABLE = 337;

	public static final int ACTION_APP_TO_FOREGROUND = 338;
	public static final int CALL_TYPE_CHANGED = 339;

	/**
	 * Constant string representing the end point of the final dispatch process
	 */
	// For Login
	public static final String LOGIN_RESULT = "LOGIN_RESULT";
	// For Logout
	public static final String LOGOUT_RESULT = "LOGOUT_RESULT";
	
	/**
	 * Each action string below is also the Bundle key for its payload. So the payload of a
	 * CONNECTION_ERROR broadcast is read with getStringArrayExtra(CONNECTION_ERROR). Receivers
	 * should build filters and keys from these constants rather than retyping the text, since
	 * several values differ from their constant names.
	 */
	public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
	public static final String ZEBRA_RECV = "ZEBRA_RECV";
	public static final String ZENONWAKE_SUCCESS_RESULT = "ZENONWAKE_SUCCESS_RESULT";
	public static final String ZENONWAKE_FAIL_RESULT = "ZENONWAKE_FAIL_RESULT";
	public static final String ANONYMOUS_LOGIN_RESULT = "ANONYMOUS_LOGIN_RESULT";
	public static final String REGISTRATION_LOGIN_RESULT = "REGISTRATION_LOGIN_RESULT";
	public static final String CONNECTION_MADE_RESULT = "CONNECTION_MADE_RESULT";
	public static final String ZEBRA_CONTACTS_UPDATE = "ZEBRA_CONTACTS_UPDATE";
	/**
	 * JSON_CONTACTS_UPDATE is sent for both CONTACTS_UPDATE and CONTACT_PROP_UPDATE and carries no
	 * extras, so a receiver cannot tell which of the two codes caused it.
	 */
	public static final String JSON_CONTACTS_UPDATE = "JSON_CONTACTS_UPDATE";

	/**
	 * Sent for FR_UPDATE with no extras; any data passed with that code is dropped.
	 */
	public static final String JSON_FR_UPDATE = "JSON_FR_UPDATE";

	public static final String MCUDISCONNECT_RESULT = "MCUDISCONNECT_RESULT";
	public static final String SERVER_REDIRECT_RESULT = "SERVER_REDIRECT_RESULT";
	/**
	 * MLS_RESULT is the action for MULTI_LINE_STATE; its name is not formed from the code's name,
	 * so it must be looked up rather than derived.
	 */
	public static final String MLS_RESULT = "MLS_RESULT";

	/**
	 * The constant names write WEBPAGE as one word, but their values write WEB_PAGE. A filter
	 * typed from the constant's name would never match, so only the constants themselves should be
	 * used.
	 */
	public static final String CLIENT_LOAD_WEBPAGE_RESULT = "CLIENT_LOAD_WEB_PAGE_RESULT";
	public static final String CLIENT_CLOSE_WEBPAGE_RESULT = "CLIENT_CLOSE_WEB_PAGE_RESULT";

	public static final String SHOW_DTMF_RESULT = "SHOW_DTMF_RESULT";
	// call states
	public static final String ACTION_OUTGOING_RESULT = "ACTION_OUTGOING_RESULT";
	public static final String ACTION_INCOMING_RESULT = "ACTION_INCOMING_RESULT";
	public static final String CALL_DISCONNECT_RESULT = "CALL_DISCONNECT_RESULT";
	public static final String CALL_CONFERENCE_INPROGRESS_RESULT = "CALL_CONFERENCE_INPROGRESS_RESULT";
	public static final String CALL_ESTABLISHED_RESULT = "CALL_ESTABLISHED_RESULT";
	public static final String START_OUTBOUND_RINGING_RESULT = "START_OUTBOUND_RINGING_RESULT";
	public static final String STOP_OUTBOUND_RINGING_RESULT = "STOP_OUTBOUND_RINGING_RESULT";
	public static final String REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT = "REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT";

	// For Chat
	public static final String CHAT_RESULT = "CHAT_RESULT";
	
	public static final String SEND_SMS_RESULT = "SEND_SMS_RESULT";
	
	public static final String SHOW_MINIRV_RESULT = "SHOW_MINIRV_RESULT";
	public static final String MAINSCREENDISCONNECT_RESULT = "MAINSCREENDISCONNECT_RESULT";
	public static final String CONNECTION_STATUS_CHANGED_RESULT = "CONNECTION_STATUS_CHANGED_RESULT";

	public static final String NAB_UPLOAD_RESULT = "NAB_UPLOAD_RESULT";
	
	public static final String SETUP_CALLING_OK_RESULT = "SETUP_CALLING_OK_RESULT";
	public static final String SETUP_CALLING_CANCEL_RESULT = "SETUP_CALLING_CANCEL_RESULT";
	
	public static final String SMS_INVITE_UPDATE_RESULT = "SMS_INVITE_UPDATE_RESULT";
	
	public static final String MCU_MIC_OVERRIDE_RESULT = "MCU_MIC_OVERRIDE_RESULT";

	public static final String MINOR_UPGRADE_AVAILABLE_RESULT = "MINOR_UPGRADE_AVAILABLE_RESULT";
	
	public static final String ACTION_APP_TO_FOREGROUND_RESULT = "ACTION_APP_TO_FOREGROUND_RESULT";
	
	public static final String CALL_TYPE_CHANGED_RESULT = "CALL_TYPE_CHANGED_RESULT";
	
	/**
	 * Manually send an event and broadcast it to all registered receivers
	 * 
	 * @param eventCode
	 *            int event type constant
	 * @param data
	 *            Object relevant extra data
	 * @param context
	 *            Context used to send the broadcast
	 */
	protected void _dispatchEvent(int eventCode, Object data, Context context) {

		// Logs the code and Context before the switch, so even an unhandled code leaves a log
		// line, though no broadcast follows it.
		Logger.info("------inside _dispatchEvent-----" + eventCode
				+ " context is " + context);
		// The payload type depends on the case. Most cases cast data to String[]. ZEBRA_RECEIVED,
		// ZENONWAKE_SUCCESS, SHOW_MINIRV, MAINSCREENDISCONNECT, CONNECTION_STATUS_CHANGED and
		// CALL_TYPE_CHANGED cast it to String, and ACTION_INCOMING casts it to Zebra; the rest
		// never read data. A wrong type throws ClassCastException before the Intent is sent, so
		// nothing is broadcast. A null payload passes any cast and is stored as a null extra.
		switch (eventCode) {

		case LOGIN: {
			Logger.info("-----Login----");
			Intent intentlogin = new Intent();

			intentlogin.setAction(LOGIN_RESULT);

			Bundle bundleLogin = new Bundle();

			// The key equals the action, so a receiver gets this array with
			// getStringArrayExtra(LOGIN_RESULT); a null array here reaches the receiver as null.
			bundleLogin.putStringArray(LOGIN_RESULT, (String[]) data);

			intentlogin.putExtras(bundleLogin);
            Logger.info("Context: " + context);
			sendAppBroadcast(context, intentlogin);

		}
			break;

		case CONNECTION_LOST: {
			Logger.info("-->>-----inside ZSresponse case-----");
			Intent intent = new Intent();
			intent.setAction(CONNECTION_ERROR);
			Bundle bundle = new Bundle();
			// CONNECTION_LOST is delivered under the action CONNECTION_ERROR, so listeners must
			// register for that string, not one formed from the code name.
			bundle.putStringArray(CONNECTION_ERROR, (String[]) data);
			intent.putExtras(bundle);
			Logger.info("-----broadcasting zsresponse_result----");
			sendAppBroadcast(context, intent);

		}
			break;
		case ZEBRA_RECEIVED: {
			Logger.info("-----inside ZEBRARECEIVED case and zenoncounter is------" + ObrinexStateHandler.obrinex_counter);
			Intent intentzebrareceived = new Intent();
			intentzebrareceived.setAction(ZEBRA_RECV);
			Bundle bundlezebrareceived = new Bundle();
			// This case stores a single String, so receivers must use getStringExtra;
			// getStringArrayExtra on this key would return null.
			bundlezebrareceived.putString(ZEBRA_RECV, (String) data);
			intentzebrareceived.putExtras(bundlezebrareceived);
			Logger.info("-----broadcasting zsresponse_result----");
			sendAppBroadcast(context, intentzebrareceived);

		}
			break;

		case ZENONWAKE_SUCCESS: {

			Logger.info("-->>---inside ZENONWAKE_SUCCESS------");
			Intent intentlogin = new Intent();

			intentlogin.setAction(ZENONWAKE_SUCCESS_RESULT);

			Bundle bundleLogin = new Bundle();

			// Like ZEBRA_RECEIVED, the success payload is one String, while most other cases store
			// a String array.
			bundleLogin.putString(ZENONWAKE_SUCCESS_RESULT, (String) data);

			intentlogin.putExtras(bundleLogin);

			Logger.info("-----broadcasting ZENONWAKE_SUCCESS----");
			sendAppBroadcast(context, intentlogin);

		}
			break;
		case ZENONWAKE_FAIL: {
			Logger.info("-->>---inside ZENONWAKE_FAIL------");
			Intent intent = new Intent();

			// No Bundle is attached, so the failure broadcast carries only its action, and any
			// data passed with ZENONWAKE_FAIL is ignored.
			intent.setAction(ZENONWAKE_FAIL_RESULT);

			sendAppBroadcast(context, intent);

		}
			break;
		case ANONYMOUS_LOGIN:

		{
			Intent intent = new Intent();

			intent.setAction(ANONYMOUS_LOGIN_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(ANONYMOUS_LOGIN_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case LOGOUT:

		{
			Intent intent = new Intent();

			intent.setAction(LOGOUT_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(LOGOUT_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case CONNECTION_MADE: {
			Logger.info("Inside CONNECTION_MADE case");
			Intent intent = new Intent();

			intent.setAction(CONNECTION_MADE_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(CONNECTION_MADE_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);
		}
			break;
		case CONTACTS_UPDATE:
		// Two codes share one case body, so either one produces the identical JSON_CONTACTS_UPDATE
		// broadcast.
		case CONTACT_PROP_UPDATE: {
			Logger.debug("Inside CONTACTS_UPDATE case for final dispatch");

			Intent in = new Intent();

			in.setAction(JSON_CONTACTS_UPDATE);

			// Sent without extras; a receiver has to fetch any updated contact data from
			// elsewhere, because the data argument is not read in this case.
			sendAppBroadcast(context, in);

		}
			break;
		case REGISTRATION_LOGIN:

		{
			Intent intent = new Intent();

			intent.setAction(REGISTRATION_LOGIN_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(REGISTRATION_LOGIN_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;	
		case MCUDISCONNECT:

		{
			Intent intent = new Intent();

			intent.setAction(MCUDISCONNECT_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(MCUDISCONNECT_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case SERVER_REDIRECT:

		{
			Intent intent = new Intent();

			intent.setAction(SERVER_REDIRECT_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(SERVER_REDIRECT_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case MULTI_LINE_STATE:

		{
			Intent intent = new Intent();

			intent.setAction(MLS_RESULT);

			Bundle bundle = new Bundle();

			// The multi-line payload is stored under MLS_RESULT, which is also the action,
			// matching the key-equals-action rule used throughout.
			bundle.putStringArray(MLS_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}

			break;
		case CLIENT_LOAD_WEB_PAGE:

		{
			Intent intent = new Intent();

			intent.setAction(CLIENT_LOAD_WEBPAGE_RESULT);

			Bundle bundle = new Bundle();

			// The key is the constant's value, which contains WEB_PAGE, so receivers reading the
			// extra must use CLIENT_LOAD_WEBPAGE_RESULT itself.
			bundle.putStringArray(CLIENT_LOAD_WEBPAGE_RESULT,
					(String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case CLIENT_CLOSE_WEB_PAGE:

		{
			Intent intent = new Intent();

			intent.setAction(CLIENT_CLOSE_WEBPAGE_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(CLIENT_CLOSE_WEBPAGE_RESULT,
					(String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;

		case TEXTMESSAGE:

		{
			Intent intent = new Intent();

			intent.setAction(CHAT_RESULT);

			Bundle bundle = new Bundle();

			// The text message arrives as a String array keyed by CHAT_RESULT; the same array
			// shape is used by most other cases.
			bundle.putStringArray(CHAT_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case SENDSMS:

		{
			Intent intent = new Intent();

			intent.setAction(SEND_SMS_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(SEND_SMS_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case FR_UPDATE: {
			Logger.debug("Inside FR_UPDATE case for final dispatch");

			Intent in = new Intent();

			in.setAction(JSON_FR_UPDATE);

			// Like the contacts update, this broadcast carries no extras and the data argument is
			// not read.
			sendAppBroadcast(context, in);

		}
			break;
		case SHOW_DTMF:

		{
			Intent intent = new Intent();

			intent.setAction(SHOW_DTMF_RESULT);

			Bundle bundle = new Bundle();

			bundle.putStringArray(SHOW_DTMF_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		// call associated event
		case ACTION_OUTGOING: {
			// The outgoing, established, ringing start and stop, and camera orientation cases send
			// only an action. Data is not read, so callers may pass null for these codes.
			Intent intentOutgoingMedia = new Intent();

			intentOutgoingMedia.setAction(ACTION_OUTGOING_RESULT);

			sendAppBroadcast(context, intentOutgoingMedia);

		}
			break;
		case ACTION_INCOMING: {

			Intent intentIncomingMedia = new Intent();

			intentIncomingMedia.setAction(ACTION_INCOMING_RESULT);

			Bundle bundleIncomingMedia = new Bundle();

			// putSerializable takes a Serializable, so this only compiles because Zebra implements
			// Serializable. A receiver reads it with getSerializableExtra(ACTION_INCOMING_RESULT)
			// and casts it back. A non-Zebra payload fails the cast here, and nothing is sent.
			bundleIncomingMedia.putSerializable(ACTION_INCOMING_RESULT,
					(Zebra) data);

			intentIncomingMedia.putExtras(bundleIncomingMedia);

			intentIncomingMedia.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendAppBroadcast(context, intentIncomingMedia);
		}
			break;
		case CALL_DISCONNECT: {
			Intent intentCallDisconnect = new Intent();

			intentCallDisconnect.setAction(CALL_DISCONNECT_RESULT);

			Bundle bundleCallDisconnect = new Bundle();

			// The disconnect details are a String array; a String or other object passed with
			// CALL_DISCONNECT throws before sending.
			bundleCallDisconnect.putStringArray(CALL_DISCONNECT_RESULT,
					(String[]) data);

			intentCallDisconnect.putExtras(bundleCallDisconnect);

			sendAppBroadcast(context, intentCallDisconnect);

		}
			break;
		case CALL_ESTABLISHED: {
			Intent intentCallAnswered = new Intent();

			intentCallAnswered.setAction(CALL_ESTABLISHED_RESULT);

			sendAppBroadcast(context, intentCallAnswered);

		}
			break;
		case START_OUTBOUND_RINGING: {
			Intent intentStartOutboundRinging = new Intent();

			intentStartOutboundRinging.setAction(START_OUTBOUND_RINGING_RESULT);

			sendAppBroadcast(context, intentStartOutboundRinging);

		}
			break;
		case STOP_OUTBOUND_RINGING: {
			Intent intentStopOutboundRinging = new Intent();

			intentStopOutboundRinging.setAction(STOP_OUTBOUND_RINGING_RESULT);

			sendAppBroadcast(context, intentStopOutboundRinging);

		}
			break;
		case REMOTE_CAMERA_ORIENTATION_CHANGED: {
			Intent intentRemoteOrientationChanged = new Intent();

			intentRemoteOrientationChanged.setAction(REMOTE_CAMERA_ORIENTATION_CHANGED_RESULT);

			sendAppBroadcast(context, intentRemoteOrientationChanged);

		}
			break;
		case SHOW_MINIRV:

		{
			Logger.debug("Inside SHOW_MINIRV case");
			// The raw payload is logged before the cast, so a payload of the wrong type still
			// shows in the log just before the ClassCastException.
			Logger.debug("data: " + data);

			Intent intent = new Intent();

			intent.setAction(SHOW_MINIRV_RESULT);

			Bundle bundle = new Bundle();

			// Stored as a single String; receivers use getStringExtra(SHOW_MINIRV_RESULT).
			bundle.putString(SHOW_MINIRV_RESULT, (String) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case MAINSCREENDISCONNECT:

		{
			Logger.debug("Inside MAINSCREENDISCONNECT case");
			Logger.debug("data: " + data);

			Intent intent = new Intent();

			intent.setAction(MAINSCREENDISCONNECT_RESULT);

			Bundle bundle = new Bundle();

			// Single String payload, read with getStringExtra(MAINSCREENDISCONNECT_RESULT).
			bundle.putString(MAINSCREENDISCONNECT_RESULT, (String) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case CONNECTION_STATUS_CHANGED:

		{
			Logger.debug("Inside CONNECTION_STATUS_CHANGED case");
			Logger.debug("data: " + data);

			Intent intent = new Intent();

			intent.setAction(CONNECTION_STATUS_CHANGED_RESULT);

			Bundle bundle = new Bundle();

			// The connection status goes as one String, unlike CONNECTION_LOST and
			// CONNECTION_MADE, which use String arrays under their own actions.
			bundle.putString(CONNECTION_STATUS_CHANGED_RESULT, (String) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
		case CALL_CONFERENCE_INPROGRESS: {

			Intent intentCallConferenceInProgressMessage = new Intent();

			intentCallConferenceInProgressMessage
					.setAction(CALL_CONFERENCE_INPROGRESS_RESULT);

			Bundle bundle = new Bundle();

			// Conference details are a String array keyed by the action string.
			bundle.putStringArray(CALL_CONFERENCE_INPROGRESS_RESULT,
					(String[]) data);

			intentCallConferenceInProgressMessage.putExtras(bundle);

			sendAppBroadcast(context, intentCallConferenceInProgressMessage);
		}
			break;

		case NAB_UPLOAD: {

			Intent intentNAB_UPLOAD = new Intent();

			intentNAB_UPLOAD.setAction(NAB_UPLOAD_RESULT);

			Bundle bundle = new Bundle();

			// The upload result is a String array under NAB_UPLOAD_RESULT.
			bundle.putStringArray(NAB_UPLOAD_RESULT, (String[]) data);

			intentNAB_UPLOAD.putExtras(bundle);

			sendAppBroadcast(context, intentNAB_UPLOAD);
		}
			break;	

		case SETUP_CALLING_OK: {
			Intent intentSetupCallingOKMessage = new Intent();

			intentSetupCallingOKMessage.setAction(SETUP_CALLING_OK_RESULT);

			// Both setup-calling outcomes are signalled by the action alone; the data argument is
			// ignored.
			sendAppBroadcast(context, intentSetupCallingOKMessage);

		}
			break;	
		case SETUP_CALLING_CANCEL: {
			Intent intentSetupCallingCancelMessage = new Intent();

			intentSetupCallingCancelMessage.setAction(SETUP_CALLING_CANCEL_RESULT);

			sendAppBroadcast(context, intentSetupCallingCancelMessage);

		}
			break;	
		case SMS_INVITE_UPDATE: {
			Intent intentSmsInviteUpdate = new Intent();

			intentSmsInviteUpdate.setAction(SMS_INVITE_UPDATE_RESULT);

			Bundle bundle = new Bundle();

			// The invite update is a String array keyed by its action.
			bundle.putStringArray(SMS_INVITE_UPDATE_RESULT, (String[]) data);

			intentSmsInviteUpdate.putExtras(bundle);
			sendAppBroadcast(context, intentSmsInviteUpdate);

		}
			break;	
			
			
		case MCU_MIC_OVERRIDE:

		{
			Intent intent = new Intent();

			intent.setAction(MCU_MIC_OVERRIDE_RESULT);

			Bundle bundle = new Bundle();

			// A String array keyed by MCU_MIC_OVERRIDE_RESULT.
			bundle.putStringArray(MCU_MIC_OVERRIDE_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;	
		case MINOR_UPGRADE_AVAILABLE:

		{
			Intent intent = new Intent();

			intent.setAction(MINOR_UPGRADE_AVAILABLE_RESULT);

			Bundle bundle = new Bundle();

			// The upgrade details are a String array; a null array is delivered as a null extra.
			bundle.putStringArray(MINOR_UPGRADE_AVAILABLE_RESULT, (String[]) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;

		case ACTION_APP_TO_FOREGROUND: {
			// Sends only the ACTION_APP_TO_FOREGROUND_RESULT action, with no extras, whatever data
			// holds.
			Intent intentOutgoingMedia = new Intent();

			intentOutgoingMedia.setAction(ACTION_APP_TO_FOREGROUND_RESULT);

			sendAppBroadcast(context, intentOutgoingMedia);

		}
			break;
		case CALL_TYPE_CHANGED:

		{
			Logger.debug("Inside CALL_TYPE_CHANGED case");
			Logger.debug("data: " + data);

			Intent intent = new Intent();

			intent.setAction(CALL_TYPE_CHANGED_RESULT);

			Bundle bundle = new Bundle();

			// A single String payload, which is also logged above before the cast.
			bundle.putString(CALL_TYPE_CHANGED_RESULT, (String) data);

			intent.putExtras(bundle);

			sendAppBroadcast(context, intent);

		}
			break;
			
		}
	}

	/**
	 * Sends the broadcast to receivers within the application's own package
	 */
	private static void sendAppBroadcast(Context context, Intent intent) {
		// setPackage limits delivery to receivers in this app's package. Without it, any other
		// installed app that registers a matching action filter would receive these payloads. A
		// null context throws NullPointerException here, before anything is sent.
		intent.setPackage(context.getPackageName());
		// sendBroadcast is asynchronous and returns before receivers run. When _dispatchEvent
		// returns, no listener can be assumed to have handled the event yet.
		context.sendBroadcast(intent);
	}

	/**
	 * Registers the receiver for broadcasts with the given action
	 */
	protected void _addListener(
			Context context,
			BroadcastReceiver listener, String action) {

		// context.toString() runs for this log line, so a null context fails here before any
		// registration is attempted.
		Logger.info("-->>>context used in register recceiver is"
				+ context.toString());
		// Each call registers one filter with one action. To hear several events, a receiver is
		// added once per action string, and that string must be one of the result constants, such
		// as CHAT_RESULT for TEXTMESSAGE, to match what _dispatchEvent sends.
		Logger.info("-->>>ADDLISTENER WAS CALLED AND A RECIEVER WAS REGISTERED for "
				+ action + " " + listener);

		// Not exported: only this app's own broadcasts (and its PendingIntents) reach the listener.
		// Before Android 13 a signature permission of the app's own does the same.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(listener, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(listener, new IntentFilter(action),
					context.getPackageName() + ".permission.OBRINEX_EVENTS", null);

	}

	/**
	 * Unregisters a receiver added by _addListener. The Context should be the one used to register
	 * it, and unregisterReceiver throws IllegalArgumentException for a receiver that is not
	 * currently registered with that Context. Both log lines call toString, so a null context or
	 * receiver throws first.
	 */
	protected void _removeListener(Context context,
			BroadcastReceiver breceiver) {

		Logger.info("-->>>context used in unregister recceiver is"
				+ context.toString());
		Logger.info("-->>>REMOVELISTENER WAS CALLED AND A RECIEVER WAS UNREGISTERED for "
				+ breceiver.toString());
		// Removes every filter this receiver holds on this Context at once. A receiver added for
		// several actions stops getting all of them, not just one.
		context.unregisterReceiver(breceiver);
	}

}
