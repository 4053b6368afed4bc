// Stand-in for the Swrve marketing SDK (a service, not served): its entry point, which gives no session.
package com.swrve.sdk;

public final class SwrveInstance {
	private SwrveInstance() {
	}

	/** The running SDK instance: none, as the SDK is never started. */
	public static ISwrve getInstance() {
		return null;
	}
}
