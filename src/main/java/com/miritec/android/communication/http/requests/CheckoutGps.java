/*
 * Sends a purchase request with the current user's name, card and shipping details as a form POST
 * with OAuth parameters added, and reduces the JSON reply to a string: empty for success,
 * otherwise a message. The reply object and the outcome live in static fields that the anonymous
 * reader writes and send then returns, so every call shares them.
 */
package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.data.CheckoutGpsInfo;
import com.miritec.android.data.Model;
import com.miritec.android.managers.RequestsManager;
import com.miritec.android.utils.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutGps {
	static final String LOG_TAG = "CheckoutGps";
	static HttpRunner httpRunner = RequestsManager.getHttpClient();
	static JSONObject status = null;
	static String result = "";

	/**
	 * Returns "" when Status is "200", otherwise the server's Message, or an error when no answer
	 * came.
	 */
	public static String send(CheckoutGpsInfo info, String fmId) {
		// Without a current user nothing is sent.
		if (Model.getCurrentUser() == null)
			return "Internal error";
		HttpRunner.Bean bean = new HttpRunner.Bean();
		bean.setMethod("POST");
		String url1 = "/api/mobile/purchaseZoombak";
		// user_id travels in the URL query while every other field goes into the form body, since
		// HttpRunner form-encodes params for POST.
		url1 += "?user_id=" + Model.getCurrentUser().uid;
		bean.addParam("firstName", Model.getCurrentUser().firstName);
		bean.addParam("lastName", Model.getCurrentUser().lastName);
		if (fmId != null && fmId.length() > 0)
			bean.addParam("zoombak_user_id", fmId);
		bean.addParam("qty", info.qty);
		bean.addParam("cc_name", info.billing_name);
		bean.addParam("cc_billing_zip", info.billing_zip);
		bean.addParam("cc_num", info.card_number);
		bean.addParam("cc_expiry_year", info.card_exp_year);
		bean.addParam("cc_expiry_month", info.card_exp_month);

		bean.addParam("zoombak_street", info.street);
		bean.addParam("zoombak_suite", info.suite);
		bean.addParam("zoombak_city", info.city);
		bean.addParam("zoombak_state", info.state);
		bean.addParam("zoombak_zip", info.zip);

		bean.setUrl(url1);
		OAuth.addOAuthParams(bean);
		bean
				.addHeader("Content-Type",
						"application/x-www-form-urlencoded");
		bean.setCookie(false);

		HttpRunner.ResponseReader responseReader = new HttpRunner.ResponseReader() {
			public void read(String responseBody) {
				try {
					status = new JSONObject(responseBody);
					// getString turns a numeric Status into text too, so both 200 and "200" count
					// as success.
					if (status.getString("Status").equals(new String("200")))
						result = "";
					else
						result = status.getString("Message");
					Log.v(LOG_TAG, "status " + status);
				} catch (JSONException je) {
				}
			}

			public void handleFailure(String error) {
				// No answer is no purchase: the previous call's "" must not report success.
				result = "Server Connection Error";
			}

			public void handleSuccess() {
			}

		};

		status = null;
		httpRunner.execute(bean, responseReader);
		return result;
	}
}
