/*
 * Holds the SDK's connection state in static fields and handles the exchanges with the CLS server:
 * locating it, logging in and out, and sending Zebra messages, chat, DTMF and place-call requests.
 * Login runs locateZAS, and locateSNG for gateway logins, as blocking HTTP on the calling thread.
 * loginToCLSAfterLocate then stores the CLS address, and loginToCLS posts the login Zebra and
 * copies the session, username, poll server and media values from the reply into static fields.
 * Later requests build their URLs from those fields, so they depend on a successful login having
 * run first. Results reach the app as LOGIN and LOGOUT events through one shared dispatcher, and
 * asynchronous requests report DID_START, DID_SUCCEED and DID_ERROR to a Handler.
 */
package com.obrinex.sdk.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.obrinex.sdk.configuration.ConfigManager;
import com.obrinex.sdk.configuration.SettingItemNames;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * The Class ConnectionManager.
 */
public class ConnectionManager extends EventDispatcher {

	/** The obrinex state handler. */
	public static ObrinexStateHandler obrinexStateHandler = null;
	
	/** The Constant HTTP_STRING. */
	private static final String HTTP_STRING = "http://";
	
	/** The Constant HTTPS_STRING. */
	private static final String HTTPS_STRING = "https://";
	
	/** The global context. */
	private static Context globalContext = null;
	
	/** The current context. */
	private static Context currentContext;
	
	/** The activity context. */
	private static Context activityContext;

	/** The SMS result receivers that the latest sendSMS registered. */
	private static BroadcastReceiver smsSentReceiver, smsDeliveredReceiver;
	
	/** The session id. */
	private static String sessionId ;
	
	/** The last poll server. */
	private static String lastPollServer;
	
	/** The poll server. */
	private static String pollServer;
	
	/** The dynamic username. */
	private static String dynamicUsername ;
	
	/** The na user. */
	private static String naUser;
	
	/** The vid. */
	private static String vid ;
	
	/** The openfire. */
	private static String openfire = null;
	
	/** The call_ type. */
	private static String call_Type = null;
	
	/** The str_dial. */
	private static String str_dial = null;

	/**
	 * Media values copied from the login reply; they keep these defaults until a login succeeds,
	 * and each login overwrites them, with null if the reply lacks the key.
	 */
	private static String media_stun_server = "";
	private static String media_stun_port = "";
	/**
	 * Starts as "true", so sip_domain_name is filled only after a login reply explicitly says
	 * "false"; otherwise it keeps its previous value.
	 */
	private static String is_domain_om = "true";
	private static String sip_domain_name = "";
	private static String media_login_api_name = "";
	private static String video_resolution = "";
	
	/** The call_id. */
	private static int call_id = -1;
	
	/** The logout_status. */
	private static boolean logout_status = false;
	
	/** The pendingplacecall_ status. */
	private static boolean pendingPlacecall_Status = false;
	
	/** The isp2p. */
	private static boolean isp2p = false;
	
	/** The zebra_incoming. */
	private static Zebra zebra_incoming = null;
	
	/** The zs switch status. */
	private static boolean zsSwitchStatus = false;
	
	/** The mcu port. */
	private static String mcuPort = "";
	
	/** The m my looper. */
	private static volatile Looper mMyLooper;
	
	/** The cls located. */
	private static boolean clsLocated = false;
	
	/** The is_sng_login. */
	private static boolean is_sng_login = false;
	
	/** The mcu call shadow. */
	private static String mcuCallShadow = "";
	
	
	/**
	 * Checks if is network connected.
	 *
	 * @param context the context
	 * @return true, if is network connected
	 */
	private static boolean isNetworkConnected(Context context){
	    // Reads the active network from the system connectivity service, so the context passed in
	    // must not be null.
	    ConnectivityManager connectivityMgr = (ConnectivityManager)  context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityMgr.getActiveNetworkInfo();
	    // No active network at all counts as disconnected, so a device in airplane mode gives
	    // false rather than a null dereference.
	    return networkInfo!=null?networkInfo.isConnected():false;
	}
	
	/**
	 * The one instance behind the static addListener, removeListener and dispatchEvent wrappers,
	 * so every caller shares the same listener registrations.
	 */
	private static ConnectionManager dispatcher = new ConnectionManager();
	
	/**
	 * Http get connection.
	 *
	 * @param URL the uRL
	 * @param handler the handler
	 */
	public static void httpGetConnection(final String URL, final Handler handler){
		// Uses the current context, so setCurrentContext must have been called before any request
		// is sent; the Handler receives the request's progress messages.
		NetworkInterface.getInstance(getCurrentContext()).sendGet(URL, null, handler);
	}
	
	/**
	 * Http post connection.
	 *
	 * @param URL the uRL
	 * @param data the data
	 * @param handler the handler
	 */
	public static void httpPostConnection(final String URL, final String data,final Handler handler){
		// Same as the GET path, with the data passed as the request body; callers that only need a
		// POST pass an empty string.
		NetworkInterface.getInstance(getCurrentContext()).sendPost(URL, data, handler);
	}
	
	/**
	 * Dispatch event.
	 *
	 * @param eventcode the eventcode
	 * @param data the data
	 * @param context the context
	 */
	public static void dispatchEvent(final int eventcode, final Object data, final Context context){
		// Delegates to the shared dispatcher; login and logout report their outcome through this
		// with null data when no usable reply exists.
		dispatcher._dispatchEvent(eventcode, data, context);
	}
	
	/**
	 * Adds the listener.
	 *
	 * @param context the context
	 * @param reciever the reciever
	 * @param event the event
	 */
	public static void addListener(final Context context, final BroadcastReceiver reciever, final String event){
		dispatcher._addListener(context, reciever, event);
	}
	
	/**
	 * Removes the listener.
	 *
	 * @param context the context
	 * @param reciever the reciever
	 */
	public static void removeListener(final Context context,final BroadcastReceiver reciever){
		dispatcher._removeListener(context, reciever);
	}

