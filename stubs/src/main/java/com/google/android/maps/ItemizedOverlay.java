// Stand-in for the Google Maps v1 add-on (not served): an overlay of markers that draws them and finds the one tapped.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the items read by the last populate() and draws each one at its projected point, with
 * the focused item in the focused state; a tap goes to the topmost marker whose bounds contain it.
 * Unlike the add-on, which also draws marker shadows, this stub draws nothing in the shadow pass.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private List<Item> items = new ArrayList<Item>();
	private int focused = -1;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads size() and createItem() again; the overlay draws and taps only what this read. */
	protected final void populate() {
		List<Item> list = new ArrayList<Item>();
		for (int i = 0, n = size(); i < n; i++)
			list.add(createItem(i));
		items = list;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected static Drawable boundCenterBottom(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2, 0);
		return d;
	}

	protected static Drawable boundCenter(Drawable d) {
		d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight() / 2, d.getIntrinsicWidth() - d.getIntrinsicWidth() / 2,
				d.getIntrinsicHeight() - d.getIntrinsicHeight() / 2);
		return d;
	}

	protected int getLastFocusedIndex() {
		return focused;
	}

	protected void setLastFocusedIndex(int index) {
		focused = index;
	}

	public Item getFocus() {
		return focused >= 0 && focused < items.size() ? items.get(focused) : null;
	}

	public void setFocus(Item item) {
		focused = items.indexOf(item);
	}

	private Drawable marker(int i) {
		Drawable d = items.get(i).getMarker(i == focused ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
		if (d == null) {
			d = defaultMarker;
			OverlayItem.setState(d, i == focused ? OverlayItem.ITEM_STATE_FOCUSED_MASK : 0);
		}
		return d;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow)
			return;
		Point p = new Point();
		for (int i = 0; i < items.size(); i++) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), p);
			drawAt(canvas, marker(i), p.x, p.y, false);
		}
	}

	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	/** Hands a tap on a marker (the top one first) to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(p, null);
		Point at = new Point();
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), at);
			if (hitTest(items.get(i), marker(i), tap.x - at.x, tap.y - at.y)) {
				focused = i;
				mapView.invalidate();
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
