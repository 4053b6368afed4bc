package com.miritec.android.utils;

public class HttpUtils {

	/**
	 * True for the 2xx status codes.
	 */
	public static boolean isSuccessful(int statusCode) {
		return statusCode >= 200 && statusCode < 300;
	}

	public static boolean isSuccess(int statusCode) {
		return isSuccessful(statusCode);
	}
}
