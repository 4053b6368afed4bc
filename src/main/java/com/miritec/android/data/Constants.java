package com.miritec.android.data;

/**
 * Keys and links of the outside services. The keys are placeholders that the stand-ins and the
 * server replacement accept.
 */
public class Constants {

	public static final String FLURRY_API_KEY = "flurry-api-key";
	public static final String FB_API_KEY = "facebook-app-id";

	public static final String TW_CONSUMER_KEY = "twitter-consumer-key";
	public static final String TW_CONSUMER_SECRET = "twitter-consumer-secret";
	/**
	 * TwitterDialog's WebView catches every URL that starts with this one and reads its
	 * oauth_verifier (or done) query parameter, so it never leaves the device.
	 */
	public static final String TW_CALLBACK_URL = "fake://request/callback";

	/**
	 * Formatted with the application's package name.
	 */
	public static final String APP_MARKET_LINK = "market://details?id=%s";
}
