// Stand-in for the old Facebook Android SDK (a sign-in service, not served): an error answered by the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
