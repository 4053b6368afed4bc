package com.miritec.android.communication.http;

/**
 * Where the program's server is. The host is the setting safetymap.host, this machine unless it is
 * set.
 */
public class URLs {
	public static final String HOST = System.getProperty("safetymap.host", "localhost");

	/** Prefix of the server's content urls: uploads and photo paths are appended to it. */
	public static final String HOST_CONTENT = "https://" + HOST;
}
