// Stand-in for the Google Maps v1 add-on (not served): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(MapView.MAX_ZOOM, zoomLevel));
		map.invalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int z = map.zoom;
		return setZoom(z + 1) != z;
	}

	public boolean zoomOut() {
		int z = map.zoom;
		return setZoom(z - 1) != z;
	}

	public void scrollBy(int x, int y) {
		setCenter(map.getProjection().fromPixels(map.getWidth() / 2 + x, map.getHeight() / 2 + y));
	}
}
