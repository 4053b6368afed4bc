/*
 * Base of the geocoding tasks. A subclass builds a query string, and fetchFirstResult sends it
 * through the shared Volley queue and waits for the JSON answer. toAddress then turns the result
 * into an Address for the shared LruCache, which the subclass fills. future.get blocks the calling
 * thread.
 */
package com.miritec.android.location;

import android.location.Address;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.utils.log.Log;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geocoding through the geocode endpoint that GeocoderHelper uses; answers are kept in a cache.
 */
abstract class GeocoderTask extends TaskQueueService.Task {

	private static final String GEOCODE_URL = "http://maps.google.com/maps/api/geocode/json?sensor=false&";

	private final RequestQueue requestQueue;
	protected final LruCache<String, Address> cache;

	GeocoderTask(RequestQueue requestQueue, LruCache<String, Address> cache) {
		this.requestQueue = requestQueue;
		this.cache = cache;
	}

	/**
	 * The first result for the query, or null when there is none or the request fails.
	 */
	protected JSONObject fetchFirstResult(String query) {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		// The future acts as both the listener and the error listener, so either a response or an
		// error ends the wait.
		requestQueue.add(new JsonObjectRequest(Request.Method.GET, GEOCODE_URL + query, future, future));
		try {
			// Waits up to 30 seconds. A timeout, an error response or an interrupt lands in the
			// catch and yields null.
			JSONObject json = future.get(30, TimeUnit.SECONDS);
			JSONArray results = json.optJSONArray("results");
			// Any status other than OK, such as ZERO_RESULTS, or an empty results list gives null.
			if ("OK".equals(json.optString("status")) && results != null && results.length() > 0) {
				return results.getJSONObject(0);
			}
		} catch (Exception e) {
			Log.e("TQS", "Geocoding " + query + " failed", e);
		}
		return null;
	}

	protected static Address toAddress(JSONObject result, double latitude, double longitude) {
		Address address = new Address(Locale.getDefault());
		// Only the first address line is set, from formatted_address. The coordinates come from
		// the caller.
		address.setAddressLine(0, result.optString("formatted_address"));
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		return address;
	}
}
