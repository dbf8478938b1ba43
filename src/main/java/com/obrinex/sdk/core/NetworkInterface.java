/*
 * One shared instance starts an HttpConnection for each GET or POST, reporting to the caller's
 * handler, and also offers gzip helpers for UTF-8 text. compress and decompress are inverses:
 * decompress(compress(s)) gives back s.
 */
package com.obrinex.sdk.core;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Entry point for HTTP requests: each request gets its own HttpConnection, which reports to the
 * given handler.
 */
public class NetworkInterface {

	private static NetworkInterface instance = null;
	private Context context;

	private NetworkInterface(Context context) {
		this.context = context;
	}

	public static synchronized NetworkInterface getInstance(Context context) {
		if (instance == null)
			instance = new NetworkInterface(context);
		// The context is replaced on every call, so each request uses the context passed most
		// recently by any caller.
		instance.context = context;
		return instance;
	}

	/**
	 * data is not sent with a GET; the url carries the request.
	 */
	public void sendGet(String url, String data, Handler handler) {
		new HttpConnection(handler, context).get(url, false, false);
	}

	public void sendPost(String url, String data, Handler handler) {
		new HttpConnection(handler, context).post(url, data, false, false);
	}

	/**
	 * Gzips the UTF-8 bytes of the text.
	 */
	public static byte[] compress(String text) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bos);
		gzip.write(text.getBytes("UTF-8"));
		// Closing the gzip stream writes its trailer into bos; taking the bytes before the close
		// would give an incomplete stream.
		gzip.close();
		return bos.toByteArray();
	}

	public static String decompress(byte[] compressed) throws IOException {
		GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// Reads in chunks of up to 1024 bytes until the stream reports -1 at its end.
		while ((read = gzip.read(buffer)) != -1) {
			bos.write(buffer, 0, read);
		}
		gzip.close();
		return bos.toString("UTF-8");
	}
}
