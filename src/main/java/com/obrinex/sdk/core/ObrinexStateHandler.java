/*
 * Runs a background loop that polls a server over HTTP about every 500 ms, parses each reply and
 * turns it into queued strings and dispatched events. Data flows from run through
 * sendNextPollRequest and doNetworkPoll to processPollResponse. There parsePollResponse splits the
 * XML body into zebra and server messages, and each message goes to qe and to
 * sendPollResponseEvent. parseZSresponse then tracks the server status in static fields. Broadcast
 * receivers registered in the constructor feed call requests into incomingCall. Accept and reject
 * reuse pollServer, service and pollURL as the most recent poll left them. getInstance creates the
 * single instance lazily, and stopPolling drops it.
 */
package com.obrinex.sdk.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SDKConstants;
import com.obrinex.sdk.configuration.SettingItemNames;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The purpose of this class is to handle all ObrinexState related messages. It is a singleton class
 */
public class ObrinexStateHandler extends Thread {
	/**
	 * Single instance handed out by getInstance. stopPolling sets it back to null, so the next
	 * getInstance builds a fresh, unstarted thread, since a Thread can be started only once.
	 */
	private static ObrinexStateHandler obrinexStateHandler = null;
	/**
	 * Set by zmtelAcceptCall and cleared by endCall; while true, parseCallRequest records the
	 * request but does not raise an incoming call.
	 */
	private boolean inCall = false;
	private String callToken;
	private String callType;
	/**
	 * Volatile because stopPolling writes it from another thread while the poll loop in run reads
	 * it; parseZSresponse also ignores replies once it is false.
	 */
	volatile boolean isStarted = false;
	boolean isIncoming = false;
	public static int obrinex_counter = 0;
	public static int zebra_counter=0;
	/**
	 * Receives newline-joined strings: server state, "HTTP_MESSAGE", then the message lines. Poll
	 * messages containing "EMPTY" are not added, but doNetworkPoll adds its own
	 * "disconnected/HTTP_MESSAGE/EMPTY" entry directly on failure.
	 */
	public Queue<String> qe = new ConcurrentLinkedQueue<String>();
	/**
	 * The poll thread's looper, captured in run so stopPolling can quit it from another thread.
	 */
	private volatile Looper mMyLooper;
	
	/**
	 * Static and starting as "", so the first status computed always differs and fires
	 * CONNECTION_STATUS_CHANGED; afterwards one of CONNECTED, BUSY or DISCONNECTED.
	 */
	private static String currentZSStatus = "";
	private static String nextZSStatus = "";
	
	// The amount of time to wait, in milliseconds, between sending poll requests.
	public static final long POLL_TIME = 500;
	/**
	 * Rebuilt on every poll by sendNextPollRequest and reused by sendCallCommand, so call commands
	 * carry the username, service and session of the latest poll.
	 */
	String pollURL, service, pollServer;
	private static CountDownTimer timer_polling = null;
    private static MediaPlayer mediaPlayer, mediaPlayerBleep;
    ConfigManager settings;
	/**
	 * Two clients because doNetworkPoll sets timeouts on the client's params each time: the
	 * foreground one gets 45 s, the background one 5 minutes.
	 */
	AndroidHttpClient pollHttpClient = null;
	AndroidHttpClient pollHttpClientBg = null;

	/**
	 * At most one background poll thread exists; the thread clears this field itself when its
	 * single request finishes, letting a later tick start another.
	 */
	private volatile Thread bgPollingThread = null;
	/**
	 * Passed as-is to the CLS upgrade request in sendNextPollRequest; it stays null unless some
	 * caller assigns it.
	 */
	public Handler upgradeResponseHandler = null;
	
	/**
	 * Registers three receivers against the global context; unregisterPollingThreadRecievers
	 * removes the same three, so each construction should be paired with one unregister call.
	 */
	private ObrinexStateHandler() {
		settings = ConfigManager.getInstance();
		obrinex_counter++;
	
		Logger.info("-->>----Inside ObrinexState handler and registering receivers");

		EventManager.addListener(ConnectionManager.getGlobalContext(), mZebraReceiver,
				EventDispatcher.ZEBRA_RECV);
		
		EventManager.addListener(ConnectionManager.getGlobalContext(), mObrinexWakeSuccess,
				EventDispatcher.ZENONWAKE_SUCCESS_RESULT);
		EventManager.addListener(ConnectionManager.getGlobalContext(), mObrinexWakeFail,
				EventDispatcher.ZENONWAKE_FAIL_RESULT);

	}
	
	/**
	 * Any exception from removal, such as a receiver that was never registered, is logged and
	 * swallowed, so callers can invoke this more than once.
	 */
	public void unregisterPollingThreadRecievers() {
		Logger.info("--->>>Unregistering recievers");
		try {
			EventManager.removeListener(ConnectionManager.getGlobalContext(), mObrinexWakeFail);
			EventManager.removeListener(ConnectionManager.getGlobalContext(), mObrinexWakeSuccess);
			EventManager.removeListener(ConnectionManager.getGlobalContext(), mZebraReceiver);
		}catch (Exception ex) {
			Logger.info("-->>>Error in unregistering receivers" + ex.getMessage());
		}
	}

