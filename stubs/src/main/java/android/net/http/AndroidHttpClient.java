// Stand-in for android.net.http.AndroidHttpClient, gone from the platform: the Apache client with a user agent.
package android.net.http;

import android.content.Context;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

/** A DefaultHttpClient with a pooled, thread-safe connection manager. */
public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient(String userAgent) {
		super(new PoolingClientConnectionManager());
		HttpProtocolParams.setUserAgent(getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent, Context context) {
		return new AndroidHttpClient(userAgent);
	}

	public void close() {
		getConnectionManager().shutdown();
	}
}
