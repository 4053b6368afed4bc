// Stand-in for Google Play services places (not served): a place picked by the user.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * Here Place is a Serializable class; in Play services, Place is an interface.
 */
public class Place implements Serializable {
	private final String id;
	private final String name;
	private final String address;
	private final double latitude;
	private final double longitude;

	public Place(String id, String name, String address, double latitude, double longitude) {
		this.id = id;
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getId() {
		return id;
	}

	public CharSequence getName() {
		return name;
	}

	public CharSequence getAddress() {
		return address;
	}

	public LatLng getLatLng() {
		return new LatLng(latitude, longitude);
	}
}
