// Stand-in for the Skyhook XPS location SDK (a device location service, not served): the answers of a one-time location lookup.
package com.skyhookwireless.wps;

public interface WPSLocationCallback {
	void handleWPSLocation(WPSLocation location);

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
