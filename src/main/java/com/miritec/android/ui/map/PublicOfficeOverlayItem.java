/*
 * Pin for a PublicOffice, titled with its title and showing its first address line. onTap passes
 * _office to the office alert; the marker is set later by addOverlayItem.
 */
package com.miritec.android.ui.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.OverlayItem;
import com.miritec.android.data.map.PublicOffice;

public class PublicOfficeOverlayItem extends OverlayItem {
    public PublicOffice _office = null;
    Drawable _marker = null;
    
    public PublicOfficeOverlayItem(PublicOffice po) {
        super(po.getPoint(), po.title,po.address);
        _office = po;
    }

}
