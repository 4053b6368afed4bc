/*
 * A BaseRequest that sends the member's uid as user_id and turns the History array of a 200 answer
 * into HistoryRecords, one per element, in the same order.
 */
package com.miritec.android.communication.http.requests;

import com.google.android.maps.GeoPoint;
import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.HistoryRecord;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One member's location history: the places the member stayed, each with the time span.
 */
public class LocalHistoryRequest extends BaseRequest<HistoryRecord[]> {

	private final String uid;

	public LocalHistoryRequest(String uid) {
		super("/api/mobile/getLocationHistory");
		this.uid = uid;
	}

	@Override
	public void setParameters(HttpRunner.Bean bean) {
		bean.addParam("user_id", uid);
	}

	@Override
	public HistoryRecord[] parseResult(JSONObject result) throws JSONException, RequestException {
		if (getStatus() != 200)
			throw new RequestException(getStatusMessage());
		// Times are seconds since the epoch.
		JSONArray history = result.getJSONArray("History");
		// The array is sized to the JSON array, so an empty history gives an empty array, not
		// null.
		HistoryRecord[] records = new HistoryRecord[history.length()];
		for (int i = 0; i < records.length; i++) {
			JSONObject record = history.getJSONObject(i);
			// GeoPoint takes microdegrees: a latitude of 37.422 becomes round(37422000.0) =
			// 37422000.
			GeoPoint point = new GeoPoint((int) Math.round(record.getDouble("lat") * 1E6), (int) Math.round(record.getDouble("lon") * 1E6));
			// The seconds are read as long, so the multiplication by 1000 is done in long: 1500
			// seconds gives 1500000 ms.
			records[i] = new HistoryRecord(point, record.getString("address"), new Date(record.getLong("start") * 1000),
					new Date(record.getLong("end") * 1000));
		}
		return records;
	}
}
