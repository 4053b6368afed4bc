// Stand-in for the Skyhook XPS location SDK (a device location service, not served): what a callback answers to go on or stop.
package com.skyhookwireless.wps;

public enum WPSContinuation {
	WPS_CONTINUE, WPS_STOP
}
