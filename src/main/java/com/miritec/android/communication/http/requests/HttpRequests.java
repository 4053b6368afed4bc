/*
 * Encodes a string map as a form or a JSON body, posts it with HttpURLConnection and reads the
 * whole reply into an HttpResponse, whether the status is a success or an error.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;
import android.net.Uri;

import com.miritec.android.communication.http.response.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking requests to a full url; any status comes back as a response, only a failed exchange
 * throws.
 */
public class HttpRequests {

	/**
	 * Posts params as a form, or as one JSON object when asJson is set.
	 */
	public static HttpResponse post(Context context, String url, Map<String, String> params, boolean asJson)
			throws IOException, JSONException {
		String body;
		// Each map entry becomes one string member, so {lat=1.5} is sent as {"lat":"1.5"} and
		// never as a number.
		if (asJson) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, String> param : params.entrySet()) {
				json.put(param.getKey(), param.getValue());
			}
			body = json.toString();
		} else {
			// The builder is used only to percent-encode pairs into a query string such as
			// lat=1.5&lon=2, which then becomes the body.
			Uri.Builder form = new Uri.Builder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				form.appendQueryParameter(param.getKey(), param.getValue());
			}
			// With an empty map the built query can be null, which the write below turns into an
			// empty body.
			body = form.build().getEncodedQuery();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Connecting and each read wait at most 10 seconds; past that the call throws instead
			// of blocking the caller.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					asJson ? "application/json; charset=UTF-8" : "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
			out.close();
			int status = connection.getResponseCode();
			// Statuses of 400 and above are read from the error stream, so their body still
			// reaches the caller; that stream can be null when there is no body, hence the check
			// below.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream read = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				// The loop stops when read returns -1 at the end of the stream; each chunk is
				// appended whole.
				for (int n; (n = in.read(buffer)) > 0;) {
					read.write(buffer, 0, n);
				}
				in.close();
			}
			return new HttpResponse(status, read.toString("UTF-8"));
		} finally {
			// The connection is released here even when writing or reading throws.
			connection.disconnect();
		}
	}
}
