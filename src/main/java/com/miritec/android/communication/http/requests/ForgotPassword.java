/*
 * Posts an email address to the password-reset endpoint without OAuth parameters and reports
 * whether the server answered Status "200". The reader stores the parsed reply, or null on failure
 * or invalid JSON, in the static result, which _handleResponse then inspects; statusMessage holds
 * the server's Message.
 */
package com.miritec.android.communication.http.requests;

import android.util.Log;

import com.miritec.android.communication.http.HttpRunner;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPassword {
	protected static final String LOG_TAG = "ForgotPassword";
	public static JSONObject result = null;
	public static String statusMessage = "";
	private static HttpRunner httpRunner = new HttpRunner();

	public static boolean send(String email) {
		statusMessage = "";

		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		bean.setUrl("/api/mobile/forgotPassword");
		bean.addParam("email", email);
		bean.addHeader("Content-Type", "application/x-www-form-urlencoded");
		bean.setCookie(false);

		HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
			public void read(String responseBody) {
				try {
					result = new JSONObject(responseBody);
					Log.v(LOG_TAG, "result - " + result);
				} catch (JSONException je) {
					result = null;
				}
			}

			public void handleFailure(String error) {
				result = null;
			}

			public void handleSuccess() {
			}

		};

		httpRunner.execute(bean, responseReader);

		return _handleResponse(email);
	}

	/**
	 * A missing Status or Message throws JSONException, leaving success false and statusMessage at
	 * the "" set by send.
	 */
	private static boolean _handleResponse(String email) {
		boolean success = false;
		try {
			if (result != null) {
				String status = result.getString("Status");
				statusMessage = result.getString("Message");

				if (status.equals("200"))
					success = true;
				else
					success = false;
			} else {
				success = false;
			}
		} catch (JSONException je) {
		}

		return success;
	}

}
