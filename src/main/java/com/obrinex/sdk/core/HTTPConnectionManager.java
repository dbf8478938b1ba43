/*
 * Caps the number of concurrent HttpConnection threads through one shared, lazily created
 * instance. push queues a connection and starts the oldest waiting one while a slot is free.
 * didComplete frees the finished connection's slot and starts the next. Both run under the
 * instance lock, so active and queue always change together.
 */
package com.obrinex.sdk.core;

import java.util.ArrayList;

/**
 * Runs pushed connections on background threads, MAX_CONNECTIONS at a time; the rest wait in
 * order and start as running ones complete.
 */
public class HTTPConnectionManager {

	public static final int MAX_CONNECTIONS = 5;

	private static HTTPConnectionManager instance = null;

	private ArrayList<HttpConnection> active = new ArrayList<HttpConnection>();
	private ArrayList<HttpConnection> queue = new ArrayList<HttpConnection>();

	public static synchronized HTTPConnectionManager getInstance() {
		if (instance == null)
			instance = new HTTPConnectionManager();
		return instance;
	}

	public synchronized void push(HttpConnection connection) {
		queue.add(connection);
		if (active.size() < MAX_CONNECTIONS)
			startNext();
	}

	public synchronized void didComplete(HttpConnection connection) {
		active.remove(connection);
		startNext();
	}

	/**
	 * Starts at most one connection, the oldest queued; with six pushes and none done yet, the
	 * sixth waits for a didComplete.
	 */
	private void startNext() {
		if (!queue.isEmpty()) {
			HttpConnection next = queue.remove(0);
			active.add(next);
			new Thread(next).start();
		}
	}
}
