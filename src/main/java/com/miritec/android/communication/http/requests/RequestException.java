package com.miritec.android.communication.http.requests;

/**
 * A server call that failed: no answer, an answer that is not JSON, or an error status.
 */
public class RequestException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestException(String message) {
		super(message);
	}

	public RequestException(String message, Throwable cause) {
		super(message, cause);
	}
}
