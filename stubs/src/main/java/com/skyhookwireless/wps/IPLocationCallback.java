// Stand-in for the Skyhook XPS location SDK (a device location service, not served): the answers of an IP location lookup.
package com.skyhookwireless.wps;

public interface IPLocationCallback {
	void handleIPLocation(IPLocation location);

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
