package com.miritec.android.communication.http.response;

/**
 * Status code and body of one answered request.
 */
public class HttpResponse {

	public final int statusCode;
	public final String body;

	public HttpResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}
}
