package com.miritec.android.communication.http.requests;

import com.miritec.android.communication.http.HttpRunner;
import com.miritec.android.utils.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the signed-in member's status: 1 is a check-in (OK), 2 a call for help. A quiet status
 * only updates the member; otherwise the family also gets it as a message.
 */
public class SendStatus extends BaseRequest<Boolean> {

	private final int status;
	private final boolean quiet;

	SendStatus(int status, boolean quiet) {
		super("/api/mobile/sendStatus");
		this.status = status;
		this.quiet = quiet;
	}

	@Override
	public void setParameters(HttpRunner.Bean bean) {
		bean.addParam("status", Integer.toString(status));
		bean.addParam("notify", quiet ? "0" : "1");
	}

	@Override
	public Boolean parseResult(JSONObject result) throws JSONException, RequestException {
		return getStatus() == 200;
	}

	/**
	 * Returns 1 when the server took the status and 0 when it did not.
	 */
	public static int send(int status, boolean quiet) {
		try {
			return Boolean.TRUE.equals(new SendStatus(status, quiet).execute()) ? 1 : 0;
		} catch (RequestException e) {
			Log.e(LOG_TAG, "Failed to send status", e);
			return 0;
		}
	}
}
