package com.miritec.android.communication.http.requests;

import android.util.Base64;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.communication.http.URLs;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.utils.log.Log;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * OAuth 1.0 (RFC 5849) with HMAC-SHA1, the parameters carried with the request's own parameters.
 * Sign-in takes a request token, has the server authorize it for the member who signs in, and
 * trades it for the access token that DBProvider keeps for the active user.
 */
public class OAuth {
	static final String LOG_TAG = "OAuth";

	/** The program's consumer, as the server has it registered. */
	public static final String CONSUMER_KEY = "safetymap-android";
	public static final String CONSUMER_SECRET = "safetymap-android-secret";

	static final Charset UTF8 = Charset.forName("UTF-8");
	static final SecureRandom random = new SecureRandom();

	/** The request token between getRequestToken and getAccessToken. */
	static OAuthToken requestToken = null;

	public static class OAuthToken {
		private final String token;
		private final String secret;

		public OAuthToken(String token, String secret) {
			this.token = token;
			this.secret = secret;
		}

		public String getToken() {
			return token;
		}

		public String getTokenSecret() {
			return secret;
		}
	}

	public static void resetOAuthValues() {
		requestToken = null;
	}

	/**
	 * A new request token signed by the consumer alone, or null when the server gives none.
	 */
	public static OAuthToken getRequestToken() {
		requestToken = fetchToken("/oauth/request_token", null);
		return requestToken;
	}

	/**
	 * Trades the authorized request token for the access token of the member it was authorized
	 * for. Null without a request token or when the server refuses.
	 */
	public static OAuthToken getAccessToken() {
		if (requestToken == null)
			return null;
		OAuthToken token = fetchToken("/oauth/access_token", requestToken);
		requestToken = null;
		return token;
	}

	/**
	 * Signs the bean with the active user's access token, or with the consumer alone when no user
	 * has one. Call it after every other parameter is added.
	 */
	public static void addOAuthParams(HttpRunner.Bean bean) {
		sign(bean, DBProvider.getActiveUserOAuth());
	}

	static OAuthToken fetchToken(String path, OAuthToken token) {
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		bean.setUrl(path);
		sign(bean, token);
		final OAuthToken[] result = new OAuthToken[1];
		new HttpRunner().execute(bean, new HttpRunner.ResponseReader() {
			public void read(String responseBody) {
				String token = null, secret = null;
				for (NameValuePair p : URLEncodedUtils.parse(responseBody, UTF8)) {
					if (p.getName().equals("oauth_token"))
						token = p.getValue();
					else if (p.getName().equals("oauth_token_secret"))
						secret = p.getValue();
				}
				if (token != null && secret != null)
					result[0] = new OAuthToken(token, secret);
			}

			public void handleFailure(String error) {
				Log.e(LOG_TAG, "Token request failed: " + error);
			}

			public void handleSuccess() {
			}
		});
		return result[0];
	}

	static void sign(HttpRunner.Bean bean, OAuthToken token) {
		bean.addParam("oauth_consumer_key", CONSUMER_KEY);
		if (token != null)
			bean.addParam("oauth_token", token.getToken());
		bean.addParam("oauth_signature_method", "HMAC-SHA1");
		bean.addParam("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
		bean.addParam("oauth_nonce", Long.toHexString(random.nextLong()));
		bean.addParam("oauth_version", "1.0");

		// The query of the url is signed with the other parameters and left out of the base url.
		String path = bean.getUrl();
		List<NameValuePair> params = new ArrayList<NameValuePair>(bean.params);
		int q = path.indexOf('?');
		if (q >= 0) {
			params.addAll(URLEncodedUtils.parse(path.substring(q + 1), UTF8));
			path = path.substring(0, q);
		}
		List<String[]> pairs = new ArrayList<String[]>();
		for (NameValuePair p : params)
			pairs.add(new String[] { encode(p.getName()), encode(p.getValue()) });
		Collections.sort(pairs, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] p : pairs)
			normalized.append(normalized.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);

		String base = bean.getMethod() + "&" + encode("https://" + URLs.HOST + path) + "&" + encode(normalized.toString());
		String key = encode(CONSUMER_SECRET) + "&" + (token == null ? "" : encode(token.getTokenSecret()));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
			bean.addParam("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes(UTF8)), Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to sign", e);
		}
	}

	/** RFC 3986 percent-encoding: everything but unreserved characters. */
	static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (Exception e) {
			return "";
		}
	}
}
