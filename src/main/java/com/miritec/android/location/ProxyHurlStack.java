/*
 * Routes each connection that Volley's URL-connection stack opens through one http proxy. The
 * proxy is built once from host and port and then reused for every request.
 */
package com.miritec.android.location;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * HurlStack whose connections go through an http proxy.
 */
public class ProxyHurlStack extends HurlStack {

	private final Proxy proxy;

	public ProxyHurlStack(String proxyHost, int proxyPort) {
		// The InetSocketAddress constructor tries to resolve the host name here, when the stack is
		// built.
		proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
	}

	@Override
	protected HttpURLConnection createConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection(proxy);
	}
}
