/*
 * Drives a softphone call's setup and teardown for an SDK client. Public requests (placeCall,
 * acceptIncomingCall, endCall, rejectCall) store their inputs in mostly static fields and post a
 * message to this singleton Handler. handleMessage then registers broadcast receivers, logs into
 * the media server when needed, posts a placecall or endcall request to the poll server, and
 * places or takes calls through the phone manager. Fields written by one step are read by later
 * ones, so placeCall must run before OUTGOING_CALL is handled, and createPlaceCallUrl must run
 * before sendPlaceCalltoZS. Placed calls and remote camera orientations go into two queues that
 * callers drain. CallManagerPhoneCallListener and three receivers react to call events, some by
 * re-sending placecall with P2P turned off.
 */
package com.obrinex.sdk.core;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.openmarket.softphone.Credentials;
import com.openmarket.softphone.PhoneCall;
import com.openmarket.softphone.PhoneCallListener;
import com.openmarket.softphone.PhoneLoginListener;
import com.openmarket.softphone.PhoneManager;
import com.openmarket.softphone.User;
import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SDKConstants;
import com.obrinex.sdk.configuration.SettingItemNames;
import com.obrinex.sdk.configuration.UserConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.StringTokenizer;

/**
 * Singleton Handler that drives call setup and teardown; its messages are the SDKConstants call
 * codes. callType UserConstants.VIDEO_CALL means video and any other value means voice.
 */
public class CallManager extends Handler {
    ConfigManager settings = ConfigManager.getInstance();

    /**
     * The single instance, created lazily by getInstance. placeCall, endCall, acceptCall and
     * rejectCall post through this field rather than through this, so getInstance must have run
     * before any of them is used.
     */
    static CallManager cm = null;
    /**
     * Set by placeCall (the text before the last '#') or by INCOMING_CALL (contactname). It is the
     * display name of every call user built here, part of the outgoing destination field, and the
     * destination of the invite sent after some disconnects.
     */
    static String remotePartyName = "";
    /**
     * Stays -1 until placeCall, INCOMING_CALL or setCallType assigns it.
     */
    static int callType = -1;
    /**
     * Captured once, when the singleton is built. REJECT_CALL and END_CALL refresh it from
     * ConnectionManager before removing listeners. Every other path registers listeners and
     * dispatches events with whatever value it holds.
     */
    Context context = ConnectionManager.getCurrentContext();
    Intent intent;
    /**
     * Built by createPlaceCallUrl and read later by the thread started in sendPlaceCalltoZS.
     */
    static String placeCallUrl = "";
    static String endCallURL = "";
    /**
     * Written by placeCall, by INCOMING_CALL and by setCallSessionId. createPlaceCallUrl sends it
     * only for outgoing calls, and sends it as an empty value when it is null or empty.
     */
    public static String chatSessionId = "";
    /**
     * placeCall resets this to true. INCOMING_CALL and the fallback paths in onRemoteEnded set it
     * to false. It sets the isP2P field of the placecall request and decides whether OUTGOING_CALL
     * calls callMCU.
     */
    static boolean isP2P = true;
    static boolean isP2PDialed = false;
    String HTTP_POST = "POST";
    /**
     * Media address of the peer for an incoming call, set in INCOMING_CALL. ACCEPT_CALL dials it
     * in P2P mode, and sendLogCallDataZebra checks it to log "rtp" or "p2p".
     */
    static String callURL = "";
    private ObrinexPhoneManager mPM;
    /**
     * Null when no media call is active. ACCEPT_CALL places a new call only while this is null,
     * and ProcessEndCall clears it.
     */
    private ObrinexPhoneCall mCurrentCall;
    /**
     * ACCEPT_CALL, the server-redirect receiver and convertCallToConference append each call they
     * place. getCall removes them in order. takeCall and resumeCallMedia return their call
     * directly and do not queue it.
     */
    private static Queue<ObrinexPhoneCall> qe_call = new LinkedList<ObrinexPhoneCall>();
    private static Queue<ObrinexPhoneCall.CameraOrientation> qe_camera_orientation = new LinkedList<ObrinexPhoneCall.CameraOrientation>();

    /**
     * Written by acceptCall and read when ACCEPT_CALL is handled, because a message posted with
     * sendEmptyMessage carries no data.
     */
    private static String acceptLineNumber = "";
    private static String calledLineNumber = "";
    /**
     * Pending intent from placeCall, handed to loginToMediaServer when an outgoing call finds no
     * login.
     */
    static PendingIntent pendingIntentOutgoing = null;
    /**
     * True from the moment a server redirect starts moving the call to the conference server until
     * onAnswered, a REMOTE_HUNGUP callback or ProcessEndCall clears it. It blocks a second
     * redirect and changes how onRemoteEnded treats each end reason.
     */
    private static boolean isSRInProgress = false;
    /**
     * Set by resumeCallMedia so that the next onAnswered consumes the flag instead of dispatching
     * CALL_ESTABLISHED.
     */
    private static boolean isMediaResumeInProgress = false;
    /**
     * Set on the first successful login and cleared by a login error, by the fifth retry and by
     * logout. onLoginSuccess continues a pending call only when this was false, so a repeated
     * success does nothing.
     */
    private static boolean isRegistered = false;
    /**
     * Static, so retries add up across logins until the fifth one resets the count.
     */
    private static int login_retry_count = 0;
    /**
     * True only after INCOMING_CALL finds an "om:S" token. INCOMING_CALL never sets it back to
     * false, so it keeps a value from an earlier call until ProcessEndCall clears it. ACCEPT_CALL
     * dials callURL directly only while it is true.
     */
    boolean foundP2PAddress = false;
    /**
     * Set when an incoming call arrives while a call is current, or through setSecondCallStatus.
     * It keeps the wake-failure receiver from ending the call, and it makes ProcessEndCall keep
     * foundP2PAddress and skip one listener removal.
     */
    boolean isSecondCall = false;
    /**
     * Set false by ProcessEndCall for a second call. The next END_CALL then keeps the three
     * receivers and sets this flag back to true.
     */
    boolean isRemoveListeners = true;

    /**
     * Package-private. It binds to the phone manager singleton, and the Handler uses the Looper of
     * the thread that constructs it.
     */
    CallManager() {
        mPM = ObrinexPhoneManager.getInstance();
    }

    /**
     * Creates the instance on the first call and returns the same object afterwards.
     */
    public static CallManager getInstance() {
        if (cm == null)
            cm = new CallManager();

        return cm;
    }

    /**
     * Only records the request and posts OUTGOING_CALL; login, the placecall request and listener
     * registration happen later on the handler's thread. The isP2P argument goes to isP2PDialed,
     * while the P2P flag used for the request is reset to true. Empty contacts returns without
     * posting.
     */
    public void placeCall(int call_type, String contacts, String session_id, String call_Id, boolean isP2P, PendingIntent pendingIntent) {
        if (contacts.length() == 0)
            return;

        // Splits on the last '#'. "alice#2" gives name "alice" and line "2". Without a '#', or
        // with one only at index 0 as in "#2", the whole string is the name and the line is "1".
        // Null contacts throws at the length check.
        if (contacts.lastIndexOf("#") > 0) {
            remotePartyName = contacts.substring(0, contacts.lastIndexOf("#"));
            calledLineNumber = contacts.substring(contacts.lastIndexOf("#") + 1);
        } else {
            remotePartyName = contacts;
            calledLineNumber = "1";
        }

        Logger.info("calledLineNumber: " + calledLineNumber);

        // Stored as given. A null or empty session id later goes out as an empty chat_session_id.
        chatSessionId = session_id;

        pendingIntentOutgoing = pendingIntent;

        this.callType = call_type;
        this.isP2PDialed = isP2P;
        this.isP2P = true;
        // outgoing call
        cm.sendEmptyMessage(SDKConstants.OUTGOING_CALL);
    }