	/**
	 * Sends a Zebra message to the CLS server and blocks the calling thread
	 * until the reply or the error has come, which a looper on a thread of
	 * its own receives.
	 * 
	 * @param zebra
	 *            the zebra
	 */
	public static void sendZebra(final Zebra zebra) {
		// The URL is the gateway base from getZebraUrl followed by the URL-encoded Zebra XML, so
		// the message travels in the query string.
		Logger.info("inside send zebra "+ zebra.toXML());
		String url = getZebraUrl() + URLEncoder.encode(zebra.toXML());
		// A dedicated thread supplies the Looper that the Handler below runs on, so replies are
		// handled even while this thread is blocked in join.
		HandlerThread replyThread = new HandlerThread("sendZebra");
		replyThread.start();
		final Looper mlooper = replyThread.getLooper();

		Handler handler = new Handler(mlooper) {
			public void handleMessage(Message msg) {

				Logger.debug("Received HTTP Poll Response with Message: "
						+ msg.what);
				// DID_SUCCEED has no break and falls through into DID_ERROR, so both success and
				// error quit the looper; quitting ends the thread's loop, and that is what lets
				// join return.
				switch (msg.what) {
				case HttpConnection.DID_START:
					Logger.debug("Starting HTTP SendZebra Get Connection");
					break;
				case HttpConnection.DID_SUCCEED: {
					Logger.debug("Received HTTP Get Response in SendZebra");
				}
				case HttpConnection.DID_ERROR: {
					Logger.debug("received HttpConnection Error");
					mlooper.quit();
				}
					break;

				default:
					break;

				}
			}
		};
			
			
		httpGetConnection(url, handler);

		try {
			// Blocks until the reply thread's looper quits, which happens only after a success or
			// error message arrives; an interrupt skips the wait and falls through to the quit
			// below.
			replyThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Quits the looper again so that an interrupted wait does not leave the reply thread
		// running.
		mlooper.quit();
	}
	
	public static void sendZebratoCLS(final Zebra zebra, final Handler handle) {

		Logger.info("inside send zebra "+ zebra.toXML());
		String url =null;
		// Before login no dynamic username exists, so the username parameter is sent empty; after
		// login it carries the name the server returned.
		if(getDyanmicUsername()!=null){
			url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString()
				+ "/servlet/com.requestec.smg.servlets.ZebraGateway?service="
				+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
				+ "&command=zebra&username=" + getDyanmicUsername() + "&message="
				+ URLEncoder.encode(zebra.toXML());
		}else{
			url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString()
					+ "/servlet/com.requestec.smg.servlets.ZebraGateway?service="
					+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
					+ "&command=zebra&username=" + "&message="
					+ URLEncoder.encode(zebra.toXML());
		}
		Logger.info("URL = "+url);
		// Unlike sendZebra this does not block; the caller's Handler receives the result.
		httpGetConnection(url, handle);
		
	}
	
	/**
	 * Gets the zebra url .
	 * 
	 * @return the zebra url
	 */
	private static String getZebraUrl() {
		String url ;
		// Builds the same gateway prefix as sendZebratoCLS, ending at "message=" so that the
		// caller appends the encoded Zebra.
		if(getDyanmicUsername()!=null){
			url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() 
				+ "/servlet/com.requestec.smg.servlets.ZebraGateway?service="
				+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
				+ "&command=zebra&username="
				+ getDyanmicUsername()
				+ "&message=";
		}else{
			url = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString() 
					+ "/servlet/com.requestec.smg.servlets.ZebraGateway?service="
					+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()
					+ "&command=zebra&username="
					+ "&message=";
		}
		return url;
	}

	/**
	 * Send mic state Zebra Message to the CLS server.
	 * 
	 * @param state the mic state
	 */
	public static void sendMicStateZebra(String state) {
		Zebra setMicZebra = null;
		// Before login the Zebra goes out with an empty user; the mic state is sent as the "mic"
		// key.
		if(getDyanmicUsername()!=null){
			setMicZebra = new Zebra(getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.apps.ZenDevice#setMic");
		}else{
			setMicZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.apps.ZenDevice#setMic");
		}
		setMicZebra.setZEventKeyValue("mic", state);

		// The no-argument Handler binds to the calling thread's Looper, so this must be called
		// from a thread that has one, such as the main thread.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {

				Logger.debug("Received HTTP Poll Response with Message: "
						+ msg.what);
				switch (msg.what) {
				case HttpConnection.DID_START:
					Logger.debug("Starting HTTP SendZebra Get Connection");
					break;
				case HttpConnection.DID_SUCCEED: {
					Logger.debug("Received HTTP Get Response in SendZebra");
				}
					break;
				case HttpConnection.DID_ERROR: {
					Logger.debug("received HttpConnection Error");
				}
					break;

				default:
					break;

				}
			}
		};
		
		// The reply is only logged; nothing is dispatched to the app for a mic change.
		sendZebratoCLS(setMicZebra, handler);
	}

	public static void loginToServer(final String server, final String username, final String password, final Context context,final boolean isCallerQueues) {
		String clsServer=null;
		// Once a CLS has been located, its address is reused from settings until logout clears
		// clsLocated, avoiding another locate round trip.
		if(!clsLocated) {
			clsServer = ConnectionManager.locateZAS(server);
		} else {
			clsServer = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		}
		// A failed locate reports LOGIN with null data and never attempts the login.
		if(clsServer==null) {
			ConnectionManager.dispatchEvent(LOGIN, null, context);
			return;
		}
		// false marks this as a password login rather than an SNG one.
		loginToCLSAfterLocate(clsServer, username, password, context,false,isCallerQueues);
	}
	

	public static void loginUsingSNG(final String server, final Context context, String gateway,boolean isCallerQueues) {
		String clsServer=null;
		if(!clsLocated) {
			 clsServer = ConnectionManager.locateZAS(server);
		} else {
			clsServer = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		}
		if(clsServer==null) {
			ConnectionManager.dispatchEvent(LOGIN, null, context);
			return;
		}
		 // Asks the located CLS which user the gateway maps to; the reply may also open a login
		 // page in the browser.
		 String userName = ConnectionManager.locateSNG(clsServer, gateway);
		if(userName==null) {
			ConnectionManager.dispatchEvent(LOGIN, null, context);
			return;
		}
		// SNG logins send an empty password and set isSNG, which makes loginToCLS store the
		// returned email as the username setting.
		loginToCLSAfterLocate(clsServer, userName, "", context,true,isCallerQueues);
	}
	
