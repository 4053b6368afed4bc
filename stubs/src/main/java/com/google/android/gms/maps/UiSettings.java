// Stand-in for Google Maps v2 of Play services (a renderer, not served): the map's built-in controls, which it does not draw.
package com.google.android.gms.maps;

public final class UiSettings {
	UiSettings() {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}
}