    /**
     * Posts END_CALL. The server request and state reset happen when the message is handled.
     */
    public void endCall() {
        // end call
        cm.sendEmptyMessage(SDKConstants.END_CALL);
    }

    /**
     * Keeps the line number in a static field before posting ACCEPT_CALL, which reads it from
     * there.
     */
    private void acceptCall(String callType, String lineNumber) {
        acceptLineNumber = lineNumber;
        // incoming accept
        cm.sendEmptyMessage(SDKConstants.ACCEPT_CALL);

    }

    /**
     * Posts REJECT_CALL, which tells the state handler and removes the three call receivers.
     */
    public void rejectCall() {
        // incoming reject
        cm.sendEmptyMessage(SDKConstants.REJECT_CALL);
    }

    private void callMCU() {
    }

    /**
     * Dispatches on msg.what, one case per SDKConstants call code. Codes that match no case are
     * ignored after the superclass call.
     */
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            // Loads the incoming call's details from the Zebra that ConnectionManager holds,
            // chooses P2P or conference routing for it, announces it, and starts listening for
            // call-failure broadcasts.
            case SDKConstants.INCOMING_CALL:

                Logger.info("-----INSIDE SDKConstants.INCOMING_CALL");
                Logger.info("-----Fetching LineNumber from ZComm");
                Zebra z = ConnectionManager.getIncomingCallZebra();
                String chatSessionId = z.getZEventKeyValue("chat_session_id");
                String contactAddress = z.getZEventKeyValue("contactaddress");
                String contactType = z.getZEventKeyValue("contacttype");
                String contactId = z.getZEventKeyValue("contactid");
                String contactName = z.getZEventKeyValue("contactname");
                String avatar_id = z.getZEventKeyValue("avatar_id");

                // A key missing from the event becomes an empty string.
                chatSessionId = (chatSessionId == null) ? "" : chatSessionId;
                contactAddress = (contactAddress == null) ? "" : contactAddress;
                contactType = (contactType == null) ? "" : contactType;
                contactId = (contactId == null) ? "" : contactId;
                contactName = (contactName == null) ? "" : contactName;
                avatar_id = (avatar_id == null) ? "" : avatar_id;

                // The local chatSessionId shadows the static field, so this assignment through
                // this is what updates the shared session id.
                this.chatSessionId = chatSessionId;

                // A type of "VIDEO" in any letter case makes a video call. Any other value makes a
                // voice call.
                String call_type = z.getZEventKeyValue("type");
                if (call_type.equalsIgnoreCase("VIDEO")) {

                    callType = UserConstants.VIDEO_CALL;
                } else {

                    callType = UserConstants.VOICE_CALL;
                }

                remotePartyName = contactName;

                Logger.info("Calltype: " + callType);

                Logger.info("getGlobalP2PAddressfromZebra: " + Zebra.getGlobalP2PAddressfromZebra());
                // The stored P2P address is replaced from this event when none is stored yet or
                // when a call is already running. If the event carries no callerP2PAddress, P2P is
                // turned off at once.
                if (Zebra.getGlobalP2PAddressfromZebra() == null || mCurrentCall != null) {
                    Zebra.setGlobalP2PAddressfromZebra
                            (z.getZEventKeyValue("callerP2PAddress"));

                    if (Zebra.getGlobalP2PAddressfromZebra() == null) {
                        this.setP2PStatus(false);
                    }
                }

                if (Zebra.getGlobalP2PAddressfromZebra() != null) {

                    String addr = Zebra.getGlobalP2PAddressfromZebra();

                    Logger.info("-----inside VideoScreen setting the p2p address----" + addr);

                    // Splits the address list on commas. For "spirit:x, om:SHADOW_bob@host:443"
                    // the first token matches "spirit" and yields "x" with foundP2PAddress still
                    // false. For " om:SHADOW_bob@host:443" alone the result is
                    // "SHADOW_bob@host:443" and foundP2PAddress becomes true.
                    if (!addr.equals("")) {
                        StringTokenizer st = new StringTokenizer(addr, ",");

                        while (st.hasMoreTokens()) {
                            addr = st.nextToken();

                            // A "spirit" token is taken and ends the search but leaves
                            // foundP2PAddress false, so the check after the loop still turns P2P off. If no token
                            // matches, addr is left holding the last token.
                            if (addr.contains("spirit")) {
                                addr = addr.replace("spirit:", "");
                                addr = addr.trim();
                                break;
                            } else if (addr.contains("om:S")) {
                                addr = addr.replace("om:S", "S");
                                addr = addr.trim();
                                foundP2PAddress = true;
                                break;
                            }
                        }

                        callURL = addr;
                    } else {
                        // With an empty address the call goes to the conference server: the shadow
                        // name, "@", the poll server host (the text before its first ':') and the
                        // MCU port. With poll server "host:8080", port "5060" and no shadow name
                        // configured, this gives "shadow@host:5060".
                        callURL = getMCUShadowString() + "@" + (ConnectionManager.getPollServer().split(":"))[0]
                                + ":" + ConnectionManager.getMCUPort();
                    }

                    // A call is already current, so this incoming call counts as the second one.
                    if (mCurrentCall != null)
                        isSecondCall = true;

                    Logger.info("Setting callURL: " + callURL);

                    // P2P stays on only when callURL is non-empty and an "om:S" token has been
                    // found, whether now or left over from earlier.
                    if (callURL == null || callURL.equals("") || !foundP2PAddress)
                        this.setP2PStatus(false);
                }

                // The same three receivers are registered in OUTGOING_CALL. REJECT_CALL and
                // END_CALL remove them.
                ConnectionManager.dispatchEvent(EventDispatcher.ACTION_INCOMING, z, context);

                // listener to probe call disconnects from remote party
                EventManager.addListener(context, mMCUDISCONNECT_HANDLER,
                        EventDispatcher.MCUDISCONNECT_RESULT);

                // listener to probe failed attempts to contact remote party
                EventManager.addListener(context, mZENONWAKE_FAIL_HANDLER,
                        EventDispatcher.ZENONWAKE_FAIL_RESULT);

                EventManager.addListener(context, mSERVER_REDIRECT_HANDLER,
                        EventDispatcher.SERVER_REDIRECT_RESULT);
                break;

            // Tells the state handler, switches to the poll server named in the event if there is
            // one, and sends the placecall request in its accept form. If no call is active it
            // then places the media call; otherwise it only reports CALL_ESTABLISHED.
            case SDKConstants.ACCEPT_CALL:
                Logger.info("-->>---INSIDE SDKConstants.INCOMING_ACCEPT");
                ObrinexStateHandler.getInstance().zmtelAcceptCall(acceptLineNumber);

                Zebra z1 = ConnectionManager.getIncomingCallZebra();
                String newzenonserver = "";

                if (z1 != null) {
                    newzenonserver = z1.getZEventKeyValue("zenonserver");
                    if (newzenonserver == null || newzenonserver.equals("")) {
                        Logger.info("New Obrinex Server is null or blank");
                    } else {
                        Logger.info("New Obrinex Server is not null or blank: " + newzenonserver);
                        // Switching the poll server before createPlaceCallUrl means the placecall
                        // URL and any conference address built below use the new server.
                        ConnectionManager.setPollServer(newzenonserver);
                        ConnectionManager.setZSSwitchStatus(true);
                    }
                }

