/*
 * Stand-in for the CLS and ZS servers, which can't be had here: one small JDK-only HTTP server.
 * The CLS part (ZebraGateway) locates itself, signs users in from the users file beside it, and
 * answers every zebra; the ZS part (zmobile3 polls and commands, zmobile2 calls, zmobile chat and
 * DTMF) keeps a session and a message queue for each signed-in user and routes calls between two
 * of them.
 *
 * Run: java stubs/server/stubserver/StubServer.java [users file] [port]
 * (defaults: stubs/server/users.txt, port 80; the SDK reaches the ZS on port 80 only).
 *
 * MCUDISCONNECT reasons: 0 the other party ended the call, 8 no such user, 10 the user is not
 * signed in.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	static class Session {
		final String user;
		final String service;
		final String id = UUID.randomUUID().toString();
		final List<String> zebras = new ArrayList<>();
		final List<String> serverMessages = new ArrayList<>();
		Call call;

		Session(String user, String service) {
			this.user = user;
			this.service = service;
		}
	}

	static class Call {
		final Session caller;
		final Session callee;
		final String destination;
		final String type;

		Call(Session caller, Session callee, String destination, String type) {
			this.caller = caller;
			this.callee = callee;
			this.destination = destination;
			this.type = type;
		}

		Session other(Session party) {
			return party == caller ? callee : caller;
		}
	}

	private final Map<String, String[]> users = new HashMap<>();
	private final Map<String, String[]> gateways = new HashMap<>();
	private int latestMajor = 0;
	private int latestMinor = 0;
	private final Map<String, Session> sessions = new HashMap<>();
	private final Set<String> invited = new HashSet<>();
	private final List<String> log = new ArrayList<>();
	private HttpServer server;

	public StubServer(Path usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile)) {
			String[] f = line.trim().split("\\s+");
			if (f[0].equals("user") && f.length == 4) {
				users.put(f[1], new String[] {f[2], f[3]});
			} else if (f[0].equals("gateway") && f.length >= 3) {
				gateways.put(f[1], new String[] {f[2], f.length > 3 ? f[3] : null});
			} else if (f[0].equals("version")) {
				String[] v = f[1].split("\\.");
				latestMajor = Integer.parseInt(v[0]);
				latestMinor = Integer.parseInt(v[1]);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Path users = Paths.get(args.length > 0 ? args[0] : "stubs/server/users.txt");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		StubServer stub = new StubServer(users);
		stub.start(port);
		System.out.println("CLS/ZS stub server on port " + port + ", users from " + users);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** How many requests have arrived whose method, host, path and decoded parameters hold all these parts. */
	public synchronized int count(String... parts) {
		int count = 0;
		for (String entry : log) {
			boolean all = true;
			for (String part : parts) {
				all &= entry.contains(part);
			}
			count += all ? 1 : 0;
		}
		return count;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			Map<String, String> params = new LinkedHashMap<>();
			// As a servlet reads them: from the query, then from a form body.
			String query = exchange.getRequestURI().getRawQuery();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : ((query == null ? "" : query) + "&" + form).split("&")) {
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				params.put(eq < 0 ? pair : pair.substring(0, eq),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String path = exchange.getRequestURI().getPath();
			synchronized (this) {
				log.add(exchange.getRequestMethod() + " " + host + " " + path + " " + params);
				if (path.endsWith("ZebraGateway")) {
					reply = cls(parse(params.get("message")), host);
				} else if (path.startsWith("/zmobile3")) {
					reply = "zsmessage".equals(params.get("comm")) ? zsMessage(params) : poll(params);
				} else if (path.startsWith("/zmobile2")) {
					reply = callCommand(params);
				} else if (path.startsWith("/zmobile")) {
					reply = mcuMessage(params);
				} else {
					reply = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = null;
		}
		byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- CLS ----

	private String cls(Map<String, String> zebra, String host) {
		String type = zebra.get("@type");
		String command = type.substring(type.indexOf('#') + 1);
		Map<String, String> keys = new LinkedHashMap<>();
		String errorCode = "0";
		switch (command) {
		case "locateZAS":
			keys.put("zas", host);
			break;
		case "locate": {
			String[] gateway = gateways.get(zebra.get("gateway"));
			if (gateway == null) {
				errorCode = "1";
				break;
			}
			keys.put("user", gateway[0]);
			if (gateway[1] != null) {
				keys.put("loginURL", gateway[1]);
			}
			break;
		}
		case "login": {
			String loginId = zebra.get("login_id");
			String[] user = users.get(loginId);
			boolean sng = "true".equals(zebra.get("isSNGLogin"));
			boolean viaGateway = false;
			for (String[] gateway : gateways.values()) {
				viaGateway |= gateway[0].equals(loginId);
			}
			if (user == null || (sng ? !viaGateway : !user[0].equals(zebra.get("password")))) {
				errorCode = "1";
				keys.put("error", "invalid login");
				break;
			}
			Session session = new Session(loginId, zebra.get("@service"));
			sessions.put(loginId, session);
			String zsHost = host.split(":")[0];
			keys.put("session_id", session.id);
			keys.put("username", loginId);
			keys.put("endpoint", zsHost + ":80");
			keys.put("vid", "vid-" + loginId);
			keys.put("mcu_sip_port", "5060");
			keys.put("shadowDial", "shadow");
			keys.put("om_server_ip", zsHost);
			keys.put("om_server_port", "3478");
			keys.put("is_sip_domain_om", "true");
			keys.put("media_login_api_name", "obrinex");
			keys.put("video_resolution", "640by480");
			keys.put("sip_domain_name", "");
			keys.put("email", user[1]);
			break;
		}
		case "logout":
			signOut(sessions.get(zebra.get("@username")));
			break;
		case "checkUpgrade":
			if (Integer.parseInt(zebra.get("major")) != latestMajor || Integer.parseInt(zebra.get("minor")) >= latestMinor) {
				errorCode = "1";
				break;
			}
			keys.put("latest_version", latestMajor + "." + latestMinor);
			break;
		case "sendInvite": {
			String destination = zebra.get("destination");
			if (!invited.add(destination)) {
				errorCode = "-98";
				break;
			}
			keys.put("email".equals(zebra.get("type")) ? "email_to" : "mobile_to", destination);
			break;
		}
		default:
			break;
		}
		return zebra(zebra.get("@username"), zebra.get("@service"), type, errorCode, keys) + "\n";
	}

	// ---- ZS ----

	private Session session(Map<String, String> params) {
		Session session = sessions.get(params.get("username"));
		return session != null && session.id.equals(params.get("sessionid")) ? session : null;
	}

	private String poll(Map<String, String> params) {
		Session session = session(params);
		if (session == null) {
			return "disconnected\nEMPTY\n";
		}
		String state = session.call != null ? "busy" : "waiting";
		if (session.zebras.isEmpty() && session.serverMessages.isEmpty()) {
			return state + "\nEMPTY\n";
		}
		StringBuilder sb = new StringBuilder(state).append("\n<poll><zebras>");
		session.zebras.forEach(sb::append);
		sb.append("</zebras><server_messages>");
		session.serverMessages.forEach(sb::append);
		session.zebras.clear();
		session.serverMessages.clear();
		return sb.append("</server_messages></poll>\n").toString();
	}

	/** The callee's answer to a call: ACCEPT#line moves the caller to the conference, FAIL refuses. */
	private String zsMessage(Map<String, String> params) {
		Session session = session(params);
		Call call = session == null ? null : pendingCallTo(session);
		if (call != null && "ZENONWAKERESPONSE".equals(params.get("command"))) {
			if (params.get("value").startsWith("ACCEPT")) {
				session.call = call;
				Map<String, String> keys = new LinkedHashMap<>();
				keys.put("mcu", "true");
				keys.put("destination", call.destination);
				keys.put("type", call.type + "DIAL");
				call.caller.zebras.add(zebra(call.caller.user, call.caller.service, "SERVER_REDIRECT", null, keys));
			} else {
				call.caller.call = null;
				call.caller.serverMessages.add(message("ZENONWAKEFAIL", session.user));
			}
		}
		return "OK\n";
	}

	private Call pendingCallTo(Session callee) {
		for (Session s : sessions.values()) {
			if (s.call != null && s.call.callee == callee && callee.call == null) {
				return s.call;
			}
		}
		return null;
	}

	private String callCommand(Map<String, String> params) {
		Session session = session(params);
		if (session == null) {
			return "FAIL\n";
		}
		switch (params.get("comm")) {
		case "placecall": {
			Map<String, String> zebra = parse(params.get("content"));
			String destination = zebra.get("destination");
			if (destination == null) {
				break; // the callee joining the call it accepted, or a fallback to the MCU
			}
			String name = destination.substring(destination.indexOf("%23") + 3);
			if (name.lastIndexOf('#') > 0) {
				name = name.substring(0, name.lastIndexOf('#'));
			}
			Session callee = sessions.get(name);
			if (callee == null || callee.call != null) {
				session.serverMessages.add(disconnect(users.containsKey(name) ? "10" : "8"));
				break;
			}
			session.call = new Call(session, callee, name, zebra.get("type"));
			Map<String, String> keys = new LinkedHashMap<>();
			keys.put("command", "zenonwake");
			keys.put("callToken", UUID.randomUUID().toString());
			keys.put("type", zebra.get("type"));
			keys.put("contactname", session.user);
			keys.put("chat_session_id", zebra.getOrDefault("chat_session_id", ""));
			if ("true".equals(zebra.get("isP2P"))) {
				keys.put("callerP2PAddress", zebra.get("callerp2pAddress"));
			}
			callee.zebras.add(zebra(callee.user, callee.service, "zenonwake", null, keys));
			break;
		}
		case "endcall":
			endCall(session);
			break;
		case "unregister":
			signOut(session);
			break;
		default:
			break;
		}
		return "OK\n";
	}

	/** The other party is told that the call has ended. */
	private void endCall(Session session) {
		if (session.call != null) {
			Session other = session.call.other(session);
			if (other.call == session.call) {
				other.call = null;
			}
			other.serverMessages.add(disconnect("0"));
			session.call = null;
		}
	}

	private void signOut(Session session) {
		if (session != null) {
			endCall(session);
			sessions.remove(session.user);
		}
	}

	/** Chat (TXTI#text) goes to the other party of the sender's call; DTMF is only kept. */
	private String mcuMessage(Map<String, String> params) {
		Session session = session(params);
		String value = params.getOrDefault("value", "");
		if (session != null && session.call != null && value.startsWith("TXTI#")) {
			session.call.other(session).serverMessages.add(message("TEXTMESSAGE", value.substring(5)));
		}
		return "OK\n";
	}

	private static String disconnect(String reason) {
		return "<message><command>MCUDISCONNECT</command><reason>" + reason + "</reason></message>";
	}

	private static String message(String name, String value) {
		return "<message><" + name + ">" + escape(value) + "</" + name + "></message>";
	}

	// ---- zebras ----

	/** A zebra's keys, with its attributes under "@name". */
	private static Map<String, String> parse(String xml) {
		Map<String, String> zebra = new HashMap<>();
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			for (String attribute : new String[] {"username", "service", "partner", "type"}) {
				zebra.put("@" + attribute, root.getAttribute(attribute));
			}
			NodeList keys = root.getElementsByTagName("key");
			for (int i = 0; i < keys.getLength(); i++) {
				Element key = (Element) keys.item(i);
				zebra.put(key.getAttribute("name"), key.getTextContent());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("not a zebra: " + xml, e);
		}
		return zebra;
	}

	private static String zebra(String username, String service, String type, String errorCode, Map<String, String> keys) {
		StringBuilder sb = new StringBuilder("<zebra username=\"").append(escape(username))
				.append("\" service=\"").append(escape(service)).append("\" partner=\"\" type=\"").append(escape(type)).append('"');
		if (errorCode != null) {
			sb.append(" error_code=\"").append(errorCode).append('"');
		}
		sb.append('>');
		keys.forEach((k, v) -> sb.append("<key name=\"").append(escape(k)).append("\">").append(escape(v)).append("</key>"));
		return sb.append("</zebra>").toString();
	}

	private static String escape(String value) {
		return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("\n", "&#10;");
	}
}
