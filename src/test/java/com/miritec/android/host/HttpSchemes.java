package com.miritec.android.host;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part for a DefaultHttpClient made with defaults (signpost's provider makes one):
 * Robolectric's Android carries the platform's own, older org.apache.http.conn.ssl.SSLSocketFactory,
 * which httpclient 4.5's default https scheme cannot call. This registers the platform's socket
 * factory through the Scheme constructor made for it, as HttpRunner does.
 */
@SuppressWarnings("deprecation")
@Implements(className = "org.apache.http.impl.conn.SchemeRegistryFactory")
public class HttpSchemes {

	@Implementation
	protected static SchemeRegistry createDefault() {
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return schemes;
	}
}
