/*
 * Pin for an offender at the offender's own point, with an empty title and snippet. onTap passes
 * _offender to the offender alert.
 */
package com.miritec.android.ui.map;

import com.google.android.maps.OverlayItem;
import com.miritec.android.data.safety.Offender;

public class OffendersOverlayItem extends OverlayItem{
 Offender _offender = null;
 
 public OffendersOverlayItem(Offender offender) {
  super(offender.getPoint(), "", "");
  this._offender = offender;
 }

}
