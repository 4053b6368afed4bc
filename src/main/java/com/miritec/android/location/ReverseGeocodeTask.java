/*
 * Looks up the address at a request's coordinates and stores it in the shared cache under the key
 * formatted from those coordinates. The lookup is skipped when that key already holds an address.
 */
package com.miritec.android.location;

import android.location.Address;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.miritec.android.services.requestservice.ServiceRequest;

import org.json.JSONObject;

/**
 * Finds the address at a point, kept by its rounded coordinates.
 */
public class ReverseGeocodeTask extends GeocoderTask {

	public ReverseGeocodeTask(RequestQueue requestQueue, LruCache<String, Address> cache) {
		super(requestQueue, cache);
	}

	@Override
	public void run(ServiceRequest request) {
		double lat = request.getDouble("com.miritec.android.location.PARAM_LATITUDE");
		double lon = request.getDouble("com.miritec.android.location.PARAM_LONGITUDE");
		String key = LocationRequestService.formatCoordinates(lat, lon);
		// Nothing is returned, so callers read the result from the cache. A failed lookup stores
		// nothing, so a later request for the same point tries again.
		if (cache.get(key) == null) {
			JSONObject result = fetchFirstResult("latlng=" + lat + "," + lon);
			if (result != null) {
				cache.put(key, toAddress(result, lat, lon));
			}
		}
	}
}
