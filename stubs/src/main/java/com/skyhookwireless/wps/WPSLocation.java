// Stand-in for the Skyhook XPS location SDK (a device location service, not served): a position with its horizontal positioning error (HPE) in metres.
package com.skyhookwireless.wps;

public class WPSLocation extends Location {
	private final double hpe;

	public WPSLocation(double latitude, double longitude, double hpe) {
		super(latitude, longitude);
		this.hpe = hpe;
	}

	public double getHPE() {
		return hpe;
	}

	@Override
	public String toString() {
		return super.toString() + " +/-" + hpe + "m";
	}
}
