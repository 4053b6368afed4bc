/*
 * Fetches family information for the current user in two steps: update sends a POST with OAuth
 * parameters carrying the user's location and address and returns the parsed JSON reply, and
 * processResult checks its Status and pulls out the FamilyMemberInfo array. The reply passes
 * through the static status field written by the anonymous reader.
 */
package com.miritec.android.communication.http.requests;

import android.content.Context;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.managers.RequestsManager;
import com.miritec.android.utils.log.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoUpdate {

	public interface InfoUpdateController {
		public boolean isMemberUpdateRequired();
	}
	
	final static String LOG_TAG="UpdateInfo";
	
	static HttpRunner httpRunner = RequestsManager.getHttpClient();
	static JSONObject status = null;
	
	/**
	 * Returns an empty object when there is no current user, which processResult rejects because
	 * it has no Status, and null when the request fails or the reply is not JSON.
	 */
	public static JSONObject update(Context context) {
		FamilyMember fm = Model.getCurrentUser();
		if (fm == null)
			return new JSONObject();
		
		fm.ensureAddress(context);
		
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		String url = "/api/mobile/getFamilyInfo";
		DBProvider.refreshLastValues(fm.uid);
		if (Model.lastMessageID != null && Model.lastMessageID.length() > 0)
			url += "?mid=" + Model.lastMessageID;
		
		if (Model.getCurrentUser().getPoint() != null) {
			// pass current location to server as well
			bean.addParam("lat",
					Double.toString(fm.getPoint().getLatitudeE6() / 1E6));
			bean.addParam("lon",
					Double.toString(fm.getPoint().getLongitudeE6() / 1E6));
			bean.addParam("accuracy", Double.toString(fm.getAccuracy()));
		}
		bean.addParam("address1", fm.getAddress1());
		bean.addParam("address2", fm.getAddress2());
		bean.setUrl(url);
		OAuth.addOAuthParams(bean);
		Log.v(LOG_TAG, "getAggregateInfo update: bean " + bean);
		bean
				.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
		bean.setCookie(false);

		HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
			public void read(String responseBody) {
				try {
					status = new JSONObject(responseBody);
				} catch (JSONException je) {
				}
			}

			public void handleFailure(String error) {
			}

			public void handleSuccess() {
			}
		};
		status = null;
		httpRunner.execute(bean, responseReader);
		return status;
	}
	
	public static JSONArray processResult(JSONObject status, Context context) {
		if (status == null) // no parsed response from the server
			return null;

		// Stays -1 when Status is missing or not a number, so such replies return null like any
		// non-200 status.
		int statusCode=-1;
		try {
			statusCode = status.getInt("Status");
		} catch (Exception exc) {
		}
		if (statusCode != 200)
			return null;
				
		JSONArray info = null;
		try {
			info = status.getJSONArray("FamilyMemberInfo");
		} catch (JSONException e1) {
			Log.e(LOG_TAG, "Failed to parse json result from field FamilyMemberInfo", e1);
		}
		return info;		
	}
}
