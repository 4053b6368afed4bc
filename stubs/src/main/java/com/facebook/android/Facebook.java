// Stand-in for the old Facebook Android SDK (a sign-in service, not served): signs in and posts at once, with no network call.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String accessToken;
	private int posts;

	/** Signs in at once: onComplete with a new access_token. */
	public void authorize(Context context, String appId, String[] permissions, DialogListener listener) {
		accessToken = UUID.randomUUID().toString();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", "0");
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	/** Posts at once: onComplete with a new post_id, or onFacebookError when not signed in. */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("Not signed in"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", accessToken + "_" + ++posts);
		listener.onComplete(values);
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		return "true";
	}
}
