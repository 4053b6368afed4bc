/*
 * Runs one address lookup as a queued task. It builds the geocode query from the request's address
 * and optional box. When the cache lacks that query, it fetches the first result and stores its
 * point and formatted address under the query string. Results only go into the shared cache; run
 * returns nothing.
 */
package com.miritec.android.location;

import android.location.Address;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.miritec.android.services.requestservice.ServiceRequest;

import org.json.JSONObject;

/**
 * Finds the point of an address, within a south-west/north-east box when the request gives one;
 * kept by the query and box.
 */
public class GeocodeTask extends GeocoderTask {

	public GeocodeTask(RequestQueue requestQueue, LruCache<String, Address> cache) {
		super(requestQueue, cache);
	}

	@Override
	public void run(ServiceRequest request) {
		String query = "address=" + Uri.encode(request.getString("com.miritec.android.location.PARAM_ADDRESS"));
		if (request.has("com.miritec.android.location.PARAM_SW_LAT")) {
			// The box is written as swLat,swLon|neLat,neLon with the bar encoded, for example
			// bounds=40.0,-75.0%7C41.0,-73.0. The box is thus part of the cache key.
			query += "&bounds=" + request.getDouble("com.miritec.android.location.PARAM_SW_LAT")
					+ "," + request.getDouble("com.miritec.android.location.PARAM_SW_LON")
					+ Uri.encode("|") + request.getDouble("com.miritec.android.location.PARAM_NE_LAT")
					+ "," + request.getDouble("com.miritec.android.location.PARAM_NE_LON");
		}
		if (cache.get(query) == null) {
			JSONObject result = fetchFirstResult(query);
			JSONObject location = result == null ? null : result.optJSONObject("geometry");
			location = location == null ? null : location.optJSONObject("location");
			// Only a result that has a location is cached, so a failed lookup is tried again on
			// the next request.
			if (location != null) {
				cache.put(query, toAddress(result, location.optDouble("lat"), location.optDouble("lng")));
			}
		}
	}
}
