/*
 * Builds two one-off BaseRequest subclasses whose setParameters add the query values and whose
 * parseResult turns the JSON answer into Offender objects or one OffenderInfo, both reading
 * details through info(). A RequestException from execute is logged under LOG_TAG and becomes an
 * empty list or null, so callers of these methods never catch it.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.safety.Offender;
import com.miritec.android.data.safety.OffenderInfo;
import com.miritec.android.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered offenders from the program's server: those near a point, and one offender's details.
 */
public class LoadOffenders {
	static final String LOG_TAG = "LoadOffenders";

	/**
	 * Offenders within latSpan and lonSpan degrees of the centre on each side. The list has no
	 * offences yet; it is empty when the request fails.
	 */
	public static List<Offender> getOffenderListForCenter(final float lat, final float lon, final float latSpan, final float lonSpan) {
		// The anonymous subclass captures the four final arguments, which is why they are declared
		// final.
		BaseRequest<List<Offender>> request = new BaseRequest<List<Offender>>("/api/mobile/getOffenders") {
			public void setParameters(HttpRunner.Bean bean) {
				bean.addParam("lat", Float.toString(lat));
				bean.addParam("lon", Float.toString(lon));
				bean.addParam("lat_span", Float.toString(latSpan));
				bean.addParam("lon_span", Float.toString(lonSpan));
			}

			public List<Offender> parseResult(JSONObject result) throws JSONException, RequestException {
				// Any status but 200 is rejected before the body is read, so an error body is
				// never parsed as offenders.
				if (getStatus() != 200)
					throw new RequestException(getStatusMessage());
				JSONArray offenders = result.getJSONArray("Offenders");
				List<Offender> list = new ArrayList<Offender>();
				for (int i = 0; i < offenders.length(); i++) {
					JSONObject offender = offenders.getJSONObject(i);
					// The same JSON element gives the position and, through info, the details, so
					// each element must carry every field info reads.
					list.add(new Offender(offender.getString("uid"), offender.getDouble("lat"), offender.getDouble("lon"), info(offender)));
				}
				return list;
			}
		};
		try {
			List<Offender> list = request.execute();
			// A null from execute is turned into an empty list, so callers never get null here.
			if (list != null)
				return list;
		} catch (RequestException e) {
			Log.e(LOG_TAG, "Failed to load offenders", e);
		}
		return new ArrayList<Offender>();
	}

	/**
	 * The offender's details with the offences, or null when the request fails.
	 */
	public static OffenderInfo getOffenderInfo(final String uid) {
		BaseRequest<OffenderInfo> request = new BaseRequest<OffenderInfo>("/api/mobile/getOffenderInfo") {
			public void setParameters(HttpRunner.Bean bean) {
				bean.addParam("uid", uid);
			}

			public OffenderInfo parseResult(JSONObject result) throws JSONException, RequestException {
				if (getStatus() != 200)
					throw new RequestException(getStatusMessage());
				// Unlike the list call, this reads the details from the "Offender" member of the
				// answer.
				return info(result.getJSONObject("Offender"));
			}
		};
		try {
			// Whatever execute returns is passed on, so a null from it also reaches the caller.
			return request.execute();
		} catch (RequestException e) {
			Log.e(LOG_TAG, "Failed to load offender " + uid, e);
			return null;
		}
	}

	/**
	 * Every field but offence is read with getString and throws JSONException when missing;
	 * offence uses optString, so a missing one becomes "".
	 */
	static OffenderInfo info(JSONObject offender) throws JSONException {
		OffenderInfo info = new OffenderInfo();
		info.fullName = offender.getString("fullName");
		info.dob = offender.getString("dob");
		info.gender = offender.getString("gender");
		info.race = offender.getString("race");
		info.height = offender.getString("height");
		info.city = offender.getString("city");
		info.address = offender.getString("address");
		info.offence = offender.optString("offence");
		info.photoLocation = offender.getString("photo");
		return info;
	}
}
