/*
 * Sends the requests of Volley's HttpClient stack through one fixed http proxy by setting it as
 * the default proxy on the passed client's parameters.
 */
package com.miritec.android.location;

import com.android.volley.toolbox.HttpClientStack;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRouteParams;

/**
 * HttpClientStack whose client goes through an http proxy.
 */
public class ProxyHttpStack extends HttpClientStack {

	public ProxyHttpStack(HttpClient client, String proxyHost, int proxyPort) {
		super(client);
		ConnRouteParams.setDefaultProxy(client.getParams(), new HttpHost(proxyHost, proxyPort));
	}
}
