// Stand-in for the Flurry analytics SDK (a service, not served): keeps what it is told so a test can read it.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FlurryAgent {
	/** Event ids in the order logged. */
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** Errors as "errorId: message (errorClass)". */
	public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());
	/** Sessions started and not yet ended. */
	public static int openSessions;

	private FlurryAgent() {
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		openSessions--;
	}

	public static void onEvent(String eventId) {
		events.add(eventId);
	}

	public static void onError(String errorId, String message, String errorClass) {
		errors.add(errorId + ": " + message + " (" + errorClass + ")");
	}
}
