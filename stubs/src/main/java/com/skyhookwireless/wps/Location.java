// Stand-in for the Skyhook XPS location SDK (a device location service, not served): a position in degrees.
package com.skyhookwireless.wps;

public class Location {
	private final double latitude;
	private final double longitude;

	public Location(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public String toString() {
		return latitude + "," + longitude;
	}
}
