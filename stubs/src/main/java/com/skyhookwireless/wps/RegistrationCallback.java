// Stand-in for the Skyhook XPS location SDK (a device location service, not served): the answers of user registration.
package com.skyhookwireless.wps;

public interface RegistrationCallback {
	void handleSuccess();

	WPSContinuation handleError(WPSReturnCode error);

	void done();
}
