// Stand-in for the Google Maps v1 add-on (not served): Web-Mercator pixels around the map centre.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between microdegree points and view pixels with Web Mercator at 256·2^zoom pixels
 * across the world, centred on the map centre.
 */
public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	private double size() {
		return 256.0 * (1 << map.zoom);
	}

	private static double x(GeoPoint p) {
		return p.getLongitudeE6() / 360E6 + 0.5;
	}

	private static double y(GeoPoint p) {
		double lat = Math.max(-85.0511, Math.min(85.0511, p.getLatitudeE6() / 1E6));
		double s = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		GeoPoint c = map.getMapCenter();
		out.x = (int) Math.round((x(in) - x(c)) * size() + map.getWidth() / 2.0);
		out.y = (int) Math.round((y(in) - y(c)) * size() + map.getHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int px, int py) {
		GeoPoint c = map.getMapCenter();
		double wx = x(c) + (px - map.getWidth() / 2.0) / size();
		double wy = y(c) + (py - map.getHeight() / 2.0) / size();
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round((wx - 0.5) * 360E6));
	}
}
