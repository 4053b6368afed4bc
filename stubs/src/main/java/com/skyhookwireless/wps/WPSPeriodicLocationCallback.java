// Stand-in for the Skyhook XPS location SDK (a device location service, not served): the answers of a periodic location lookup.
package com.skyhookwireless.wps;

public interface WPSPeriodicLocationCallback {
	WPSContinuation handleWPSPeriodicLocation(WPSLocation location);

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
