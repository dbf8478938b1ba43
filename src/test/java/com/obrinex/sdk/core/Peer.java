/*
 * Acts as a second user against the stub server, using plain HttpURLConnection GETs rather than
 * the SDK. The constructor logs in at the CLS gateway by sending a login zebra in the message
 * parameter, and keeps the session_id from the reply. zs then adds the username, service and that
 * session to every ZS request, and poll, placeCall and answer are built on it.
 */
package com.obrinex.sdk.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The other party of a test, talking to the stub server over plain HTTP.
 */
class Peer {

	final String user;
	final String session;

	Peer(String user, String password) throws IOException {
		this.user = user;
		String reply = get(ServerTestBase.CLS + "/servlet/com.requestec.smg.servlets.ZebraGateway?service=obrinex&command=zebra&username=&message="
				+ URLEncoder.encode("<zebra username=\"\" service=\"obrinex\" partner=\"home\" type=\"com.requestec.smg.zebra.Gateway#login\">"
						+ "<key name=\"login_id\">" + user + "</key><key name=\"password\">" + password + "</key></zebra>", "UTF-8"));
		// The pattern captures the text after session_id"> up to the next <. If the reply has no
		// match, group(1) throws IllegalStateException and the constructor fails.
		Matcher m = Pattern.compile("session_id\">([^<]+)<").matcher(reply);
		m.find();
		session = m.group(1);
	}

	String zs(String path, String command) throws IOException {
		return get("http://127.0.0.1" + path + "?username=" + user + "&service=obrinex&sessionid=" + session + "&" + command);
	}

	String poll() throws IOException {
		return zs("/zmobile3/", "comm=getData");
	}

	/** Calls through the ZS; a P2P call carries the caller's media address. */
	void placeCall(String callee, String type, boolean p2p) throws IOException {
		String zebra = "<zebra username=\"" + user + "\" service=\"obrinex\" partner=\"\" type=\"org.obrinex.server.zebra.ZebraHandler#placeCall\">"
				+ "<key name=\"type\">" + type + "</key><key name=\"destination\">" + type + "DIAL%23" + callee + "#1</key>"
				+ "<key name=\"isP2P\">" + p2p + "</key><key name=\"callerp2pAddress\">om:SHADOW_" + user + "@obrinex.sip.example:443</key></zebra>";
		// The whole zebra is URL-encoded once, as the value of content.
		zs("/zmobile2/", "comm=placecall&content=" + URLEncoder.encode(zebra, "UTF-8"));
	}

	void answer(String value) throws IOException {
		zs("/zmobile3/", "comm=zsmessage&command=ZENONWAKERESPONSE&value=" + value);
	}

	static String get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Reads the whole reply. A status of 400 or more makes getInputStream throw an
			// IOException instead.
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}
}
