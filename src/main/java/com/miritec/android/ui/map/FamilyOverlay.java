package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.alerts.MiniProfileAlert;

import java.util.ArrayList;
import java.util.List;

/**
 * The family's pins: one for each member with a known point. Tapping a pin selects the member and
 * opens the member's mini profile.
 */
public class FamilyOverlay extends ItemizedOverlay<FamilyOverlayItem> {

	Context _ctx = null;
	SafetyMapView _map = null;
	private List<FamilyOverlayItem> _items = new ArrayList<FamilyOverlayItem>();
	private String _selectedUid = null;

	public FamilyOverlay(Drawable defaultMarker, Context ctx, SafetyMapView map) {
		super(boundCenterBottom(defaultMarker));
		_ctx = ctx;
		_map = map;
		populate();
	}

	/**
	 * Rebuilds the pins from the family in Model, keeping the selected member selected.
	 */
	public void updatePins() {
		List<FamilyOverlayItem> items = new ArrayList<FamilyOverlayItem>();
		for (FamilyMember fm : Model.getFamilyMembersList()) {
			if (fm.getPoint() != null) {
				FamilyOverlayItem item = new FamilyOverlayItem(fm, _ctx, this);
				item.setSelected(fm.uid.equals(_selectedUid));
				items.add(item);
			}
		}
		_items = items;
		setLastFocusedIndex(-1);
		populate();
	}

	public void setSelected(String uid) {
		_selectedUid = uid;
		for (FamilyOverlayItem item : _items) {
			item.setSelected(item._fm.uid.equals(uid));
		}
	}

	@Override
	protected FamilyOverlayItem createItem(int i) {
		return _items.get(i);
	}

	@Override
	public int size() {
		return _items.size();
	}

	@Override
	protected boolean onTap(int index) {
		MiniProfileAlert.show(_ctx, _items.get(index)._fm, _map);
		return true;
	}
}
