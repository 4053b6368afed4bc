// Stand-in for the Swrve marketing SDK (a service, not served): its entry point, which gives no session.
package com.swrve.sdk;

public final class al {
	private al() {
	}

	/** The running SDK instance: none, as the SDK is never started. */
	public static c_2 a() {
		return null;
	}
}
