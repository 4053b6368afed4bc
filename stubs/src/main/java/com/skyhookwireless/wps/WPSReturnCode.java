// Stand-in for the Skyhook XPS location SDK (a device location service, not served): the outcome of a request.
package com.skyhookwireless.wps;

public enum WPSReturnCode {
	WPS_OK, WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED
}