	/**
	 * Reads the extra stored under the same key as the action name and hands that XML text to
	 * parseZebraXML.
	 */
	private BroadcastReceiver mZebraReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(EventDispatcher.ZEBRA_RECV)) {
				Logger.info("--BOOM new zebra event number--" + zebra_counter + " Thread ID: " + Thread.currentThread().getId());
				Bundle b = intent.getExtras();
				parseZebraXML(b.getString(EventDispatcher.ZEBRA_RECV));
			}
		}
	};
		
	/**
	 * The extra is a colon-separated call request string, decoded by parseCallRequest.
	 */
	private BroadcastReceiver mObrinexWakeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(EventDispatcher.ZENONWAKE_SUCCESS_RESULT)) {
            	Logger.info("-->>-----zenonwake event recieved");
                Bundle b = intent.getExtras();
                parseCallRequest(b.getString(EventDispatcher.ZENONWAKE_SUCCESS_RESULT));
			}
        }
    };
    
    private BroadcastReceiver  mObrinexWakeFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals(EventDispatcher.ZENONWAKE_FAIL_RESULT)) {
			}
        }
    };

	/**
	 * Requires callType to have been set by a call request first; for example "video" gives true
	 * and "voice" gives false.
	 */
	public boolean isVideoCall() {
		return callType.endsWith("video");
	}

	// Unregisters current polling thread with ZS
	private void unregisterUser(String zsurl) {
		// Builds an unregister URL on the /zmobile2/ path of the given server. The Handler only
		// logs, so the outcome changes no state. The no-argument Handler binds to the calling
		// thread's Looper, so the caller's thread must have one.
		String unregisterCommand = zsurl + "/zmobile2/?comm=unregister&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&username=" + ConnectionManager.getDyanmicUsername() + "&sessionid=" + ConnectionManager.getSessionId();

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				String[] commandResponse;
				Logger.debug("Received HTTP Poll Response with Message: " + message.what);
				switch(message.what) {
					case HttpConnection.DID_START:
						Logger.debug("Starting HTTP JSInterface Get Connection");
						break;
					case HttpConnection.DID_SUCCEED:
						Logger.debug("Received HTTP Get Response in JSInterface");
						commandResponse = (String[])message.obj;
						for(int i = 0 ; i < commandResponse.length; i++) {
							Logger.error(i + "::" + commandResponse[i]);
						}
						break;
					case HttpConnection.DID_ERROR: 
						Logger.debug("received HttpConnection Error");
						break;
				}
			}
		};
		ConnectionManager.httpGetConnection(unregisterCommand, handler);



		Logger.info("UNREGISTER:" + unregisterCommand);
	}


	/**
	 * Builds four lines: state, "HTTP_MESSAGE", "ZEBRA" and the zebra XML. The event array is
	 * built directly rather than split, so newlines inside the XML stay in element 3.
	 * sendPollResponseEvent then sees "ZEBRA" at index 2 and dispatches ZEBRA_RECEIVED with that
	 * XML.
	 */
	private void processIndividualZebraMessage(String zsState, String zebra) {
		String strResponse = "";
		
		// Server state
		StringBuilder sb = new StringBuilder();
		sb.append(zsState);
		// HTTP message
		sb.append("\nHTTP_MESSAGE");
		// ZEBRA
		sb.append("\n" + "ZEBRA");
		// Zebra
		sb.append("\n" + zebra);
		strResponse = sb.toString();

		// Push the message to the queue
		if (!strResponse.contains("EMPTY")) {
			Logger.info("Pushing " + strResponse);
			qe.add(strResponse);

		} else {
			Logger.info("No HTTP ZEBRA received - No need to push to queue");
		}

		if (strResponse != null) {
			String[] pollURLResponse = {zsState, "HTTP_MESSAGE", 
				"ZEBRA", zebra};
			sendPollResponseEvent(pollURLResponse);
		}
	}

	/**
	 * Lines are state, "HTTP_MESSAGE", name, the value if present, then each data item, and the
	 * result is split back on newlines. Example: name "cmd", value "SHOWDTMF", data ["5"] gives
	 * ["waiting","HTTP_MESSAGE","cmd","SHOWDTMF","5"], and index 3 triggers SHOW_DTMF. With a null
	 * value the first data item moves to index 3.
	 */
	private void processIndividualServerMessage(String zsState,
			String messageName, String messageValue,
			ArrayList<String> cmdData) {
		String strResponse = "";

		StringBuilder sb = new StringBuilder();
		// Server state
		sb.append(zsState);
		// HTTP message
		sb.append("\nHTTP_MESSAGE");
		// message
		sb.append("\n" + messageName);

		// commandValue
		if (messageValue != null) {
			sb.append("\n" + messageValue);
		}
			
		// all command data
		if (cmdData != null) {
			for (int j = 0; j < cmdData.size(); j++) {
				sb.append("\n" + cmdData.get(j));
			}
		}

		strResponse = sb.toString();
		// Push the message to the queue
		if (!strResponse.contains("EMPTY")) {
			Logger.info("Pushing " + strResponse);
			qe.add(strResponse);

		} else {
			Logger.info("No HTTP ZEBRA received - No need to push to queue");
		}
		
		if (strResponse != null) {
			String[] pollURLResponse = strResponse.split("\n");
			sendPollResponseEvent(pollURLResponse);
		}
	}

	/**
	 * Needs at least four elements. The first chain fires at most one event: the first match in
	 * the order shown, tested on element 3, except TEXTMESSAGE, which is tested on element 2.
	 * MCUDISCONNECT is an exact case-insensitive match; the rest are case-sensitive substring
	 * matches. The second chain is independent, so one array can fire an event from each chain.
	 */
	private void sendPollResponseEvent(String[] pollURLResponse) {
		if(pollURLResponse !=null && pollURLResponse.length > 3) {
		 if (pollURLResponse[3].equalsIgnoreCase("MCUDISCONNECT")) {
			 Logger.info("Received MCUDISCONNECT");
			 EventManager.dispatchEvent
			 (EventDispatcher.MCUDISCONNECT, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[3].contains("SERVER_REDIRECT")) {
			 Logger.info("Received SERVER_REDIRECT");
			 EventManager.dispatchEvent
			 (EventDispatcher.SERVER_REDIRECT, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[3].contains("multi_line_state")) {
			 Logger.info("Received MULTI_LINE_STATE");
			 EventManager.dispatchEvent
			 (EventDispatcher.MULTI_LINE_STATE, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[3].contains("CLIENT_LOAD_WEB_PAGE")) {
			 Logger.info("Received CLIENT_LOAD_WEB_PAGE");
			 EventManager.dispatchEvent
			 (EventDispatcher.CLIENT_LOAD_WEB_PAGE, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[3].contains("CLIENT_CLOSE_WEB_PAGE")) 
		 {
			 Logger.info("Received CLIENT_CLOSE_WEB_PAGE");
			 EventManager.dispatchEvent
			 (EventDispatcher.CLIENT_CLOSE_WEB_PAGE, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[2].contains("TEXTMESSAGE")) {
			 Logger.info("Received TEXTMESSAGE");
			 EventManager.dispatchEvent
			 (EventDispatcher.TEXTMESSAGE, pollURLResponse, ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[3].contains("sendSms")) {
			 Logger.info("Received SendSms");
			 EventManager.dispatchEvent
			 (EventDispatcher.SENDSMS, pollURLResponse, ConnectionManager.getCurrentContext());
		 }
		 else if (pollURLResponse[3].contains("SHOWDTMF")) {
			 Logger.info("Received SHOW_DTMF");
			 EventManager.dispatchEvent
			 (EventDispatcher.SHOW_DTMF, pollURLResponse, ConnectionManager.getCurrentContext());
		 }

		 		 
		 // Exact match on the message name at index 2; ZEBRA and ZENONWAKE pass only element 3,
		 // while ZENONWAKEFAIL passes the whole array.
		 if (pollURLResponse[2].equals("ZEBRA")) {
			 Logger.info("Received ZEBRA");
			 EventManager.dispatchEvent
			 (EventDispatcher.ZEBRA_RECEIVED, pollURLResponse[3], ConnectionManager.getCurrentContext());
		 }
		 
		 else if (pollURLResponse[2].equals("ZENONWAKE")) {
			 Logger.info("-->>-ObrinexWake Recieved");
			 EventManager.dispatchEvent
			 (EventDispatcher.ZENONWAKE_SUCCESS, pollURLResponse[3], ConnectionManager.getCurrentContext());
		 }else if (pollURLResponse[2].equals("ZENONWAKEFAIL")) {
			 EventManager.dispatchEvent
			 (EventDispatcher.ZENONWAKE_FAIL, pollURLResponse, ConnectionManager.getCurrentContext());
		 }
		}
	}

	/**
	 * Expects element 0 to be the server state and element 1 the XML body on a single line; later
	 * lines are not read here. Zebra messages are handled before server messages, each in document
	 * order. A "disconnected" state then raises CONNECTION_LOST, and parseZSresponse runs for
	 * every reply.
	 */
	private void processPollResponse(String[] pollURLResponse) {
		String urlResStr = Arrays.toString(pollURLResponse);
		Logger.info("Final poll URL response ***********" + urlResStr);
		
		if (!pollURLResponse[1].equals("EMPTY")) {
			PollResponseFields responseData = 
				parsePollResponse (pollURLResponse[1]);
			
			if (responseData != null) {
				for (int i = 0; i < responseData.getZebraMessages().size(); i++) {
					processIndividualZebraMessage(pollURLResponse[0], 
							responseData.getZebraMessages().get(i));
				}
				
				for (int i = 0; i < responseData.getServerMessages().size(); i++) {					
					processIndividualServerMessage(pollURLResponse[0],
							responseData.getServerMessages().get(i).getCommandName(), 
							responseData.getServerMessages().get(i).getCommandValue(),
							responseData.getServerMessages().get(i).getCommandData());
				}
			}
		}
		if (pollURLResponse == null || pollURLResponse[0].equals("disconnected"))
			EventManager.dispatchEvent
				 (EventDispatcher.CONNECTION_LOST, pollURLResponse, ConnectionManager.getCurrentContext());
		Logger.info("<<-->>calling parsezsresponse");
		parseZSresponse(pollURLResponse);
	}
	
	@Override
	public void run() {
		// The loop exits only through isStarted. An interrupt that lands in the sleep is cleared
		// by the caught InterruptedException, and Thread.interrupted clears the flag too. After
		// the loop, Looper.loop blocks until stopPolling quits the looper.
		isStarted = true;
		Looper.prepare();
		// Kept at once, so a stopPolling during the loop below can quit it before it runs.
		mMyLooper = Looper.myLooper();
		
		// Both clients must exist before the first poll; stopPolling closes them.
		pollHttpClient = AndroidHttpClient.newInstance("OBRINEX_POLLER");
		pollHttpClientBg = AndroidHttpClient.newInstance("OBRINEX_POLLER_BG");
		
		while (isStarted && !Thread.interrupted()) {			
			sendNextPollRequest(null);
			
			try {
				Thread.sleep(POLL_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		Looper.loop();
	}
	
	
	private void sendNextPollRequest(Handler handler) {
		Logger.info("<<-->>pollThread running");
		pollServer = ConnectionManager.getPollServerWithProtocol();

		// Set the service name
		service = "/zmobile3/?";
		String command = service + "comm=getData&";

		// A millisecond timestamp makes each request number distinct; replies flagged DUPLICATE
		// are dropped in doNetworkPoll.
		long req_num = System.currentTimeMillis();
		
		// Check if the poll switching has been triggered. If so send unregister command
		// to old server
		if (ConnectionManager.getZSSwitchStatus()) {
			// SEND UNREGISTER COMMAND TO OLD ZS
			unregisterUser(ConnectionManager.getLastPollServerWithProtocol());
			
			// SEND CALL COMMAND TO NEW ZS
			pollURL = "username=" + ConnectionManager.getDyanmicUsername() + 
			"&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +	
			"&sessionid=" + ConnectionManager.getSessionId() 
			+ "&nextState=CALL"
			;
			
			ConnectionManager.setZSSwitchStatus(false);
		} else {
			pollURL = "username=" + ConnectionManager.getDyanmicUsername() + 
			"&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() +	
			"&sessionid=" + ConnectionManager.getSessionId() 
			;
		}
		
		String url = pollServer + command + pollURL + "&requestNumber=" + req_num;
		
		//if any activity of obrinex is running in the foreground then send HTTP message as it is else send the message with priority set as background
		ActivityManager am = (ActivityManager) ConnectionManager.getActivityContext().getSystemService(Context.ACTIVITY_SERVICE);
		// Compares the package of the top task with this app's package, which requires a non-null
		// activity context.
		List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
		ComponentName topActivity = taskInfo.get(0).topActivity;
		if(!ConnectionManager.getActivityContext().getPackageName().equalsIgnoreCase(topActivity.getPackageName())) {
			url += "&priority=BG";
			
			// Create a new background thread if one hasnt been created already
			if (bgPollingThread == null) {
				final String bgPollURL = url;
				bgPollingThread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						doNetworkPoll(bgPollURL, true);
						Thread.currentThread().interrupt();
						bgPollingThread = null;
					}
				});
				bgPollingThread.start();
			}
		} else {
			// Make sure the BG poll thread has been interrupted
			if (bgPollingThread != null && !bgPollingThread.isInterrupted()) {
				Logger.info("<<-->>Interrupting BG Poll thread");
				bgPollingThread.interrupt();
			}
			
			Logger.info("<<-->>Polling in FG");
			doNetworkPoll(url, false);
		}
		
		Logger.info("CLS Poll: lastCLSPollTime - "+ Utility.lastClsPollTime);
		Logger.info("CLS Poll: "+  (System.currentTimeMillis() -  Utility.lastClsPollTime));
		// If a timeout has occurred perform a CLS poll
		if ((System.currentTimeMillis() -  Utility.lastClsPollTime) > (Long.parseLong(settings.get(SettingItemNames.settings_cls_poll_interval.toString()).toString()) * 60L * 1000L)){
			Utility.prepareAndSendUpgradeZebraToCLS(settings.get("settings_appMajorVersion").toString(), 
					             settings.get("settings_appMinorVersion").toString(), upgradeResponseHandler);
			Utility.lastClsPollTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Convenience method to perform a poll
	 * @param url
	 */
	private void doNetworkPoll(String url, boolean isBgPolling) {
		HttpResponse response;
		Logger.info("URL is :" + url);

		AndroidHttpClient pollClient = null;
		
		if (isBgPolling) {
			pollClient = pollHttpClientBg;
			
			// Set the long connection/socket timeout
			HttpConnectionParams.setConnectionTimeout(pollClient.getParams(), 5 * 60 * 1000);
			HttpConnectionParams.setSoTimeout(pollClient.getParams(), 5 * 60 * 1000);
		} else {
			pollClient = pollHttpClient;
			
			// Set the short connection/socket timeout
			HttpConnectionParams.setConnectionTimeout(pollClient.getParams(), 45 * 1000);
			HttpConnectionParams.setSoTimeout(pollClient.getParams(), 45 * 1000);
		}
		
		// Turns off the Expect: 100-continue handshake so the request is sent without waiting for
		// a 100 response.
		pollClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		

		try {
			Logger.debug("HTTP Poll Request made");
			
			long tStart = System.currentTimeMillis();
			response = pollClient.execute(new HttpGet(url));

			long tFinish = System.currentTimeMillis();
			Logger.debug("HTTP Poll Request completed in " + ((tFinish - tStart)/1000) + " seconds");
			
			if(response == null) {
				Logger.debug("HTTP Poll Response is null");
				return;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String result = "";
			String line;

			while ((line = br.readLine()) != null) {
				result += line + "\n";
			}

			Logger.debug("post result: " + result);

			// An empty body processes nothing and leaves the server status unchanged.
			if (!result.equals("")) {
				// Drops the final "\n" added by the read loop: "waiting\n<r/>\n" becomes
				// "waiting\n<r/>", which splits into ["waiting","<r/>"].
				result = result.substring(0, (result.length() - 1));
				String[] pollURLResponse = result.split("\n");
				
				//Received Duplicate request Dntr parse it
				if(!pollURLResponse[1].contains("DUPLICATE")) {
					processPollResponse(pollURLResponse);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			// Obrinex server state
			synchronized (this) {
				nextZSStatus = "DISCONNECTED";
				if (!currentZSStatus.equals(nextZSStatus)) {					
					Logger.info("Sending the event for ZS state " + nextZSStatus);
					EventManager.dispatchEvent(EventDispatcher.CONNECTION_STATUS_CHANGED, nextZSStatus, ConnectionManager.getCurrentContext());
				}
				currentZSStatus = nextZSStatus;
				StringBuilder sb = new StringBuilder();
				// Server state
				sb.append("disconnected");
				// HTTP message
				sb.append("\nHTTP_MESSAGE");
				// EMPTY
				sb.append("\n" + "EMPTY");
				
				String strResponse = sb.toString();
				// Push the message to the queue
				Logger.info("Pushing " + strResponse);
				qe.add(strResponse);
			}
		}
		
	}
	/**
	 * Maps "waiting" to CONNECTED and "busy" to BUSY; "disconnected" and every other value map to
	 * DISCONNECTED. On a change it dispatches the new status, and on entering CONNECTED it reports
	 * microphone and camera availability as VOICE and VIDEO through a setContactableFlags zebra.
	 */
	private synchronized void parseZSresponse(String[] pollURLResponse) {
		Logger.info("*****************Entering parseZSresponse 1");
		
		if (!isStarted) {
			return;
		}
		
		
		Logger.info("***********parseZSresponse: pollURLResponse[0]: " + pollURLResponse[0]);		
		if (pollURLResponse[0].equals("waiting")) {
			nextZSStatus = "CONNECTED";
		} else if (pollURLResponse[0].equals("busy")) {
			nextZSStatus = "BUSY";
		} else if (pollURLResponse[0].equals("disconnected")) {
			nextZSStatus = "DISCONNECTED";
		} else {
			nextZSStatus = "DISCONNECTED";
		}
		
		Logger.info("parseZSresponse: currentZSStatus = " + currentZSStatus);
		Logger.info("parseZSresponse: nextZSStatus = " + nextZSStatus);
		
		if (!currentZSStatus.equals(nextZSStatus)) {					
			Logger.info("Sending the event for ZS state " + nextZSStatus);
			EventManager.dispatchEvent(EventDispatcher.CONNECTION_STATUS_CHANGED, nextZSStatus, ConnectionManager.getCurrentContext());
			if(nextZSStatus.equals("CONNECTED")) {
				Zebra setContactableZebra = new Zebra(ConnectionManager.getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.apps.OnCallOperator#setContactableFlags");
				String isCamAvailable = "false";
				String isMicAvailable = "false";
				PackageManager packageManager = ConnectionManager.getActivityContext().getPackageManager();
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
					isCamAvailable = "true";
				} 
				if (packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)){
					isMicAvailable = "true";
				}
				setContactableZebra.setZEventKeyValue("VOICE", isMicAvailable);
				setContactableZebra.setZEventKeyValue("VIDEO", isCamAvailable);
				Handler handler = new Handler() {
			
					@Override
					public void handleMessage(Message message) {
						Logger.debug("Received HTTP Poll Response with Message: " + message.what);
						switch(message.what) {
							case HttpConnection.DID_START:
								Logger.debug("Starting setContactableZebra Get Connection");
								break;
							case HttpConnection.DID_SUCCEED:
								Logger.debug("Received HTTP Get Response in setContactableZebra");
							case HttpConnection.DID_ERROR: 
								Logger.debug("received HttpConnection Error");
								break;
						}
					}
				};
				ConnectionManager.sendZebratoCLS(setContactableZebra,handler);
			}
			
		}
		// Only a direct DISCONNECTED to BUSY transition ends the current call.
		if (currentZSStatus.equals("DISCONNECTED") && nextZSStatus.equals("BUSY")) {
			CallManager.getInstance().endCall();
		} 
		currentZSStatus = nextZSStatus;
	}
	
    /**
     * Needs at least eleven colon-separated fields; index 0 is never read. Example:
     * "x:bob:tok:video:..." stores callToken "tok" and callType "video". incomingCall is raised
     * only when no call is active.
     */
    private void parseCallRequest(String stringCallRequest) {
    	String[] callParams = stringCallRequest.split(":");
        for (int i = 0; i < callParams.length; i++) {
            Logger.error(i + "::" + callParams[i]);
        }
        /*  Call request parameters:
     *  1 - caller ID
     *  2 - call token
     *  3 - call type
     *  Contact details
     *  4 - ID
     *  5 - Name
     *  6 - Type
     *  7 - Address
     *  Call parameters
     *  8 - VideoCodec
     *  9 - AudioCodec
     *  10 - maxbr
     */
        String caller = callParams[1];
        callToken = callParams[2];
        callType = callParams[3];
        String callContactId = callParams[4];
        String callContactName = callParams[5];
        String callContactType = callParams[6];
        String callContactAddress = callParams[7];
        String callVideoCodec = callParams[8];
        String callAudeoCodec = callParams[9];
        String callMaxbr = callParams[10];
        if(!inCall) { 
        	incomingCall(callToken, callType);	        		
        }   
    }
    
	/**
	 * A "TV" token records the call type and incoming flag but returns before CallManager is told,
	 * so no INCOMING_CALL message is sent.
	 */
	private void incomingCall(String callToken, String call_Type) {
		Logger.info("---->>Incoming call------");
		isIncoming = true;
		callType = call_Type;
		if (callToken.equals("TV")) {
			// TV call, no user interaction required
			return;
		} 
			ConnectionManager.setCallType(call_Type);
			CallManager.getInstance().sendEmptyMessage(SDKConstants.INCOMING_CALL);
		}
    
	/**
	 * Does nothing when no bleep player is held.
	 */
	public static void stopImBleep(){
		if (mediaPlayerBleep != null) {
			mediaPlayerBleep.stop();
			mediaPlayerBleep= null;
		}
	}

	/**
	 * Marks a call as active so later call requests are ignored until endCall. "%23" is the URL
	 * encoding of '#', so a null line becomes "ACCEPT#1" on the server.
	 */
	public void zmtelAcceptCall(String lineNum) {
		inCall = true;
		Logger.info("-----INSIDE ZMTELACCEPTCALL() lineNum is*******"+lineNum);
		if (lineNum == null)
			lineNum = "1";
		String command = 
			"comm=zsmessage&command=ZENONWAKERESPONSE&value=ACCEPT%23"+lineNum;
		sendCallCommand(command);
	}
	
	private void sendCallCommand(String command) {
		String commandURL = pollServer + service + pollURL + "&" + command;
		Logger.error("URL is :" + commandURL);

		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message message) {
				String[] commandResponse;
				Logger.debug("Received HTTP Poll Response with Message: " + message.what);
				switch(message.what) {
					case HttpConnection.DID_START:
						Logger.debug("Starting HTTP JSInterface Get Connection");
						break;
					case HttpConnection.DID_SUCCEED:
						Logger.debug("Received HTTP Get Response in JSInterface");
						commandResponse = (String[])message.obj;
						for(int i = 0 ; i < commandResponse.length; i++) {
							Logger.error(i + "::" + commandResponse[i]);
						}
						break;
					case HttpConnection.DID_ERROR: 
						Logger.debug("received HttpConnection Error");
						break;
				}
			}
		};
		ConnectionManager.httpGetConnection(commandURL, handler);
}

	/**
	 * A SERVER_REDIRECT stores destination and type and, if an outgoing call is pending, logs out,
	 * logs in to the media server with the pending intent and clears the flag. A zenonwake or
	 * zenonwake2 command with a callToken raises incomingCall only for type VIDEO or VOICE,
	 * case-insensitively, without checking inCall.
	 */
	void parseZebraXML(String stringParseZebraXML) {

			Zebra zeb = new Zebra();
			zeb = zeb.ParseZEBRAMessage(stringParseZebraXML);
				
			if (zeb != null) {
				if (zeb.getEventType().equalsIgnoreCase("CONTACTS_UPDATE")) {
				}
				
				if (zeb.getEventType().equalsIgnoreCase("CONTACT_PROP_UPDATE")) {
					Logger.info("Found CONTACT_PROP_UPDATE");
				} else {
					Logger.info("Not Found CONTACTS_PROP_UPDATE");
				}
				
				if (zeb.getEventType().equalsIgnoreCase("SERVER_REDIRECT")) {
					ConnectionManager.setstrDial(zeb.getZEventKeyValue("destination"));
					ConnectionManager.setCallType(zeb.getZEventKeyValue("type"));
					Logger.info("Pending place call Status:\n" + ConnectionManager.getPendingPlaceCallStatus());
					Logger.info("chatSessId:\n" + CallManager.getInstance().getCallSessionId());
					if(ConnectionManager.getPendingPlaceCallStatus()) {
						Logger.info("Sending Pending PlaceCall\n");
						CallManager.getInstance().logout();
						CallManager.getInstance().loginToMediaServer(CallManager.pendingIntentOutgoing, true, true, "");
						ConnectionManager.setPendingPlaceCallStatus(false);
					} else {
						Logger.info("Not Sending Pending PlaceCall\n");
					}
				}

				if (zeb.getZEventKeyValue("command") != null) {
					if (zeb.getZEventKeyValue("command").equals("zenonwake") || zeb.getZEventKeyValue("command").equals("zenonwake2")) {
						if(zeb.getZEventKeyValue("callToken") != null) { 
							Logger.info("----CALLING INCOMINGCALL ");
							callToken = zeb.getZEventKeyValue("callToken") ;						
							ConnectionManager.setIncomingCallZebra(zeb);
							String call_type = zeb.getZEventKeyValue("type");
							Logger.info("call_type is" + call_type) ;
							if (call_type.equalsIgnoreCase("VIDEO")) {
									incomingCall(callToken, "video");	
							}
							else if(call_type.equalsIgnoreCase("VOICE"))
	        				{
								incomingCall(callToken, "voice");
	        				}
						}
					} 
				}
			} else {
				Toast.makeText(ConnectionManager.getActivityContext(), "Invalid Network Message received", Toast.LENGTH_LONG ).show();
			}
	}

	/**
	 * Always sends the unregister, even when the thread is not running. isStarted is cleared
	 * before interrupt because the poll loop swallows interrupts during its sleep. Quitting the
	 * looper lets run return once the loop ends.
	 */
	public void stopPolling() {
		Logger.info("-->>Inside stoppolling-");

		unregisterUser(ConnectionManager.getPollServerWithProtocol());
		if (isAlive()) {
			isStarted = false;
			pollHttpClient.close();
			pollHttpClientBg.close();
			if (timer_polling != null) {
				timer_polling.cancel();
			}
			Logger.info("-->>Inside stoppolling-Step 1");
			if (bgPollingThread != null && !bgPollingThread.isInterrupted()) {
				bgPollingThread.interrupt();
				bgPollingThread = null;
			}
			interrupt();
			Logger.info("-->>Inside stoppolling-Step 2");
			obrinexStateHandler = null;
			if (mMyLooper != null)
				mMyLooper.quit();
		}
		Logger.info("-->>obrinexStateHandler is"+obrinexStateHandler);
	}
	
	
	public void endCall() {
		inCall = false;
	}

	/**
	 * Returns an unstarted thread the first time; the caller must start it. A new instance after
	 * stopPolling registers its receivers again.
	 */
	public static synchronized ObrinexStateHandler getInstance() {
		if (obrinexStateHandler == null) {
			obrinexStateHandler = new ObrinexStateHandler();
		}
		return obrinexStateHandler;
	}

	
	/**
	 * Sends a FAIL response on the same command path as accept and leaves inCall unchanged.
	 */
	public void rejectCall() {
        String command = "comm=zsmessage&command=ZENONWAKERESPONSE&value=FAIL";
		sendCallCommand(command);
	}
	
	public String getCallToken() {
		return callToken;
	}
	
	public void setCallToken(String token) {
		callToken = token;
	}
	
	public boolean isIncomingCall() {
		return isIncoming;
	}
	
	public void setIncomingCallStatus(boolean status) {
		isIncoming = status;
	}
	
	public boolean isStarted() {
		return isStarted;
	}
	
	public class SMSDetails {
		private int mNumContacts;
		private ArrayList<String> mContactList; 
		private String mMessage;
		
		public void setNumContacts(int num_contacts) {
			this.mNumContacts = num_contacts;
		}
		
		public void setContactList(ArrayList<String> contact_list) {
			this.mContactList = contact_list;
		}
		
		public void setMessage(String message_string) {
			this.mMessage = message_string;
		}
		
		public int getNumContacts() {
			return this.mNumContacts;
		}
		
		public ArrayList<String> getContactList() {
			return this.mContactList;
		}
		
		public String getMessage() {
			return this.mMessage;
		}
	}
	
	/**
	 * Filled by parsePollResponse in document order; both lists start empty and are never null.
	 */
	public class PollResponseFields {
		private ArrayList<String> zebra_messages = new ArrayList<String>();
		private ArrayList<PollServerMessageFields> server_messages = new ArrayList<PollServerMessageFields>();
		
		public void addZebraMessage (String zebraMessage) {
			this.zebra_messages.add(zebraMessage);
		}
		
		public void addServerMessage (PollServerMessageFields serverMessageFields) {
			this.server_messages.add(serverMessageFields);
		}
		
		public ArrayList<String> getZebraMessages() {
			return this.zebra_messages;
		}
		
		public ArrayList<PollServerMessageFields> getServerMessages() {
			return this.server_messages;
		}
	}
	
	public class PollServerMessageFields {
		private String commandName;
		private String commandValue;
		private ArrayList<String> commandData;
		
		public void setCommandName(String cmdName) {
			this.commandName = cmdName;
		}
		
		public void setCommandValue(String cmdValue) {
			this.commandValue = cmdValue;
		}
		
		/**
		 * The list is created on the first add, so getCommandData returns null for a message with
		 * no data siblings; processIndividualServerMessage checks for that.
		 */
		public void addCommandData(String cmdData) {
			if (this.commandData == null) {
				this.commandData = new ArrayList<String>();
			}
			this.commandData.add(cmdData);
		}
		
		public String getCommandName() {
			return this.commandName;
		}
		
		public String getCommandValue() {
			return this.commandValue;
		}
		
		public ArrayList<String> getCommandData() {
			return this.commandData;
		}
		
	}
	
	/**
	 * Returns null for null input, a parser setup failure or unparseable XML. Both a "zebras" and
	 * a "server_messages" descendant must exist, since item(0) of each is used directly. Each
	 * element child of the first zebras element becomes one serialized zebra message. In server
	 * messages, each child's first child gives the name and text, and the following siblings give
	 * data. Example: <m><cmd>SHOWDTMF</cmd><d>5</d></m> gives cmd, SHOWDTMF and ["5"].
	 */
	private PollResponseFields parsePollResponse(String pollResponse) {
		PollResponseFields pollRespData = new PollResponseFields();
		Document doc = null;

		if(pollResponse == null) {
			return null;
		}
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Reject DOCTYPE declarations so no external entities get resolved
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// Fallback when the parser lacks the DOCTYPE feature: entity references are left
			// unexpanded.
			dbf.setExpandEntityReferences(false);
		}

		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
			return null;
		}				

		try {
			Logger.info("Polling response message is " + pollResponse + "size is " + pollResponse.getBytes());
			ByteArrayInputStream bs = new ByteArrayInputStream(pollResponse.getBytes());			
			Logger.info("bs: " + bs);
			doc = db.parse(bs);
			Logger.info("doc: " + doc);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		Element root = doc.getDocumentElement();
		
		
		NodeList zebras = root.getElementsByTagName("zebras");
		NodeList serverMessages = root.getElementsByTagName("server_messages");
		Logger.info("zebras length is" + zebras.getLength());
		Logger.info("serverMessages length is" + serverMessages.getLength());

			int i = 0;
			// Every child element is serialized and queued as one zebra message.
			NodeList zebraNodes = zebras.item(i).getChildNodes();//child nodes of the first zebras element
			Logger.info("zebraNodes length is"+zebraNodes.getLength());
			if(zebraNodes != null && zebraNodes.item(0) != null) {
				for (i = 0; i < zebraNodes.getLength(); i++) {
					// Skips whitespace and other non-element children between zebra elements.
					if (zebraNodes.item(i).getNodeType() != Node.ELEMENT_NODE)
						continue;
					String keyName = zebraNodes.item(i).getNodeName();
					String keyValue = zebraNodes.item(i).getNodeValue();
					Logger.info("zebras keyName: " + keyName);
					Logger.info("zebras keyValue: " + keyValue);
					
					if (keyValue == null &&
							zebraNodes.item(i).getFirstChild() != null) {
						keyValue = 
							zebraNodes.item(i).getFirstChild().getNodeValue();
					}

					// The whole element, tags included, becomes the message text that later
					// reaches ZEBRA_RECEIVED.
					String zebra_string = nodeToString(zebraNodes.item(i));
					Logger.info("zebras keyValue: " + zebra_string);
					
					if (zebra_string != null) {
						pollRespData.addZebraMessage(zebra_string);
					} else {
						Logger.info("zebras keyValue is null ");
					}
		
				}
			}

				i = 0;
				Logger.info("serverMessages.item(0):\n " + nodeToString(serverMessages.item(0)));
				NodeList serverMessageNodes = serverMessages.item(i).getChildNodes();
				Logger.info("serverMessageNodes length is " + serverMessageNodes.getLength());
				Logger.info("serverMessageNodes:\n " + nodeToString(serverMessageNodes.item(0)));
				
				if(serverMessageNodes != null && serverMessageNodes.item(0) != null) {
					for (i = 0; i < serverMessageNodes.getLength(); i++) {
						Node child = serverMessageNodes.item(i);
						// Children with no content are skipped. A whitespace text node placed
						// before the first element would be taken as the command name "#text", so
						// messages are expected without whitespace between elements.
						if (child != null &&
							child.getFirstChild() != null) {
							PollServerMessageFields msgFields = new PollServerMessageFields();
							
							Logger.info("child.getFirstChild().getNodeName(): " + child.getFirstChild().getNodeName());
							Logger.info("child.getFirstChild().getNodeValue(): " + child.getFirstChild().getNodeValue());								
							
							String keyValue = child.getFirstChild().getNodeValue();
							
							if (keyValue == null &&
									child.getFirstChild().getFirstChild() != null) {
									keyValue = 
										child.getFirstChild().getFirstChild().getNodeValue();
								}
							
							Logger.info("keyValue: " + keyValue);
							msgFields.setCommandName(child.getFirstChild().getNodeName());
							msgFields.setCommandValue(keyValue);

							Node next = child.getFirstChild().getNextSibling();
							
							while (next != null){
							  Logger.info("next keyName: " + next.getNodeName());
							  Logger.info("next keyValue: " + next.getNodeValue());

							  String keyValue1 = next.getNodeValue();
								if (keyValue1 == null &&
										next.getFirstChild() != null) {
										keyValue1 = 
											next.getFirstChild().getNodeValue();
									}
								
								Logger.info("keyValue1: " + keyValue1);
								msgFields.addCommandData(keyValue1);
							  
							  // Walks every following sibling of the command element, so each one
							  // adds exactly one data entry, which may be null.
							  if (next.getNextSibling() == null) {
								  break;
							  }
							  
							  next = next.getNextSibling();
							}

				
							pollRespData.addServerMessage(msgFields);
						}
	
				}
				
				}

		return pollRespData;
	}
	
	/**
	 * Serializes a node with an identity transform, keeping the XML declaration and adding no
	 * indentation. On a transform error it returns whatever was written, possibly "".
	 */
	private static String nodeToString(Node node) {
        StringWriter sw = new StringWriter();
        try {
          Transformer t = TransformerFactory.newInstance().newTransformer();
          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
          t.setOutputProperty(OutputKeys.INDENT, "no");
          t.transform(new DOMSource(node), new StreamResult(sw));
        } catch (TransformerException te) {
          System.out.println("nodeToString Transformer Exception");
        }
        return sw.toString();
      }

}
