// Stand-in for the Skyhook XPS location SDK (a device location service, not served): a user name in a realm.
package com.skyhookwireless.wps;

public class WPSAuthentication {
	final String username;
	final String realm;

	public WPSAuthentication(String username, String realm) {
		this.username = username;
		this.realm = realm;
	}
}
