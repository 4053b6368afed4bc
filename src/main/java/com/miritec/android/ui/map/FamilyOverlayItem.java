/*
 * Map pin for one family member, titled with the member's full name and carrying the member's
 * address. Its marker is fetched from the member on every getMarker call and is shown in the
 * focused state while the item is selected.
 */
package com.miritec.android.ui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.OverlayItem;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.utils.Utils;

public class FamilyOverlayItem extends OverlayItem {
    public FamilyMember _fm = null;
    FamilyOverlay _overlay = null;
    boolean _selected = false;

    public FamilyOverlayItem(FamilyMember fm, Context ctx, FamilyOverlay overlay) {
        super(fm.getPoint(), fm.fullName, fm.getAddress());
        _fm = fm;
        _overlay = overlay;
        Drawable d = _fm.getMemberMarker(ctx);
        // The intrinsic size is converted from dips to pixels. The bounds then place the bottom
        // centre on the point: for a 40 by 60 pixel result they are -20, -60, 20, 0.
        int width = Utils.convertDipsToPixels(ctx, d.getIntrinsicWidth());
        int height = Utils.convertDipsToPixels(ctx, d.getIntrinsicHeight());
        d.setBounds(-width / 2, -height,width / 2 ,0);
        super.setMarker(d);
    }

    public void setSelected(boolean sel) {
        _selected = sel;
    }

    @Override
    public Drawable getMarker(int stateBitset) {
        Drawable d = _fm.getMemberMarker(_overlay._ctx);
        if (_selected) {
            setState(d, OverlayItem.ITEM_STATE_FOCUSED_MASK);
        } else {
            setState(d, 0);
        }
        return d;
    }
}
