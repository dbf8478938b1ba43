/*
 * Replacement for the platform's legacy android.net.http.AndroidHttpClient, which android-all 15
 * no longer holds: the members the SDK calls, handed on to Apache HttpClient 4.2.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private final DefaultHttpClient delegate = new DefaultHttpClient();

	private AndroidHttpClient(String userAgent) {
		HttpProtocolParams.setUserAgent(delegate.getParams(), userAgent);
	}

	/**
	 * Only the user agent is set here; the platform's newInstance also sets 60-second timeouts and
	 * turns off redirect following.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpParams getParams() {
		return delegate.getParams();
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return delegate.execute(request);
	}

	/** The entity's content, gunzipped when its Content-Encoding is gzip. */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream content = entity.getContent();
		Header encoding = entity.getContentEncoding();
		return encoding != null && encoding.getValue().contains("gzip") ? new GZIPInputStream(content) : content;
	}

	public void close() {
		delegate.getConnectionManager().shutdown();
	}
}
