// Stand-in for Google Maps v2 of Play services (a renderer, not served): told when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
