/*
 * Starts an HTTP server on a free loopback port before each test and sends requests to it through
 * NetworkInterface and HttpConnection, which report back as Messages to a handler on the main
 * looper. results then runs that looper until enough finished requests have been recorded. The
 * /echo context returns the method and the body, and handles gzip in each direction based on the
 * request headers. /empty sends no body, /image sends a 2 by 3 PNG, and /slow records how many
 * requests overlap.
 */
package com.obrinex.sdk.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HTTP requests through NetworkInterface and HttpConnection, against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {

	Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	/**
	 * running counts the /slow requests being served right now, and mostRunning holds the highest
	 * value that count has reached. Both are atomics because the server's thread pool updates them
	 * from many threads at once.
	 */
	final AtomicInteger running = new AtomicInteger();
	final AtomicInteger mostRunning = new AtomicInteger();
	final List<Message> messages = new ArrayList<Message>();
	final Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			// Message.obtain(msg) keeps a copy, because the looper recycles the message it passes
			// in once handleMessage returns.
			messages.add(Message.obtain(msg));
		}
	};

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which is read back into base once the server
		// has started; 20 is the backlog of connections waiting to be accepted.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 20);
		server.createContext("/echo", exchange -> {
			InputStream in = exchange.getRequestBody();
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
				in = new GZIPInputStream(in);
			// The reply is the method, CRLF, the decoded body, then two newlines. For example, a
			// POST of name=é gives "POST\r\nname=é\n\n", which the tests expect as the lines
			// {"POST", "name=é"}, and a GET with no body gives just {"GET"}.
			byte[] reply = (exchange.getRequestMethod() + "\r\n" + new String(in.readAllBytes(), "UTF-8") + "\n\n").getBytes("UTF-8");
			if ("gzip".equals(exchange.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(reply);
				}
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
				reply = zipped.toByteArray();
			}
			reply(exchange, reply);
		});
		server.createContext("/empty", exchange -> reply(exchange, new byte[0]));
		server.createContext("/image", exchange -> {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
			reply(exchange, png.toByteArray());
		});
		server.createContext("/slow", exchange -> {
			// accumulateAndGet with Math::max raises mostRunning to the current count, including
			// this request, so after a test it holds the peak overlap. The 150 ms sleep keeps the
			// requests overlapping long enough to be counted.
			mostRunning.accumulateAndGet(running.incrementAndGet(), Math::max);
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
			running.decrementAndGet();
			reply(exchange, "done".getBytes());
		});
		// A cached pool gives each exchange its own thread; without setExecutor, HttpServer
		// handles exchanges one at a time on its own thread, and /slow requests could never
		// overlap.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// stop(0) closes the server at once, without waiting for open exchanges to finish.
		server.stop(0);
	}

	static void reply(HttpExchange exchange, byte[] body) throws IOException {
		// HttpServer reads -1 as "no body" and 0 as a chunked body of unknown length, so an empty
		// reply must send -1.
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Runs the main looper until this many requests have ended, and returns their last messages. */
	List<Message> results(final int count) {
		final List<Message> results = new ArrayList<Message>();
		ServerTestBase.await(count + " replies", () -> {
			// The list is rebuilt on each check because messages keeps growing while the looper
			// runs. DID_START notices are skipped, so count means requests that have ended.
			results.clear();
			for (Message m : messages)
				if (m.what != HttpConnection.DID_START)
					results.add(m);
			return results.size() >= count;
		});
		// The check is for equality, so more messages than expected fail the test, not only fewer.
		assertEquals(count, results.size());
		return results;
	}

	@Test
	public void getAndPostDeliverTheReplyLines() {
		NetworkInterface.getInstance(app).sendGet(base + "/echo", null, handler);
		Message get = results(1).get(0);
		// DID_START is delivered ahead of the result, so it sits first in messages.
		assertEquals(HttpConnection.DID_START, messages.get(0).what);
		assertEquals(HttpConnection.DID_SUCCEED, get.what);
		assertArrayEquals(new String[] {"GET"}, (String[]) get.obj);

		messages.clear();
		NetworkInterface.getInstance(app).sendPost(base + "/echo", "name=é", handler);
		assertArrayEquals(new String[] {"POST", "name=é"}, (String[]) results(1).get(0).obj);

		messages.clear();
		// The assertion message states that this call gzips the request body and asks for a
		// gzipped reply. /echo undoes and applies gzip based on the Content-Encoding and
		// Accept-Encoding headers, so plain lines must still come back.
		new HttpConnection(handler, app).post(base + "/echo", "name=é", true, false);
		assertArrayEquals("gzipped both ways", new String[] {"POST", "name=é"}, (String[]) results(1).get(0).obj);
	}

	@Test
	public void putDeleteAndBitmap() {
		new HttpConnection(handler, app).put(base + "/echo", "x=1", false, false);
		assertArrayEquals(new String[] {"PUT", "x=1"}, (String[]) results(1).get(0).obj);

		messages.clear();
		new HttpConnection(handler, app).delete(base + "/echo", false, false);
		assertArrayEquals(new String[] {"DELETE"}, (String[]) results(1).get(0).obj);

		messages.clear();
		new HttpConnection(handler, app).bitmap(base + "/image", false, false);
		// /image sends a 2 by 3 PNG, so the decoded Bitmap must keep width 2 and height 3.
		Bitmap image = (Bitmap) results(1).get(0).obj;
		assertEquals(2, image.getWidth());
		assertEquals(3, image.getHeight());
	}

	@Test
	public void emptyRepliesAndRefusedConnectionsAreErrors() {
		NetworkInterface.getInstance(app).sendGet(base + "/empty", null, handler);
		Message empty = results(1).get(0);
		// A reply with no body is reported as an error whose object is the empty string.
		assertEquals(HttpConnection.DID_ERROR, empty.what);
		assertEquals("", empty.obj);

		messages.clear();
		// Nothing is expected to listen on loopback port 9, so the connection is refused and the
		// exception itself becomes the message object.
		NetworkInterface.getInstance(app).sendGet("http://127.0.0.1:9/", null, handler);
		Message refused = results(1).get(0);
		assertEquals(HttpConnection.DID_ERROR, refused.what);
		assertTrue(refused.obj instanceof Exception);
	}

	@Test
	public void requestsBeyondTheRunningOnesWaitTheirTurn() {
		// Three more requests than the manager's limit means some must queue. A peak of exactly
		// MAX_CONNECTIONS shows the limit held, and also that the running requests did overlap.
		int count = HTTPConnectionManager.MAX_CONNECTIONS + 3;
		for (int i = 0; i < count; i++)
			NetworkInterface.getInstance(app).sendGet(base + "/slow", null, handler);

		for (Message m : results(count))
			assertEquals(HttpConnection.DID_SUCCEED, m.what);
		assertEquals(HTTPConnectionManager.MAX_CONNECTIONS, mostRunning.get());
	}

	@Test
	public void compressAndDecompressRoundTrip() throws IOException {
		byte[] gzip = NetworkInterface.compress("zebra ünïcode");
		// 0x1f 0x8b are the gzip magic bytes, so compress yields a full gzip stream rather than
		// raw deflate data.
		assertEquals((byte) 0x1f, gzip[0]);
		assertEquals((byte) 0x8b, gzip[1]);
		assertEquals("zebra ünïcode", NetworkInterface.decompress(gzip));
	}
}
