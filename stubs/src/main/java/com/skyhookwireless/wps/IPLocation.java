// Stand-in for the Skyhook XPS location SDK (a device location service, not served): a position found from the IP address.
package com.skyhookwireless.wps;

public class IPLocation extends Location {
	public IPLocation(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