                // The incoming form adds a callToken and leaves out the destination and
                // chat_session_id.
                createPlaceCallUrl(false);
                sendPlaceCalltoZS();

                if (mCurrentCall == null) {
                    Logger.info("callURL: " + CallManager.callURL);
                    ArrayList<User> userToCall = new ArrayList<User>();
                    boolean isP2PTemp = false;

                    // Dials the P2P address only when one was found. Otherwise it builds the
                    // conference address the same way as INCOMING_CALL. That local callURL shadows
                    // the static field, so the static value stays unchanged.
                    if (callURL != null && !callURL.equals("") && foundP2PAddress) {
                        isP2PTemp = true;
                        userToCall.add(new ObrinexCallUser(CallManager.callURL, remotePartyName));
                    } else {
                        String callURL = getMCUShadowString() + "@" + (ConnectionManager.getPollServer().split(":"))[0]
                                + ":" + ConnectionManager.getMCUPort();
                        userToCall.add(new ObrinexCallUser(callURL, remotePartyName));
                    }

                    if (callType == UserConstants.VIDEO_CALL) {
                        Logger.info("Setting Call type to Video");

                        PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VIDEO, new CallManagerPhoneCallListener());
                        mCurrentCall = new ObrinexPhoneCall(phoneCall);
                    } else {
                        Logger.info("Setting Call type to Voice");

                        PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VOICE, new CallManagerPhoneCallListener());
                        mCurrentCall = new ObrinexPhoneCall(phoneCall);
                    }

                    // Marks the call as P2P-placed only when it went to the peer directly, which
                    // the server-redirect receiver and onRemoteEnded both check.
                    if (mCurrentCall != null && isP2PTemp)
                        ConnectionManager.p2pPlaced(true);

                    // Queued for getCall before ACTION_OUTGOING is dispatched, so a listener can
                    // fetch the call when it gets the event.
                    qe_call.add(mCurrentCall);
                    ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, mCurrentCall, context);
                } else {
                    ConnectionManager.dispatchEvent(EventDispatcher.CALL_ESTABLISHED, null, context);
                }
                break;

            // The context is refreshed before the removals, so they use the current context rather
            // than the one the receivers were registered with.
            case SDKConstants.REJECT_CALL:
                ObrinexStateHandler.getInstance().rejectCall();
                // remove listeners for result from Call Rejection
                context = ConnectionManager.getCurrentContext();

                EventManager.removeListener(context, mMCUDISCONNECT_HANDLER);
                EventManager.removeListener(context, mZENONWAKE_FAIL_HANDLER);
                EventManager.removeListener(context, mSERVER_REDIRECT_HANDLER);
                break;

            // ProcessEndCall runs first because it may clear isRemoveListeners for a second call.
            // When the flag is clear, the receivers stay registered this once and the flag is set
            // back.
            case SDKConstants.END_CALL:
                ObrinexStateHandler.getInstance().endCall();
                ProcessEndCall();

                context = ConnectionManager.getCurrentContext();
                // remove listeners on call end
                if (isRemoveListeners) {
                    EventManager.removeListener(context, mMCUDISCONNECT_HANDLER);
                    EventManager.removeListener(context, mZENONWAKE_FAIL_HANDLER);
                    EventManager.removeListener(context, mSERVER_REDIRECT_HANDLER);
                } else
                    isRemoveListeners = true;

                break;


            // Registers the receivers, then continues on a new thread. If already registered and
            // logged in, it sends placecall straight away. Otherwise it logs in with the renewal
            // and outgoing flags set, so that onLoginSuccess sends placecall.
            case SDKConstants.OUTGOING_CALL:

                Logger.info("-----INSIDE SDKConstants.OUTGOING_CALL");

                // listener to probe call disconnects from remote party
                EventManager.addListener(context, mMCUDISCONNECT_HANDLER,
                        EventDispatcher.MCUDISCONNECT_RESULT);

                // listener to probe failed attempts to contact remote party
                EventManager.addListener(context, mZENONWAKE_FAIL_HANDLER,
                        EventDispatcher.ZENONWAKE_FAIL_RESULT);

                EventManager.addListener(context, mSERVER_REDIRECT_HANDLER,
                        EventDispatcher.SERVER_REDIRECT_RESULT);

                new Thread(new Runnable() {
                    public void run() {
                        if (isRegistered && mPM.isLoggedIn()) {
                            createPlaceCallUrl(true);
                            sendPlaceCalltoZS();

                            if (!isP2P) {
                                callMCU();
                            }
                        } else {
                            loginToMediaServer(pendingIntentOutgoing, true, true, "");
                        }
                    }
                }).start();
                break;
        }
    }

    /**
     * Configures the phone manager, builds credentials and starts the login. The listener carries
     * on the pending outgoing call or accept when it succeeds, and ends the call on an error or on
     * the fifth retry.
     */
    public void loginToMediaServer(PendingIntent pendingIntent, boolean isLoginRenewal, boolean isOutgoingCall, String lineNumber) {
        Logger.info("-----Logging into OM");

        ObrinexPhoneManagerSettings pm_settings = new ObrinexPhoneManagerSettings();
        // A built-in STUN server and port 3478 are used when ConnectionManager has no value or an
        // empty one. A configured port that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        pm_settings.setStunServer((ConnectionManager.getMediaStunServerIP() != null && !ConnectionManager.getMediaStunServerIP().equals("")) ? ConnectionManager.getMediaStunServerIP() : "203.0.113.76");
        pm_settings.setStunPort((ConnectionManager.getMediaStunServerPort() != null && !ConnectionManager.getMediaStunServerPort().equals("")) ? Integer.parseInt(ConnectionManager.getMediaStunServerPort()) : 3478);
        pm_settings.setShouldSubmitCallLogs(true);

        String vidResolution = ConnectionManager.getVideoResolution();
        // Only "640by480", "480by360" and "320by240" turn resolution negotiation off. Null or any
        // other value leaves it on.
        if (vidResolution != null && (vidResolution.equals("640by480") || vidResolution.equals("480by360") || vidResolution.equals("320by240"))) {
            pm_settings.setShouldNegotiateResolution(false);
        } else {
            pm_settings.setShouldNegotiateResolution(true);
        }

        pm_settings.setMediaPortRangeStart(15000);
        pm_settings.setMediaPortRangeEnd(15003);
        mPM.setSettings(pm_settings);

        // The login identity is "SHADOW_" plus the dynamic username, the same user part that
        // getP2PAddress puts after "om:".
        ObrinexCallUser user = new ObrinexCallUser("SHADOW_" + ConnectionManager.getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_username.toString()).toString().trim());

        Logger.info("-----Login Credentials: ConnectionManager.getMediaDomainIsOM() = " + ConnectionManager.getMediaDomainIsOM());

        String domainName = null;
        // The domain stays null when the flag is null or "true". Any other flag value, for example
        // "false", passes the configured domain name.
        if (ConnectionManager.getMediaDomainIsOM() != null && !ConnectionManager.getMediaDomainIsOM().equals("true")) {
            domainName = ConnectionManager.getMediaDomainName();
        }

        // A null API name falls back to "obrinex", while an empty one is passed on unchanged, as
        // in getP2PAddress.
        String apiAccountName = "obrinex";
        if (ConnectionManager.getMediaLoginAPIName() != null) {
            apiAccountName = ConnectionManager.getMediaLoginAPIName();
        }

        Logger.info("-----Login Credentials: domainName = " + domainName);
        Logger.info("-----Login Credentials: apiAccountName = " + apiAccountName);

        Credentials credentials = new Credentials(user.getUser(), apiAccountName, domainName, ConnectionManager.getVid(), "OMUA");
        Logger.info("-----Login Credentials");
        mPM.login(credentials, context, pendingIntent, new PhoneLoginListener() {

            @Override
            public void onLoginError(PhoneLoginError error, String message) {
                Logger.info("-----OM Login Failed");
                isRegistered = false;

                String[] eventData = {"Call Failed"};
                ConnectionManager.dispatchEvent(
                        EventDispatcher.CALL_DISCONNECT, eventData, context);

                ProcessEndCall();
            }

            @Override
            public void onLoginSuccess() {
                Logger.info("-----OM Login Succeeded, isRegistered: " + isRegistered);
                if (!isRegistered) {
                    isRegistered = true;

                    if (mCurrentCall == null && isLoginRenewal) {
                        if (isOutgoingCall) {
                            createPlaceCallUrl(true);
                            sendPlaceCalltoZS();

                            if (!isP2P) {
                                callMCU();
                            }
                        } else {
                            if (callType == UserConstants.VIDEO_CALL) {
                                Logger.info("Setting Call type to Video");
                                getInstance().acceptCall("video", lineNumber);
                            } else {
                                Logger.info("Setting Call type to Voice");
                                getInstance().acceptCall("voice", lineNumber);
                            }
                        }
                    }
                }
            }

            @Override
            public void onLoginRetry() {
                Logger.info("-----OM Login Retrying");
                login_retry_count++;

                if (login_retry_count == 5) {
                    login_retry_count = 0;
                    isRegistered = false;

                    String[] eventData = {"Call Failed"};
                    ConnectionManager.dispatchEvent(
                            EventDispatcher.CALL_DISCONNECT, eventData, context);

                    ProcessEndCall();
                    mPM.logout();
                }
            }

            @Override
            public void onLoginStateChanged(PhoneManager.LoginState state) {
                Logger.info("-----OM Login State Changed to " + state);
            }

        });
    }

    /**
     * Takes the incoming call carried by the intent, makes it current and marks it P2P-placed. It
     * returns the call directly instead of queueing it.
     */
    public ObrinexPhoneCall takeCall(Intent intent) {
        mCurrentCall = new ObrinexPhoneCall(mPM.takeCall(intent, new CallManagerPhoneCallListener()));
        ConnectionManager.p2pPlaced(true);
        return mCurrentCall;
    }

    /**
     * Returns the oldest queued call, each call only once. An empty queue gives null after
     * printing the exception's stack trace.
     */
    public static ObrinexPhoneCall getCall() {
        ObrinexPhoneCall c = null;
        try {
            c = qe_call.remove();
        } catch (NoSuchElementException e) {
            e.printStackTrace();
        }
        return c;
    }

    private void createPlaceCallUrl(boolean isOutgoing) {
        String userName = ConnectionManager.getDyanmicUsername();
        Logger.info("-----applicationHandler.getPollServer() is" + ConnectionManager.getPollServerWithProtocol());
        String sessionId = ConnectionManager.getSessionId();

        placeCallUrl = (ConnectionManager.getPollServerWithProtocol())
                + "/zmobile2/?username=" + userName + "&service=" +
                ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString();

        placeCallUrl = placeCallUrl + "&sessionid=" + sessionId + "&comm=" + "placecall";

        Zebra zeb = new Zebra(userName,
                ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "org.obrinex.server.zebra.ZebraHandler#placeCall");

        // Caller media fields are sent with the same fixed values every time.
        zeb.setZEventKeyValue("callerVideoWidth", "176");
        zeb.setZEventKeyValue("callerVideoHeight", "144");
        zeb.setZEventKeyValue("callerAudioCodecs", "IP-MR");
        zeb.setZEventKeyValue("callerVideoCodecs", "H264");
        zeb.setZEventKeyValue("callerMaxDownload", "");

        // Only the accept form carries the call token from the state handler. The outgoing form
        // carries destination and chat_session_id instead.
        if (!isOutgoing)
            zeb.setZEventKeyValue("callToken", ObrinexStateHandler.getInstance().getCallToken());

        if (this.callType == UserConstants.VIDEO_CALL) {
            Logger.info("setting call type to video");
            zeb.setZEventKeyValue("type", "VIDEO");

            // The first '#' is written already encoded as %23, while the one before the line
            // number stays raw. The content parameter then URL-encodes the whole XML. For name "alice" and line
            // "1" the field is "VIDEODIAL%23alice#1", which reaches the server as
            // "VIDEODIAL%2523alice%231".
            if (isOutgoing)
            	zeb.setZEventKeyValue("destination", "VIDEODIAL" +
                    "%23" + this.remotePartyName + "#" + calledLineNumber);

        } else {
            Logger.info("setting call type to voice");
            zeb.setZEventKeyValue("type", "VOICE");

            if (isOutgoing)
            	zeb.setZEventKeyValue("destination", "VOICEDIAL" +
                    "%23" + this.remotePartyName + "#" + calledLineNumber);
        }

        // Sends this client's own P2P address, built from configuration as getP2PAddress
        // describes.
        zeb.setZEventKeyValue("callerp2pAddress", getP2PAddress());

        //Set the p2p status here
        if (isP2P)
            zeb.setZEventKeyValue("isP2P", "true");
        else
            zeb.setZEventKeyValue("isP2P", "false");

        if (isOutgoing) {
            if (this.chatSessionId != null && !this.chatSessionId.equals(""))
                zeb.setZEventKeyValue("chat_session_id", this.chatSessionId);
            else
                zeb.setZEventKeyValue("chat_session_id", "");
        }

        // Same base as the placecall URL with comm=endcall. ProcessEndCall rebuilds it before
        // using it.
        endCallURL = (ConnectionManager.getPollServerWithProtocol())
                + "/zmobile2/?username=" + userName + "&service=" +
                ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString();

        endCallURL = endCallURL + "&sessionid=" + sessionId + "&comm=" + "endcall";

        // Appended last so the content parameter holds the finished XML. The one-argument
        // URLEncoder.encode uses the platform's default charset.
        placeCallUrl = placeCallUrl + "&content=" + URLEncoder.encode(zeb.toXML());

    }

    /**
     * Handles a disconnect broadcast whose payload is a string array. When the array has more than
     * four entries, its fifth entry replaces "Remote Hung Up" as the reason, and the codes "8",
     * "10" and "19" also send an invite to the remote party. For the array ["a","b","c","d","10"],
     * an invite goes out and "10" is reported. The call is ended in every case.
     */
    private BroadcastReceiver mMCUDISCONNECT_HANDLER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            String eventData[] = {"Remote Hung Up"};

            String intent_data[] = intent.getExtras().getStringArray(
                    EventDispatcher.MCUDISCONNECT_RESULT);
            if (intent_data.length > 4) {
                String error_code = intent_data[4];
                if (error_code.equals("8") || error_code.equals("10") || error_code.equals("19")) {
                    Zebra sendInviteZebra = new Zebra(
                            ConnectionManager.getDyanmicUsername(),
                            ConfigManager.getInstance()
                                    .get(SettingItemNames.settings_servicename.toString()).toString(),
                            "com.requestec.smg.apps.xmpp.ZXMLGateway#sendInvite");

                    sendInviteZebra.setZEventKeyValue("destination", remotePartyName);
                    if (remotePartyName.contains("@")) {
                        sendInviteZebra.setZEventKeyValue("type", "email");
                    } else {
                        sendInviteZebra.setZEventKeyValue("type", "tel");
                    }
                    sendInviteZebra.setZEventKeyValue("name", remotePartyName);
                    // Receives the asynchronous HTTP result of the invite. Only a success is acted
                    // on; start and error are just logged.
                    Handler handler = new Handler() {

                        public void handleMessage(Message message) {

                            Logger.debug("Received HTTP Poll Response with Message: " + message.what);

                            Zebra z;

                            switch (message.what) {

                                case HttpConnection.DID_START:
                                    Logger.debug("Starting HTTP JSInterface Get Connection");
                                    break;

                                case HttpConnection.DID_ERROR:
                                    Logger.debug("received HttpConnection Error");

                                    break;

                                case HttpConnection.DID_SUCCEED:
                                    Logger.debug("Received HTTP Get Response in JSInterface");

                                    String sendInviteResponse[] = (String[]) message.obj;

                                    z = new Zebra();
                                    z = z.ParseZEBRAMessage(sendInviteResponse[0]);
                                    if (z == null) {
                                        break;
                                    }
                                    // This checks the raw response text on its own, so a response
                                    // can trigger both this event and the forwarding below.
                                    if (sendInviteResponse[0].contains("error_code=\"-98\"")) {
                                        String inviteError[] = {"Error:already invited"};
                                        ConnectionManager.dispatchEvent(
                                                EventDispatcher.SMS_INVITE_UPDATE, inviteError, context);
                                    }
                                    // The response is forwarded only when its mobile_to value is
                                    // present and non-empty.
                                    if (z.getZEventKeyValue("mobile_to") == null || z.getZEventKeyValue("mobile_to").equals("")) {

                                    } else {
                                        ConnectionManager.dispatchEvent(
                                                EventDispatcher.SMS_INVITE_UPDATE, sendInviteResponse, context);
                                    }

                                    break;

                            }

                        }

                    };
                    ConnectionManager.sendZebratoCLS(sendInviteZebra, handler);

                }

                eventData[0] = intent_data[4];

            }

            ConnectionManager.dispatchEvent(EventDispatcher.CALL_DISCONNECT, eventData, context);

            ProcessEndCall();

        }
    };
    /**
     * Reports "Remote Rejected" for a failed wake-up. During a second call the current call is
     * left running instead of being ended.
     */
    private BroadcastReceiver mZENONWAKE_FAIL_HANDLER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            Logger.info("--------Intent in mZENONWAKE_FAIL_HANDLER recieved---------");

            String eventData[] = {"Remote Rejected"};
            ConnectionManager
                    .dispatchEvent(EventDispatcher.CALL_DISCONNECT, eventData, context);
            if (!isSecondCall)
                ProcessEndCall();
        }
    };
    /**
     * On a redirect with mcu "true" in any letter case, ends a running P2P call and places a new
     * call of the same type to the conference server. isSRInProgress lets only one redirect
     * through until onAnswered, a REMOTE_HUNGUP callback or ProcessEndCall clears it.
     */
    private BroadcastReceiver mSERVER_REDIRECT_HANDLER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {

            Logger.info("--------Intent in mSERVER_REDIRECT_ResultReceiver recieved---------");

            String action = intent.getAction();

            if (action.equals(EventDispatcher.SERVER_REDIRECT_RESULT)) {
                Logger.info("Server Redirect Result received! Making Media Call...");
                Toast.makeText(ConnectionManager.getActivityContext(), "Connecting to Conference Server", Toast.LENGTH_LONG).show();

                String[] intent_data = intent.getExtras().getStringArray(
                        EventDispatcher.SERVER_REDIRECT_RESULT);

                //intent_data[3] view the zebra for server redirect
                Zebra serverRedirectZebra = new Zebra();
                // The fourth entry of the payload holds the redirect Zebra text.
                serverRedirectZebra = serverRedirectZebra.ParseZEBRAMessage(intent_data[3]);

                if (serverRedirectZebra.getZEventKeyValue("mcu") != null) {
                    if (serverRedirectZebra.getZEventKeyValue("mcu").equalsIgnoreCase("true")) {
                        if (!isSRInProgress) {
                            isSRInProgress = true;
                            // The old call is torn down only when one exists and it was
                            // P2P-placed. Its views are detached and it is marked not P2P-placed
                            // before the conference call replaces it.
                            if (ConnectionManager.isp2pPlaced() && mCurrentCall != null) {
                                // close current video call before moving to conference
                                Logger.info("Connecting to Conference...");
                                mCurrentCall.end();
                                mCurrentCall.setCameraPreview(null);
                                mCurrentCall.setRemoteVideoView(null);
                                mCurrentCall = null;
                                ConnectionManager.p2pPlaced(false);
                                String[] connectingData = {"Connecting to Conference..."};
                                ConnectionManager.dispatchEvent(EventDispatcher.CALL_CONFERENCE_INPROGRESS, connectingData, context);
                            }
                            //Setup the Conference Call
                            String uId = getMCUShadowString() + "@" + (ConnectionManager.getPollServer().split(":"))[0]
                                    + ":" + ConnectionManager.getMCUPort();
                            ObrinexCallUser userToCall = new ObrinexCallUser(uId, remotePartyName);
                            ArrayList<User> toCall = new ArrayList<User>();
                            toCall.add(userToCall);
                            if (callType == UserConstants.VIDEO_CALL) {
                                Logger.info("SR: Setting Call type to Video");
                                PhoneCall phoneCall = mPM.placeCall(toCall, ObrinexPhoneCall.Type.VIDEO, new CallManagerPhoneCallListener());
                                mCurrentCall = new ObrinexPhoneCall(phoneCall);
                            } else {
                                Logger.info("SR: Setting Call type to Voice");
                                PhoneCall phoneCall = mPM.placeCall(toCall, ObrinexPhoneCall.Type.VOICE, new CallManagerPhoneCallListener());
                                mCurrentCall = new ObrinexPhoneCall(phoneCall);
                            }
                            qe_call.add(mCurrentCall);
                            ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, mCurrentCall, context);
                        }
                    }
                }
            }
        }
    };

    /**
     * Posts the current placeCallUrl, making up to five attempts. If every attempt fails, it
     * clears the incoming-call status and the stored P2P address but does not end the call.
     */
    private void sendPlaceCalltoZS() {
        // The request runs on a thread of its own, so a caller on the main thread is not refused the
        // network. The buffer and stream belong to this one invocation.
        new Thread(new Runnable() {
            InputStream inputStream = null;
            StringBuilder sb = new StringBuilder();
            short readcount = 0;
            byte buffer[] = new byte[256];


            public void run() {
                try {

                    Logger.info("-->> placeCallUrl :: " + placeCallUrl);
                    int req_count = 5;
                    // httpPostConnection returns null on failure, so the loop retries at once with
                    // no delay. Null, null and then a stream takes three attempts.
                    while (req_count > 0 && inputStream == null) {
                        inputStream = httpPostConnection(placeCallUrl, "");
                        req_count--;
                    }
                    if (inputStream == null) {
                        Logger.info("Connection problem with server, Try again later");
                        Logger.info("Got HTTP exception in placecall(callURL), ending Video Call");

                        ObrinexStateHandler.getInstance().setIncomingCallStatus(false);

                        if (Zebra.getGlobalP2PAddressfromZebra() != null)
                            Zebra.setGlobalP2PAddressfromZebra(null);

                        return;
                    }

                    sb = new StringBuilder();
                    // A chunk shorter than 256 bytes is taken as the last one. A read of -1 at the
                    // end of the stream reaches new String with a negative length, which throws
                    // the StringIndexOutOfBoundsException that the second catch logs.
                    while ((readcount = (short) inputStream.read(buffer)) != 0) {
                        sb.append(new String(buffer, 0, readcount));
                        if (readcount < 256)
                            break;
                    }

                    String[] lines = sb.toString().split("\n");

                    for (int i = 0; i < lines.length; i++)
                        Logger.info(i + " :: " + lines[i]);
                    inputStream.close();
                } catch (IOException e) {
                    Logger.error("Exception :" + e.getMessage());
                    // An I/O error while reading the response ends the call.
                    ProcessEndCall();
                } catch (StringIndexOutOfBoundsException e) {
                    Logger.info("Index Out of bounds exception");
                }
            }
        }).start();
    }

    /**
     * Sends a call log record through the CLS connection, and h receives the result. The media
     * type is "rtp" when callURL is a conference address such as "shadow@h:5060", and "p2p"
     * otherwise.
     */
    public void sendLogCallDataZebra(String endReason, String duration, String mediaType, Handler h) {
        Zebra logCallDataZebra = new Zebra(ConnectionManager.getDyanmicUsername(),
                ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(),
                "com.requestec.smg.zebra.Gateway#log_call_data");

        if (callURL != null && callURL.contains(getMCUShadowString() + "@"))
            logCallDataZebra.setZEventKeyValue("media", "rtp");
        else
            logCallDataZebra.setZEventKeyValue("media", "p2p");

        logCallDataZebra.setZEventKeyValue("bw_up", "Android");
        logCallDataZebra.setZEventKeyValue("end_reason", endReason);
        logCallDataZebra.setZEventKeyValue("duration", duration);
        logCallDataZebra.setZEventKeyValue("type", mediaType);
        logCallDataZebra.setZEventKeyValue("uid", "");

        ConnectionManager.sendZebratoCLS(logCallDataZebra, h);

    }

    /**
     * Rebuilds the endcall URL and posts it on a new thread. The call state is reset right away on
     * the caller's thread, so it is reset before the request finishes.
     */
    private void ProcessEndCall() {
        endCallURL = (ConnectionManager.getPollServerWithProtocol())
                + "/zmobile2/?username=" + ConnectionManager.getDyanmicUsername() + "&service=" +
                ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString();

        endCallURL = endCallURL + "&sessionid=" + ConnectionManager.getSessionId() + "&comm=" + "endcall";


        new Thread(new Runnable() {
            public void run() {
                try {
                    ConnectionManager.p2pPlaced(false);
                    // The redirect flag is cleared inside the thread, so it stays set until the
                    // thread starts.
                    if (isSRInProgress)
                        isSRInProgress = false;
                    if (endCallURL == null) {
                        return;
                    }
                    Logger.info("----- endCallURL " + endCallURL);
                    byte buffer[] = new byte[256];
                    InputStream inputStream = httpPostConnection(endCallURL, "");

                    if (inputStream != null) {
                        short readcount = 0;
                        StringBuilder sb = new StringBuilder();

                        // Unlike sendPlaceCalltoZS, the readcount > 0 test skips a -1 read, and
                        // the < 256 test then ends the loop.
                        while ((readcount = (short) inputStream.read(buffer)) != 0) {
                            Logger.info("----- String Size " + readcount);

                            if (readcount > 0)
                                sb.append(new String(buffer, 0, readcount));

                            Logger.info("msg :: " + new String(buffer));
                            if (readcount < 256)
                                break;
                        }
                        inputStream.close();
                    } else {
                        Logger.info("Connection problem with server, Try again later");
                        Logger.info("Got HTTP exception in placecall(onTerminated), ending Video Call");

                        ObrinexStateHandler.getInstance().setIncomingCallStatus(false);

                        if (Zebra.getGlobalP2PAddressfromZebra() != null)
                            Zebra.setGlobalP2PAddressfromZebra(null);

                        return;
                    }
                } catch (IOException e) {
                    Logger.info(e.getMessage());
                    Logger.info("Got HTTP exception in placecall(onTerminated), ending Video Call");
                }

            }
        }).start();


        //Resetting P2P in Video
        mCurrentCall = null;
        // After a second call, foundP2PAddress is kept and isSecondCall is cleared.
        // isRemoveListeners is set false so the END_CALL in progress keeps the receivers once.
        if (!isSecondCall)
            foundP2PAddress = false;
        else {
            isSecondCall = false;
            isRemoveListeners = false;
        }
    }

    /**
     * Runs on a new thread. If registered and logged in, it accepts on the given line at once.
     * Otherwise it logs in first with the renewal flag set and the outgoing flag clear, so that
     * onLoginSuccess does the accept.
     */
    public void acceptIncomingCall(final String lineNumber, final PendingIntent pi) {
        new Thread(new Runnable() {
            public void run() {
                if (isRegistered && mPM.isLoggedIn()) {
                    if (callType == UserConstants.VIDEO_CALL) {
                        Logger.info("Setting Call type to Video");
                        getInstance().acceptCall("video", lineNumber);
                    } else {
                        Logger.info("Setting Call type to Voice");
                        getInstance().acceptCall("voice", lineNumber);
                    }
                } else {
                    loginToMediaServer(pi, true, false, lineNumber);
                }
            }
        }).start();
    }

    /**
     * Sends a POST with an empty body and returns the response stream, or null when the URL cannot
     * be opened or the exchange fails. HttpURLConnection.getInputStream throws for error statuses
     * of 400 and above, so those also return null and make callers retry.
     */
    private InputStream httpPostConnection(String strURL, String dataStream) throws IOException {
        URL url = null;
        int contentLength = dataStream.getBytes("UTF-8").length;
        HttpURLConnection httpConnection = null;

        try {
            url = new URL(strURL);
            httpConnection = (HttpURLConnection) url.openConnection();
            httpConnection.setRequestMethod(HTTP_POST);
        } catch (MalformedURLException e) {
            Logger.error("MalformedURLException while opening httpPostConnection : "
                    + e.getMessage());
            return null;//Could not open HTTP Connection
        } catch (IOException e) {
            Logger.error("IOException while opening httpPostConnection : "
                    + e.getMessage());
            return null;//Could not open HTTP Connection
        }

        httpConnection.setDoOutput(true);

        // Content-Length is set only for a non-empty body, so the empty bodies sent here never set
        // it.
        if (contentLength > 0) {
            httpConnection.setRequestProperty("Content-Length", Integer
                    .toString(contentLength));
            Logger.info("size of file " + contentLength);

        }

        OutputStream outputStream = null;
        InputStream inputStream = null;

        try {
            // Opening and closing the output stream without writing commits the empty POST body
            // before the response is read.
            outputStream = httpConnection.getOutputStream();
            outputStream.close();

            inputStream = httpConnection.getInputStream();
        } catch (Exception e) {
            Logger.error("Exception in httpConnection while setting iostreams : "
                    + e.getMessage());
        }

        return inputStream;
    }

    /**
     * Places a call of the current type to the conference address and makes it current. As in
     * ACCEPT_CALL, it queues the call and dispatches ACTION_OUTGOING, but it marks the call as not
     * P2P-placed.
     */
    public void convertCallToConference() {
        ArrayList<User> userToCall = new ArrayList<User>();
        //add the shadow user in the arraylist 
        //Setup the Call
        String uId = getMCUShadowString() + "@" + (ConnectionManager.getPollServer().split(":"))[0]
                + ":" + ConnectionManager.getMCUPort();
        userToCall.add(new ObrinexCallUser(uId, remotePartyName));
        if (callType == UserConstants.VIDEO_CALL) {
            Logger.info("Setting Call type to Video");

            PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VIDEO,
                    new CallManagerPhoneCallListener());
            mCurrentCall = new ObrinexPhoneCall(phoneCall);
        } else {
            Logger.info("Setting Call type to Voice");

            PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VOICE,
                    new CallManagerPhoneCallListener());
            mCurrentCall = new ObrinexPhoneCall(phoneCall);
        }
        if (mCurrentCall != null) {
            ConnectionManager.p2pPlaced(false);
        }
        qe_call.add(mCurrentCall);
        ConnectionManager.dispatchEvent(EventDispatcher.ACTION_OUTGOING, mCurrentCall, context);
    }

    /**
     * Builds "om:SHADOW_<user>@" followed by the API part and the domain. With user "bob", no API
     * name and no domain flag, the result is "om:SHADOW_bob@obrinex." plus the default domain and
     * ":443". A null API name adds "obrinex.", while an empty one adds nothing.
     */
    public static String getP2PAddress() {
        String p2pAddress = "om:SHADOW_" + ConnectionManager.getDyanmicUsername() + "@";

        // check for login api name
        Logger.info("Entering getP2PAddress()");
        Logger.info("getP2PAddress(): ConnectionManager.getMediaLoginAPIName() = " + ConnectionManager.getMediaLoginAPIName());
        if (ConnectionManager.getMediaLoginAPIName() != null) {
            Logger.info("getP2PAddress(): 1");
            if (!ConnectionManager.getMediaLoginAPIName().equals(""))
                p2pAddress += ConnectionManager.getMediaLoginAPIName() + ".";
        } else {
            Logger.info("getP2PAddress(): 2");
            p2pAddress += "obrinex.";
        }

        // check for domain name
        Logger.info("getP2PAddress(): ConnectionManager.getMediaDomainIsOM() = " + ConnectionManager.getMediaDomainIsOM());
        Logger.info("getP2PAddress(): ConnectionManager.getMediaDomainName() = " + ConnectionManager.getMediaDomainName());
        // Both the flag and the domain name must be non-null to use the configured domain. Flag
        // "false" with "media.host" gives "media.host:443", and any other flag value with
        // "media.host:5061" gives "media.host:443", because the configured port is replaced.
        if (ConnectionManager.getMediaDomainIsOM() != null && ConnectionManager.getMediaDomainName() != null) {
            // domain name not an OM domain -> include the domain name (and maybe port) in p2p address
            if (ConnectionManager.getMediaDomainIsOM().equals("false")) {
                Logger.info("getP2PAddress(): 3");
                if (ConnectionManager.getMediaDomainName().contains(":")) {
                    // already has port
                    Logger.info("getP2PAddress(): 4");
                    p2pAddress += ConnectionManager.getMediaDomainName();
                } else {
                    // need to append port
                    Logger.info("getP2PAddress(): 5");
                    p2pAddress += ConnectionManager.getMediaDomainName() + ":443";
                }
            } else {
                // domain name is an OM domain

                if (ConnectionManager.getMediaDomainName().equals("")) {
                    Logger.info("getP2PAddress(): 6");
                    p2pAddress += "sip.softphonesdk.openmarket.com:443";
                } else {
                    // use the host part of the domain name with the default port
                    Logger.info("getP2PAddress(): 7");
                    String omDomain = ConnectionManager.getMediaDomainName();
                    if (omDomain.contains(":")) {
                        omDomain = omDomain.split(":")[0];
                    }
                    p2pAddress += omDomain;
                    p2pAddress += ":443";
                }
            }
        } else {
            // no domain name -> use the default OM domain
            Logger.info("getP2PAddress(): 8");
            p2pAddress += "sip.softphonesdk.openmarket.com:443";
        }

        Logger.info("getP2PAddress(): p2pAddress = " + p2pAddress);

        return p2pAddress;
    }

    /**
     * Writes the static flag that createPlaceCallUrl sends and OUTGOING_CALL checks.
     */
    public void setP2PStatus(boolean isP2P) {
        this.isP2P = isP2P;
    }

    public boolean getP2PStatus() {
        return isP2P;
    }

    /**
     * Returns orientations in arrival order, each only once. An empty queue makes Queue.remove
     * throw NoSuchElementException rather than return null.
     */
    public static ObrinexPhoneCall.CameraOrientation getRemoteOrientation() {
        return qe_camera_orientation.remove();
    }

    /**
     * A new instance is created for each placed or taken call, and all of them act on the shared
     * CallManager state.
     */
    private class CallManagerPhoneCallListener implements ObrinexPhoneCallListener {

        @Override
        public void onRemoteRinging() {
            Logger.debug("Remote Party Ringing");
        }

        /**
         * Maps how the remote side ended the call. During a redirect a hang-up means the
         * conference handover is under way. For busy, rejected, unavailable or answered elsewhere,
         * outside a redirect, placecall is re-sent in its accept form with isP2P false instead of
         * ending the call.
         */
        @Override
        public void onRemoteEnded(PhoneCallListener.CallEndReason reason) {

            String eventData[] = null;

            Logger.debug("Call Ended by Remote Party. Reason = " + reason);
            switch (reason) {
                case REMOTE_HUNGUP: {
                    if (!isSRInProgress) {
                        String hungUpData[] = {"Remote Hung up"};
                        // Outside a redirect, a hang-up is reported and the call ended only when
                        // the call is not marked P2P-placed.
                        if (!ConnectionManager.isp2pPlaced()) {
                            ConnectionManager.dispatchEvent(
                                    EventDispatcher.CALL_DISCONNECT, hungUpData, context);
                            ProcessEndCall();
                        }
                    } else {
                        isSRInProgress = false;
                        String connectingData[] = {"Connecting to Conference..."};
                        ConnectionManager.dispatchEvent(EventDispatcher.CALL_CONFERENCE_INPROGRESS, connectingData, context);
                    }
                }
                break;
                case ANSWERED_ELSEWHERE: {
                    String answeredData[] = {"Answered Elsewhere"};
                    if (isSRInProgress) {
                        ConnectionManager.dispatchEvent(
                                EventDispatcher.CALL_DISCONNECT, answeredData, context);
                        ProcessEndCall();
                    } else {
                        setP2PStatus(false);
                        createPlaceCallUrl(false);
                        sendPlaceCalltoZS();
                    }
                }
                break;
                case REMOTE_BUSY: {
                    String busyData[] = {"Remote Busy"};
                    if (isSRInProgress) {
                        ConnectionManager.dispatchEvent(
                                EventDispatcher.CALL_DISCONNECT, busyData, context);
                        ProcessEndCall();
                    } else {
                        setP2PStatus(false);
                        createPlaceCallUrl(false);
                        sendPlaceCalltoZS();
                    }
                }
                break;

                case REMOTE_REJECTED: {
                    String rejectedData[] = {"Remote Rejected"};
                    if (isSRInProgress) {
                        ConnectionManager.dispatchEvent(
                                EventDispatcher.CALL_DISCONNECT, rejectedData, context);
                        ProcessEndCall();
                    } else {
                        setP2PStatus(false);
                        createPlaceCallUrl(false);
                        sendPlaceCalltoZS();
                    }
                }
                break;

                case REMOTE_UNAVAILABLE: {
                    String unavailableData[] = {"Remote Unavailable"};
                    if (isSRInProgress) {
                        ConnectionManager.dispatchEvent(
                                EventDispatcher.CALL_DISCONNECT, unavailableData, context);
                        ProcessEndCall();
                    } else {
                        setP2PStatus(false);
                        createPlaceCallUrl(false);
                        sendPlaceCalltoZS();
                    }
                }
                break;

                default:
                    break;
            }

        }

        @Override
        public void onAnswered() {
            Logger.debug("Call Answered by Remote Party");
            if (!isSRInProgress)
                ConnectionManager.p2pPlaced(true);

            if (isSRInProgress)
                isSRInProgress = false;

            if (!isMediaResumeInProgress) {
                ConnectionManager.dispatchEvent(EventDispatcher.CALL_ESTABLISHED, null, context);
            } else {
                isMediaResumeInProgress = false;
            }
        }

        @Override
        public void onFailed(PhoneCallListener.CallErrorCode errorCode, String errorMessage) {
            Logger.debug("Call Failed: code = " + errorCode);
            String eventData[] = {"502"};
            ConnectionManager
                    .dispatchEvent(EventDispatcher.CALL_DISCONNECT, eventData, context);
            ProcessEndCall();
        }

        public void onReceivingVideo(boolean paused) {
        }

        @Override
        public void onRemoteCallHoldStateChanged(boolean isOnHold) {
        }

        @Override
        public void onRemoteCameraMetadata(final PhoneCall.CameraType type, final PhoneCall.CameraOrientation ori) {
            ObrinexPhoneCall.CameraOrientation orientation = ObrinexPhoneCall.CameraOrientation.UNKNOWN;
            if (ori == PhoneCall.CameraOrientation.PORTRAIT_LEFT)
                orientation = ObrinexPhoneCall.CameraOrientation.PORTRAIT_LEFT;
            else if (ori == PhoneCall.CameraOrientation.PORTRAIT_RIGHT)
                orientation = ObrinexPhoneCall.CameraOrientation.PORTRAIT_RIGHT;
            else if (ori == PhoneCall.CameraOrientation.LANDSCAPE_UP)
                orientation = ObrinexPhoneCall.CameraOrientation.LANDSCAPE_UP;
            else if (ori == PhoneCall.CameraOrientation.LANDSCAPE_DOWN)
                orientation = ObrinexPhoneCall.CameraOrientation.LANDSCAPE_DOWN;

            qe_camera_orientation.add(orientation);

            ConnectionManager.dispatchEvent(EventDispatcher.REMOTE_CAMERA_ORIENTATION_CHANGED, null, context);

        }

        @Override
        public void onConferenceCallStarted() {

        }

        @Override
        public void onConferenceStateChanged(User user) {

        }

        @Override
        public void onConferenceTransferStarted() {

        }

        @Override
        public void onTypeChanged(PhoneCall.Type newType) {
            if (newType == PhoneCall.Type.VIDEO) {
                ConnectionManager.dispatchEvent(EventDispatcher.CALL_TYPE_CHANGED, "video", context);
            } else {
                ConnectionManager.dispatchEvent(EventDispatcher.CALL_TYPE_CHANGED, "audio", context);
            }
        }

        @Override
        public void onTypeChangeFailed() {

        }

        @Override
        public void onTypeChangeRequested(PhoneCall.Type requestedType) {
            mCurrentCall.acceptCallTypeChange();
        }

    }

    /**
     * Ends the current media call but leaves mCurrentCall set. resumeCallMedia later places a new
     * call to the conference server.
     */
    public void pauseCallMedia() {
        mCurrentCall.end();
    }

    /**
     * A second call makes ProcessEndCall keep foundP2PAddress and the receivers once, and makes
     * the wake-failure receiver skip ending the call.
     */
    public void setSecondCallStatus(boolean isSecond) {
        isSecondCall = isSecond;
    }

    /**
     * Places a new call of the current type to the conference address and returns it without
     * queueing it. The resume flag keeps the next onAnswered from dispatching CALL_ESTABLISHED
     * again.
     */
    public ObrinexPhoneCall resumeCallMedia() {
        isMediaResumeInProgress = true;
        ArrayList<User> userToCall = new ArrayList<User>();
        //add the shadow user in the arraylist 
        //Setup the Call
        String uId = getMCUShadowString() + "@" + (ConnectionManager.getPollServer().split(":"))[0]
                + ":" + ConnectionManager.getMCUPort();
        userToCall.add(new ObrinexCallUser(uId, remotePartyName));
        if (callType == UserConstants.VIDEO_CALL) {
            Logger.info("Setting Call type to Video");

            PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VIDEO,
                    new CallManagerPhoneCallListener());
            mCurrentCall = new ObrinexPhoneCall(phoneCall);
        } else {
            Logger.info("Setting Call type to Voice");

            PhoneCall phoneCall = mPM.placeCall(userToCall, ObrinexPhoneCall.Type.VOICE,
                    new CallManagerPhoneCallListener());
            mCurrentCall = new ObrinexPhoneCall(phoneCall);
        }
        if (mCurrentCall != null) {
            ConnectionManager.p2pPlaced(false);
        }
        return mCurrentCall;
    }

    /**
     * Reads the static session id, which INCOMING_CALL and placeCall overwrite.
     */
    public String getCallSessionId() {
        return this.chatSessionId;
    }

    public void setCallSessionId(String sessId) {
        this.chatSessionId = sessId;
    }

    public static int getCallType() {
        return callType;
    }

    /**
     * Sets which type the calls placed later use.
     */
    public void setCallType(int call_type) {
        callType = call_type;
    }

    /**
     * Clearing isRegistered makes the next outgoing call or accept log in again before it goes on.
     */
    public void logout() {
        mPM.logout();
        isRegistered = false;
    }

    /**
     * Uses the configured shadow name, or "shadow" when it is null or empty.
     */
    private String getMCUShadowString() {
        if (ConnectionManager.getMCUShadowName() != null && !ConnectionManager.getMCUShadowName().equals(""))
            return ConnectionManager.getMCUShadowName();
        else
            return "shadow";
    }

    /**
     * Turning the camera off switches the call to voice, and turning it on switches it back to
     * video. Nothing happens when no call is active.
     */
    public void setMuteCam(boolean toMute) {
        Logger.debug("Entering setForcedMuteCam with " + toMute);

        if (mCurrentCall != null) {
            if (toMute) {
                Logger.debug("Changing call to Voice call ");
                mCurrentCall.changeCallType(ObrinexPhoneCall.Type.VOICE);
            } else {
                Logger.debug("Changing call to Video call ");
                mCurrentCall.changeCallType(ObrinexPhoneCall.Type.VIDEO);
            }
        }
    }

    /**
     * Muting sets the capture volume to 0.0 and unmuting sets it to 1.0. Nothing happens when no
     * call is active.
     */
    public void setMuteMic(boolean muted) {
        if (mCurrentCall != null) {
            mCurrentCall.setAudioCaptureVolume(muted ? 0.0f : 1.0f);
        }
    }
}
