/*
 * Holds history points as map overlay items. Each new list is copied and the overlay repopulated,
 * so the map draws the latest set.
 */
package com.miritec.android.ui.history;

import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The history records shown on the map; each call to setOverlays replaces the shown records.
 */
public class HistoryItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private List<OverlayItem> items = new ArrayList<OverlayItem>();

	public HistoryItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
		// populate() with the empty list sets up the overlay before any records arrive.
		populate();
	}

	public void setOverlays(List<OverlayItem> overlays) {
		items = new ArrayList<OverlayItem>(overlays);
		// Clears the focused index first, since the old focus could point past the end of a
		// shorter new list.
		setLastFocusedIndex(-1);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}
}
