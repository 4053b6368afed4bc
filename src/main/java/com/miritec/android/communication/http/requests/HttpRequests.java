package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.communication.http.response.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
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
		HttpPost post = new HttpPost(url);
		if (asJson) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, String> param : params.entrySet()) {
				json.put(param.getKey(), param.getValue());
			}
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json");
			post.setEntity(entity);
		} else {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			org.apache.http.HttpResponse response = client.execute(post);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			return new HttpResponse(response.getStatusLine().getStatusCode(), body);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