	/**
	 * Locates the ZAS server through the given server and stores the located
	 * address, with the protocol of the current cls setting, as the cls setting.
	 * 
	 * @param zas_machine
	 *            the server to query
	 * @return the located cls address, or null if it could not be located
	 */
	public static String locateZAS(String zas_machine){
		// Short-circuits with the cached setting, so the zas_machine argument is ignored after a
		// successful locate.
		if(clsLocated){
			return ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		}
		String url=null;
		// The locate request is always sent with an empty Zebra user, even when a dynamic username
		// exists for the URL.
		Zebra locateZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.managers.LMS#locateZAS");
		if(getDyanmicUsername()!=null){
			url=zas_machine+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+getDyanmicUsername()+"&message="+URLEncoder.encode(locateZebra.toXML());
		}else{
			url=zas_machine+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+"&message="+URLEncoder.encode(locateZebra.toXML());
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Socket read timeout of 25000 ms; a slower server raises an IOException and the method
		// returns null.
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		HttpGet httpGet = new HttpGet(url);
		try {
		HttpResponse response = httpClient.execute(httpGet);
		
		
		// Reads the whole body line by line, appending a newline after each, so a body "A\nB"
		// becomes "A\nB\n".
		BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));//read everything from server
		String line = null;
		String result = "";
		while ((line = br.readLine()) != null) {
		    result += line+"\n";
		}
		Logger.debug("post result: " + result);
		
		String[] locateURLResponse = null;
		if(result.length()>0)
		{
			// Drops the last added newline before splitting, so "A\nB\n" yields ["A","B"]; an
			// empty body leaves the array null.
			result = result.substring(0,result.length()-1);
			locateURLResponse = result.split("\n");
		}
		
		
		if(locateURLResponse!=null && locateURLResponse.length>0){
			// Only the first line is checked, and success means it contains error_code="0"; any
			// other first line clears clsLocated and returns null at once.
			if(locateURLResponse[0].contains("error_code=\"0\"")){
				Zebra parsedLocateZebraResponse= new Zebra();
				parsedLocateZebraResponse = parsedLocateZebraResponse.ParseZEBRAMessage(locateURLResponse[0]);
				
				// A first line that passes the check but fails to parse falls out of this block to
				// the null return at the end.
				if (parsedLocateZebraResponse != null) {
					Logger.debug("parsedLocateZebraResponse:\n"	+ parsedLocateZebraResponse.toXML());
					String cls = parsedLocateZebraResponse.getZEventKeyValue("zas");
					String currentCls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
					String clsStr = "";
					if(currentCls!=null && currentCls.contains("https://")){
						clsStr = HTTPS_STRING+cls;
					} else{
						clsStr = HTTP_STRING+cls;
					}
					// Overwrites the cls setting, so later Zebra URLs and the protocol choices in
					// this class use the located server.
					ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), clsStr);
					clsLocated =true;
					return clsStr;
				}
			}else{
				clsLocated =false;
				return null;
			}
		}else
			Logger.debug("Unable to locate. " + locateURLResponse);
		
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			try {
				Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		} finally {
			// Shuts down the client's connection manager on every path, including the early
			// returns inside the try.
			httpClient.getConnectionManager().shutdown();
		}
		clsLocated =false;
		return null;
		
	}
	
	public static String locateSNG(String zas_machine,String gateway){
		String url=null;
		Zebra locateZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.zebra.Gateway#locate");
		// The gateway name and text partner go in the Zebra body; the URL and response handling
		// match locateZAS.
		locateZebra.setZEventKeyValue("gateway", gateway);
		locateZebra.setPartner(ConfigManager.getInstance().get(SettingItemNames.settings_textpartner.toString()).toString());
		if(getDyanmicUsername()!=null){
			url=zas_machine+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+getDyanmicUsername()+"&message="+URLEncoder.encode(locateZebra.toXML());
		}else{
			url=zas_machine+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+"&message="+URLEncoder.encode(locateZebra.toXML());
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 25000);
		HttpGet get  = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(get);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));					//read everything from server
			String line = null;
			String result = "";
			while ((line = br.readLine()) != null) {
			    result += line+"\n";
			}
			Logger.debug("post result: " + result);
			String[] locateURLResponse = null;
			if(result.length()>0)
			{
				result = result.substring(0,result.length()-1);
				locateURLResponse = result.split("\n");
			}
			if(locateURLResponse!=null && locateURLResponse.length>0){
				// Success again depends only on the first response line containing error_code="0";
				// every other outcome returns null.
				if(locateURLResponse[0].contains("error_code=\"0\"")){
					Zebra parsedLocateZebraResponse= new Zebra();
					parsedLocateZebraResponse = parsedLocateZebraResponse.ParseZEBRAMessage(locateURLResponse[0]);
					if (parsedLocateZebraResponse != null) {
						Logger.debug("parsedLocateZebraResponse:\n"	+ parsedLocateZebraResponse.toXML());
						String userName = parsedLocateZebraResponse.getZEventKeyValue("user");
						String loginURL = parsedLocateZebraResponse.getZEventKeyValue("loginURL");
						Logger.debug("loginURL 8888888888 = "+loginURL);
						// When the reply carries a loginURL it is opened in a browser through the
						// activity context, which must be set; the username is returned whether or
						// not a page was opened.
						if(loginURL!=null){	
							Logger.debug("loginURL 8888888888777777777777 = "+loginURL);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(loginURL));
							getActivityContext().startActivity(browserIntent);
						}    		
						return userName;	
					}else{
						return null;
					}
				}else{
					return null;
				}
			}else{
				Logger.debug("Unable to locate. " + locateURLResponse);
				return null;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			try {
				Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		} catch (IOException e) {
			e.printStackTrace();
			try {
				Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached only after a caught exception, since every path inside the try returns.
		return null;
	}
	
	public static void loginToCLSAfterLocate(final String server,final String username,final String password , final Context context,boolean isSNG,boolean isCallerQueues){
		// Stores the server as the cls setting first, so the URLs built during and after login
		// target it.
		ConfigManager.getInstance().set(SettingItemNames.settings_cls.toString(), server);
		// The username is passed twice, as both the Zebra user and the login_id key.
		loginToCLS(server, username, username, password, context,isSNG,isCallerQueues);
	}
	
	/**
	 * Sends the login Zebra to the CLS server.
	 * 
	 * Event 301 is dispatched with the result. On success the session data
	 * is stored and the obrinex state handler is started if it is not alive.
	 * 
	 * @param server
	 *            the cls server
	 * @param username
	 *            the username
	 * @param loginId
	 *            the login id
	 * @param password
	 *            the password
	 * @param context
	 *            the context
	 * @param isSNGLogin
	 *            whether this is an SNG login
	 * @param isCallerQueues
	 *            whether caller queues are requested
	 */
	private static void loginToCLS(final String server, final String username, final String loginId,final String password,
			final Context context,boolean isSNGLogin,boolean isCallerQueues) {
		// Without a connected network, LOGIN is dispatched with null data and no request is made.
		if (!isNetworkConnected(context)) {
			Logger.info("-----Calling Dispatch event 1");
			dispatchEvent(LOGIN, null, context);
			return;
		}
		
		Zebra loginZebra = null;
		
		// A null username is replaced with an empty one so the Zebra still gets built.
		if(username!=null){
			loginZebra = new Zebra(username, ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.zebra.Gateway#login");
		}else{
			loginZebra = new Zebra("", ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.zebra.Gateway#login");
		}
		loginZebra.setPartner(ConfigManager.getInstance().get(SettingItemNames.settings_textpartner.toString()).toString());
		
		// Uses the current context rather than the context argument, so setCurrentContext must
		// have been called before login.
		TelephonyManager telephonyManager = (TelephonyManager) ConnectionManager.getCurrentContext().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = telephonyManager.getDeviceId();
		Log.d("Voixio","Device Id: "+deviceId);
		if(deviceId==null){
			// Without a device id, the current time in milliseconds stands in, so device_id then
			// changes on every login.
			deviceId = System.currentTimeMillis()+"";
		}
		TimeZone tz = TimeZone.getDefault();
		// The display name of the default time zone is sent as tz_name alongside the offset.
		String current_Time_Zone=TimeZone.getTimeZone(tz.getID()).getDisplayName();
		Calendar cal = GregorianCalendar.getInstance(tz);
	      int offsetInMillis = tz.getOffset(cal.getTimeInMillis());	      
		int offsetInMins = offsetInMillis/60000;
		// The offset is in minutes with its sign removed, so UTC+5:30 gives 19800000 ms, which is
		// 330, and UTC-5 gives -300, which becomes 300.
		offsetInMins = Math.abs(offsetInMins);

		loginZebra.setZEventKeyValue("login_id", loginId);
		loginZebra.setZEventKeyValue("password", password);
		loginZebra.setZEventKeyValue("zebra_format", "2.0");
		loginZebra.setZEventKeyValue("omprovision", "true");
		loginZebra.setZEventKeyValue("offset_mins", String.valueOf(offsetInMins));
		loginZebra.setZEventKeyValue("tz_name", current_Time_Zone);
		loginZebra.setZEventKeyValue("isLightDevice", "true");
		loginZebra.setZEventKeyValue("device_id", "ANDROID"+deviceId);
		if(isSNGLogin){
			loginZebra.setZEventKeyValue("isSNGLogin", "true");
		}
		if(isCallerQueues){
			loginZebra.setZEventKeyValue("callersqueues", "true");
		}
		String url=null;
		// The full request is first built as a GET-style URL; the split below turns it into a POST
		// target and a form body.
		if(getDyanmicUsername()!=null){
			url=server+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+getDyanmicUsername()+"&message="+URLEncoder.encode(loginZebra.toXML());
		}else{
			url=server+"/servlet/com.requestec.smg.servlets.ZebraGateway?service="+ ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString()+"&command=zebra&username="+"&message="+URLEncoder.encode(loginZebra.toXML());
		}
		HttpClient httpClient = new DefaultHttpClient();
		// The query goes as the form body of a POST, so the password stays out of URLs and their logs.
		HttpPost httpPost = new HttpPost(url.substring(0, url.indexOf('?')));
		InputStream is = null;
		try {
			// The body is everything after the first '?', for example
			// "service=S&command=zebra&username=&message=..." with the Zebra XML already
			// URL-encoded, so it is valid form data without further encoding.
			StringEntity form = new StringEntity(url.substring(url.indexOf('?') + 1));
			form.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(form);
			HttpResponse response = httpClient.execute(httpPost);
			
			
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));//read everything from server
			String line = null;
			String result = "";
			while ((line = br.readLine()) != null) {
			    result += line+"\n";
			}
			Logger.debug("post result: " + result);
			
			
			String[] loginURLResponse = null;
			System.out.println("result length: "+result.length());
			if(result.length()>0)
			{
				result = result.substring(0,result.length()-1);
				loginURLResponse = result.split("\n");
			}
			// A non-empty body is treated as a response even if its first line is not a Zebra; an
			// empty body dispatches LOGIN with null.
			if(loginURLResponse!=null){
				Logger.info("-----loginURLResponse length "+loginURLResponse.length);
				for(int i=0;i<loginURLResponse.length;i++) {
					Logger.info("-----inside the DICEY for loop");
					Logger.info(i+"::"+loginURLResponse[i]);
				}
				Zebra parsedLoginZebraResponse= new Zebra();
				parsedLoginZebraResponse = parsedLoginZebraResponse.ParseZEBRAMessage(loginURLResponse[0]);
				if (parsedLoginZebraResponse != null) {
					Logger.info("parsedLoginZebraResponse:\n"	+ parsedLoginZebraResponse.toXML());
				}
				
				// As with locate, success is decided by the first line containing error_code="0",
				// independently of whether the parse above succeeded.
				if (loginURLResponse[0].contains("error_code=\"0\"")) {
					ObrinexStateHandler.getInstance();//forcefully initialize
					if(isSNGLogin){
						 ConfigManager settings = ConfigManager.getInstance();
							// For SNG logins the returned email becomes the stored username, the
							// stored password is replaced with a fixed marker, and the SNG flag
							// stays true until logout.
							settings.set(SettingItemNames.settings_username.toString(), parsedLoginZebraResponse.getZEventKeyValue("email"));
							settings.set(SettingItemNames.settings_password.toString(), "fboauth2.0");
							is_sng_login = true;
					}
					Logger.info("-----loginURLResponse[0].equals(\"OK\") & calling dispatchevent");
					Logger.info("Login Success: Getting ContactsModel Instance");
					// These fields feed every later request: the session id and username go into
					// query strings, and the endpoint becomes the poll server for
					// getPollServerWithProtocol.
					ConnectionManager.setSessionId(parsedLoginZebraResponse.getZEventKeyValue("session_id"));
					ConnectionManager.setDyanmicUsername(parsedLoginZebraResponse.getZEventKeyValue("username"));
					ConnectionManager.setPollServer(parsedLoginZebraResponse.getZEventKeyValue("endpoint"));
					ConnectionManager.setVid(parsedLoginZebraResponse.getZEventKeyValue("vid"));
					ConnectionManager.setMCUPort(parsedLoginZebraResponse.getZEventKeyValue("mcu_sip_port"));
					ConnectionManager.setMCUShadowName(parsedLoginZebraResponse.getZEventKeyValue("shadowDial"));					
					ConnectionManager.setMediaStunServerIP(parsedLoginZebraResponse.getZEventKeyValue("om_server_ip"));
					ConnectionManager.setMediaStunServerPort(parsedLoginZebraResponse.getZEventKeyValue("om_server_port"));
					ConnectionManager.setMediaDomainIsOM(parsedLoginZebraResponse.getZEventKeyValue("is_sip_domain_om"));
					ConnectionManager.setMediaLoginAPIName(parsedLoginZebraResponse.getZEventKeyValue("media_login_api_name"));
					ConnectionManager.setVideoResolution(parsedLoginZebraResponse.getZEventKeyValue("video_resolution"));
					// The SIP domain name is taken only when the server reports a non-OM domain;
					// otherwise the earlier value remains.
					if(ConnectionManager.getMediaDomainIsOM() != null && ConnectionManager.getMediaDomainIsOM().equalsIgnoreCase("false")){
						ConnectionManager.setMediaDomainName(parsedLoginZebraResponse.getZEventKeyValue("sip_domain_name"));
					}
					// Listeners receive the raw response lines, and this happens before the
					// current context is replaced with the login context.
					dispatchEvent(LOGIN, loginURLResponse, context);
					ConnectionManager.setCurrentContext(context); 
					// Starts polling only if the state handler is not already running, so a
					// repeated login does not start it twice.
					if(!ObrinexStateHandler.getInstance().isAlive()){
						Logger.info("Obrinex State Handler is not alive");
						startPollingThread();
					}
					Logger.info("getting instance of contactsmodel & registering events for the same");
					Logger.info("done successfully");
					if(mMyLooper!=null){
						mMyLooper.quit();
					}
					return;
				} else {
					Logger.info("-----loginURLResponse[0].equals(\"FAIL\") & calling dispatchevent");
					// A server-side failure also dispatches LOGIN, with the response lines as
					// data, so listeners must inspect them to tell success from failure.
					dispatchEvent(LOGIN, loginURLResponse, context);
					return;

				}
			}else{
				Logger.info("-----loginURLResponse is null ");
				dispatchEvent(LOGIN, null, context);
				return;
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Logger.info("-----loginURLResponse send null 1 ");
			// Transport errors dispatch LOGIN with null data, the same as no response at all.
			dispatchEvent(LOGIN, null, context);
			try {
			Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.info("-----loginURLResponse send null 2");
			dispatchEvent(LOGIN, null, context);
			try {
			Thread.sleep(10);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		} finally {
			// Always releases the client's connections, including after the early returns.
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Launch a web page in the default browser.
	 * 
	 * @param str
	 *            the url
	 */
	public static void launchWeb(String str) {
		Uri uri = Uri.parse(str);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Starts the view activity from the current context, so that context must be set and able
		// to start activities.
		getCurrentContext().startActivity(intent);
	}

	/**
	 * Sets the global context.
	 *
	 * @param context the new global context
	 */
	public static void setGlobalContext(Context context) {
		globalContext = context;
	}

	/**
	 * Gets the global context.
	 * 
	 * @return the context
	 */
	public static Context getGlobalContext() {
		return globalContext;
	}
	
	/**
	 * Sets the openfire.
	 *
	 * @param fire the new openfire
	 */
	public static void setopenfire(String fire){
		openfire=fire;
	}
	
	/**
	 * Sets the current context.
	 *
	 * @param context the new current context
	 */
	public static void setCurrentContext(Context context){
		currentContext=context;
	}
	
	/**
	 * Sets the activity context.
	 *
	 * @param context the new activity context
	 */
	public static void setActivityContext(Context context){
		activityContext=context;
	}
	
	/**
	 * Gets the activity context.
	 *
	 * @return the activity context
	 */
	public static Context getActivityContext(){
			return activityContext;
	}
	
	/**
	 * Sets the vid.
	 *
	 * @param v_id the new vid
	 */
	private static void setVid(String v_id){
		vid=v_id;
	}

	/**
	 * Sets the session id.
	 *
	 * @param session_Id the new session id
	 */
	private static void setSessionId(String session_Id){
		sessionId=session_Id;
	}
	
	private static void setMediaStunServerIP(String media_stun_server_ip){
		media_stun_server=media_stun_server_ip;
	}
	
	private static void setMediaStunServerPort(String media_stun_server_port){
		media_stun_port=media_stun_server_port;
	}
	
	private static void setMediaDomainIsOM(String media_is_domain_om){
		is_domain_om=media_is_domain_om;
	}
	
	private static void setMediaDomainName(String media_domain_name){
		sip_domain_name=media_domain_name;
	}
	
	private static void setMediaLoginAPIName(String m_login_api_name){
		media_login_api_name=m_login_api_name;
	}
	
	private static void setVideoResolution(String m_video_resolution){
		video_resolution=m_video_resolution;
	}
	
	/**
	 * Sets the poll server.
	 *
	 * @param poll_Server the new poll server
	 */
	public static void setPollServer(String poll_Server){
		// Keeps the previous poll server before replacing it, so after the first login
		// lastPollServer is null and after a second it holds the first endpoint.
		lastPollServer=pollServer;
		pollServer=poll_Server;
	}
	
	/**
	 * Gets the session id.
	 *
	 * @return the session id
	 */
	public static String getSessionId(){
		return sessionId;
	}

	/**
	 * Gets the dyanmic username.
	 *
	 * @return the dyanmic username
	 */
	public static String getDyanmicUsername(){
		return dynamicUsername;
	}
	
	public static String getMediaStunServerIP(){
		return media_stun_server;
	}
	
	public static String getMediaStunServerPort(){
		return media_stun_port;
	}
	
	public static String getMediaDomainIsOM(){
		return is_domain_om;
	}
	
	public static String getMediaDomainName(){
		return sip_domain_name;
	}
	
	public static String getMediaLoginAPIName(){
		return media_login_api_name;
	}
	
	public static String getVideoResolution(){
		return video_resolution;
	}
	
	/**
	 * Gets the current context.
	 *
	 * @return the current context
	 */
	public static Context getCurrentContext(){
		return currentContext;
	}
	
	/**
	 * Gets the vid.
	 *
	 * @return the vid
	 */
	public static String getVid(){
	    return vid;
    }
	
	/**
	 * Start the polling thread.
	 */
	private static void startPollingThread(){
		// Keeps the handler in the public static field so that stopPollingThread and
		// getObrinexStateHandler can reach it.
		obrinexStateHandler = ObrinexStateHandler.getInstance();
		try {
			// Any exception from start, such as starting an already started thread, is printed and
			// ignored.
			obrinexStateHandler.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stop the polling thread.
	 */
	private static void stopPollingThread(){
		// Does nothing if polling was never started; otherwise it stops polling, unregisters the
		// receivers and records the logout status.
		if (obrinexStateHandler != null) {
			Logger.info("calling stop timer");
			obrinexStateHandler.stopPolling();
			obrinexStateHandler.unregisterPollingThreadRecievers();
			setLogoutStatus(true);
		}
	}

	/**
	 * Gets the poll server.
	 *
	 * @return the poll server
	 */
	public static String getPollServer() {
		return pollServer;
	}
	
	/**
	 * Gets the last poll server.
	 *
	 * @return the last poll server
	 */
	public static String getLastPollServer(){
		return lastPollServer;
	}
	
	/**
	 * Gets the poll server with protocol.
	 *
	 * @return the poll server with protocol
	 */
	public static String getPollServerWithProtocol() {
		String[] serverName = getPollServer().split(":");
		String url;
		String currentCls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		// The scheme follows the cls setting, so an https CLS makes every poll server URL https
		// too.
		if(currentCls!=null && currentCls.contains("https://")){
			url = HTTPS_STRING+serverName[0];
		} else{
			url = HTTP_STRING+serverName[0];
		}
		return url;
	}
	
	/**
	 * Gets the last poll server with protocol.
	 *
	 * @return the last poll server with protocol
	 */
	public static String getLastPollServerWithProtocol(){
		// Same conversion for the previous endpoint; it needs at least two poll server settings,
		// since the first leaves lastPollServer null.
		String[] serverName = getLastPollServer().split(":");
		String url;
		String currentCls = ConfigManager.getInstance().get(SettingItemNames.settings_cls.toString()).toString();
		if(currentCls!=null && currentCls.contains("https://")){
			url = HTTPS_STRING+serverName[0];
		} else{
			url = HTTP_STRING+serverName[0];
		}
		return url;
	}

	/**
	 * checks whether it is sng or not
	 * @return true, if logged in through SNG
	 */
	
	public static boolean is_sng_login() {
		return is_sng_login;
	}
	
	/**
	 * Logout.
	 * 
	 * Stops the polling thread and sends a Logout Zebra to the CLS server.
	 */
	public static void logout() {
		// Polling stops before the logout request is sent, and the dynamic username is still set,
		// so the logout Zebra names the logged-in user.
		stopPollingThread();
		Zebra logoutZebra = null;
		is_sng_login = false;
		if((ConfigManager.getInstance()!=null) && (ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString())!=null)){
			logoutZebra = new Zebra(getDyanmicUsername(), ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "com.requestec.smg.zebra.Gateway#logout");
			Logger.info(logoutZebra.toXML());
			// Clearing this makes the next login locate the CLS again instead of reusing the
			// cached setting.
			clsLocated = false;
	 
			// Created on the calling thread, which must have a Looper; success and error both
			// dispatch LOGOUT, so the app sees a logout either way.
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
	 
					Logger.debug("Received HTTP Poll Response with Message: "
							+ msg.what);
					switch (msg.what) {
					case HttpConnection.DID_START:
						Logger.debug("Starting HTTP JSInterface Get Connection");
						break;
					case HttpConnection.DID_SUCCEED: {
						Logger.debug("Received HTTP Get Response in JSInterface");
						ConnectionManager.dispatchEvent(LOGOUT, null, ConnectionManager.getActivityContext());
					}
						break;
					case HttpConnection.DID_ERROR: {
						Logger.debug("received HttpConnection Error");
						ConnectionManager.dispatchEvent(LOGOUT, null, ConnectionManager.getActivityContext());
					}
						break;
	 
					default:
						break;
	 
					}
				}
			};
			
			
			sendZebratoCLS(logoutZebra, handler);
		}else{
			// Without the service name setting no request is sent, and LOGOUT is dispatched
			// immediately.
			dispatchEvent(LOGOUT, null, getActivityContext());
		}
	}

	/**
	 * Sets the logout_status .
	 *
	 * @param status the logout status
	 */
	public static void setLogoutStatus(boolean status){
		logout_status = status;
	}
	
	/**
	 * Gets the instance variable logout_status .
	 *
	 * @return the boolean status
	 */
	public static boolean getLogoutStatus (){
		return logout_status;
	}
	
	/**
	 * Sets the incoming call zebra.
	 *
	 * @param zeb the new incoming call zebra
	 */
	public static void setIncomingCallZebra(Zebra zeb){
		zebra_incoming=zeb;
	}
	
	/**
	 * Gets the incoming call zebra.
	 *
	 * @return the incoming call zebra
	 */
	public static Zebra getIncomingCallZebra(){
		return zebra_incoming;
	}
	
	/**
	 * Send SMS.
	 *
	 * @param smsDetails the sms details
	 */
	public static void sendSMS(final ObrinexStateHandler.SMSDetails smsDetails) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";
		// The receivers of an earlier call are replaced, on the application context, so that
		// they neither stack up nor hold an activity.
		Context appContext = ConnectionManager.getActivityContext().getApplicationContext();
		if (smsSentReceiver != null) {
			removeListener(appContext, smsSentReceiver);
			removeListener(appContext, smsDeliveredReceiver);
		}

		// Both PendingIntents use request code 0 and no flags; the different SENT and DELIVERED
		// actions keep them distinct.
		PendingIntent sentPI = PendingIntent.getBroadcast(
				ConnectionManager.getActivityContext(), 0, new Intent(SENT), 0);

		PendingIntent deliveredPI = PendingIntent.getBroadcast(
				ConnectionManager.getActivityContext(), 0, new Intent(DELIVERED), 0);

		/* Register for SENT event */
		smsSentReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent arg1) {
						switch (getResultCode()) {
						case Activity.RESULT_OK:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"SMS sent", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"Generic failure", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"No service", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"Null PDU", Toast.LENGTH_SHORT).show();
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"Radio off", Toast.LENGTH_SHORT).show();
							break;
						}
					}
				};
		// The receiver is kept in a static field so the next call can unregister it before
		// registering new ones.
		addListener(appContext, smsSentReceiver, SENT);

		/* Register for DELIVERY event */
		smsDeliveredReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context arg0, Intent arg1) {
						switch (getResultCode()) {
						case Activity.RESULT_OK:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"SMS delivered", Toast.LENGTH_SHORT).show();
							break;
						case Activity.RESULT_CANCELED:
							Toast.makeText(ConnectionManager.getActivityContext(),
									"SMS not delivered", Toast.LENGTH_SHORT)
									.show();
							break;
						}
					}
				};
		addListener(appContext, smsDeliveredReceiver, DELIVERED);

		// With an empty contact list the receivers are still registered but nothing is sent.
		if(smsDetails.getContactList().size() > 0){
			Logger.info("smstext "+ smsDetails.getMessage());
			// One text is sent per number, each with the same pending intents; an exception thrown
			// partway ends the loop, later numbers are not sent, and nothing is reported.
			try {
				for (int i = 0; i < smsDetails.getContactList().size(); i++) {
					Logger.info("smsDetails numbers "+ smsDetails.getContactList().get(i));
					
					SmsManager sms = SmsManager.getDefault();
					sms.sendTextMessage(smsDetails.getContactList().get(i), null, smsDetails.getMessage(), sentPI, deliveredPI);		
				}		
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Send placecall.
	 *
	 * @param screenWidth the screen width
	 */
	public static void sendPlacecall(final String screenWidth) {
		// Falls back to an empty user when no login has set the dynamic username, both in the
		// Zebra and in the URL.
		String userStr = "";
		if(ConnectionManager.getDyanmicUsername()!=null){
			userStr = ConnectionManager.getDyanmicUsername();
		}
		Zebra zeb = new Zebra(userStr, ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString(), "org.obrinex.server.zebra.ZebraHandler#placeCall");
		 zeb.setZEventKeyValue("callerVideoWidth", "176");
		 zeb.setZEventKeyValue("callerVideoHeight", "144");
		 zeb.setZEventKeyValue("callerAudioCodecs", "IP-MR");
		 zeb.setZEventKeyValue("callerVideoCodecs", "H264");
		 zeb.setZEventKeyValue("callerMaxDownload", "");

		// Targets the poll server, so a successful login must have set the poll server and session
		// id before this runs.
		String placeCallUrl = getPollServerWithProtocol() + "/zmobile2/?username=" + userStr + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&sessionid=" + getSessionId() + "&comm=placecall";

		// getCallType must have been set, since it is dereferenced here; "VIDEODIAL" in any case
		// selects video, and every other value is sent as a voice call.
		if(getCallType().equalsIgnoreCase("VIDEODIAL")){ 
			Logger.info("setting call type to video");
			zeb.setZEventKeyValue("type", "VIDEO");
			// The dial string comes from setstrDial and is placed into the destination value
			// together with the fixed literal parts shown.
			zeb.setZEventKeyValue("destination", "VIDEODIAL%23"+getstrDial()+"#1");
		} else {
			Logger.info("setting call type to voice");
			zeb.setZEventKeyValue("type", "VOICE");
			zeb.setZEventKeyValue("destination", "VOICEDIAL%23"+getstrDial());
		}
		 zeb.setZEventKeyValue("callerp2pAddress", CallManager.getP2PAddress());
		 zeb.setZEventKeyValue("isP2P", CallManager.isP2P+"");
		 zeb.setZEventKeyValue("chat_session_id", CallManager.getInstance().getCallSessionId());

		 // The Zebra XML is URL-encoded once and appended as the content parameter after all keys
		 // have been set.
		 placeCallUrl = placeCallUrl + "&content=" + URLEncoder.encode(zeb.toXML());
		 Logger.info("-->>--zebra xml is" + zeb.toXML());
		 // A final copy is needed because the anonymous Runnable can only capture final locals.
		 final String place_CallUrl = placeCallUrl;
		 Runnable sendingPlacecall = new Runnable() {
				
				public void run() {
					Logger.info("-->> placeCallUrl :: "+place_CallUrl);
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {

							Logger.debug("Received HTTP Poll Response with Message: "
									+ msg.what);
							switch (msg.what) {
							case HttpConnection.DID_START:
								Logger.debug("Starting HTTP for pending placecall");
								break;
							case HttpConnection.DID_SUCCEED: {
								Logger.debug("Received Success HTTP response for pending placecall");
							}
								break;
							case HttpConnection.DID_ERROR: {
								Logger.debug("received HttpConnection Error for pending placecall");
							}
								break;

							default:
								break;

							}
						}
					};

					httpPostConnection(place_CallUrl, "", handler);
					
				}
			};
			
			// run is called directly, so the request is issued synchronously on the calling
			// thread, whose Looper the Handler inside needs.
			sendingPlacecall.run();
	}
	
	/**
	 * Sets the zs switch status.
	 *
	 * @param b the new zs switch status
	 */
	public static void setZSSwitchStatus(boolean b){
		zsSwitchStatus=b;
	}
	
	/**
	 * Gets the zs switch status.
	 *
	 * @return the zs switch status
	 */
	public static boolean getZSSwitchStatus(){
		return zsSwitchStatus;
	}
	
	/**
	 * Sets the pending place call status.
	 *
	 * @param b the new pending place call status
	 */
	public static void setPendingPlaceCallStatus(boolean b){
		pendingPlacecall_Status=b;
	}
	
	/**
	 * Gets the pending place call status.
	 *
	 * @return true, if successful
	 */
	public static boolean getPendingPlaceCallStatus(){
		return pendingPlacecall_Status;
	}

	/**
	 * Sets the call type.
	 *
	 * @param callType the new call type
	 */
	public static void setCallType(String callType){
		call_Type=callType;
	}
	
	/**
	 * Gets the call type.
	 *
	 * @return the call type
	 */
	public static String getCallType(){
		return call_Type;
	}
	
	/**
	 * Sets the call id.
	 *
	 * @param callId the new call id
	 */
	public static void setCallID(int callId){
		call_id=callId;
	}
	
	/**
	 * Gets the call id.
	 *
	 * @return the call id
	 */
	public static int getCallID(){
		return call_id;
		
	}
	
	/**
	 * P2p placed.
	 *
	 * @param b the b
	 */
	public static void p2pPlaced(boolean b){
		isp2p=b;
	}
	
	/**
	 * Checks if is p2p placed.
	 *
	 * @return true, if is p2p placed
	 */
	public static boolean isp2pPlaced(){
		return isp2p;
	}
	
	/**
	 * Sets the str dial.
	 *
	 * @param strDial the new str dial
	 */
	public static void setstrDial(String strDial){
		str_dial=strDial;
	}
	
	/**
	 * Gets the str dial.
	 *
	 * @return the str dial
	 */
	public static String getstrDial(){
		return str_dial;
	}
	
	public static ObrinexStateHandler getObrinexStateHandler(){
		return obrinexStateHandler;
	}
	
	public static void setDyanmicUsername(String username){
		dynamicUsername = username;
	}
	public static void setMCUPort(String str){
		mcuPort = str;
	}
	public static String getMCUPort(){
		return mcuPort;
	}
	public static void setMCUShadowName(String str){
		mcuCallShadow= str;
	}
	public static String getMCUShadowName(){
		return mcuCallShadow;
	}
	public static void postChatMessage(String strChat){
		// The chat text is URL-encoded before being appended after a fixed prefix; the session id
		// is read straight from the field set at login.
		String chatURL = getPollServerWithProtocol()+"/zmobile/?username="+ getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&sessionid=" + sessionId + "&comm=sendMessageToMCU&command=userinput&value=TXTI%23"+ URLEncoder.encode(strChat);
		Logger.info("Posted chat message: " + chatURL);
		/* Send http get. */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {

				Logger.debug("Received HTTP Poll Response with Message: "
						+ msg.what);
				switch (msg.what) {
				case HttpConnection.DID_START:
					Logger.debug("Starting HTTP JSInterface Get Connection");
					break;
				// DID_SUCCEED falls through into DID_ERROR, so a success logs both messages;
				// neither case notifies the app.
				case HttpConnection.DID_SUCCEED: {
					Logger.debug("Received HTTP Get Response in JSInterface");
				}
				case HttpConnection.DID_ERROR: {
					Logger.debug("received HttpConnection Error");
				}
					break;

				default:
					break;

				}
			}
		};
		httpGetConnection(chatURL, handler);
	}
	
	/**
	 * Posts DTMF message.
	 * 
	 * @param dtmfKey the dtmf key
	 */
	public static void postDTMFMessage(String dtmfKey){
		// Unlike chat text, the key is appended without encoding, so it must already be valid in a
		// query string.
		String dtmfURL = getPollServerWithProtocol() + "/zmobile/?username="
									+ getDyanmicUsername() + "&service=" + ConfigManager.getInstance().get(SettingItemNames.settings_servicename.toString()).toString() + "&sessionid="
									+ sessionId + "&comm=sendMessageToMCU&command=userinput&value=" +dtmfKey;
		Logger.info("Posted DTMF message: " + dtmfURL);
		/* Send http get. */
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {

				Logger.debug("Received HTTP Poll Response with Message: "
						+ msg.what);
				switch (msg.what) {
				case HttpConnection.DID_START:
					Logger.debug("Starting HTTP JSInterface Get Connection");
					break;
				case HttpConnection.DID_SUCCEED: {
					Logger.debug("Received HTTP Get Response in JSInterface");
				}
					break;
				case HttpConnection.DID_ERROR: {
					Logger.debug("received HttpConnection Error");
				}
					break;

				default:
					break;

				}
			}
		};
		// The result only reaches the log through the Handler, which binds to the calling thread's
		// Looper.
		httpGetConnection(dtmfURL, handler);
	}
}
