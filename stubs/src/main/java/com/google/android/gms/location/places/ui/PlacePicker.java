// Stand-in for Google Play services places (not served): the place picker's entry point.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;

public class PlacePicker {
	static final String EXTRA_PLACE = "com.google.android.gms.location.places.EXTRA_PLACE";

	public static class IntentBuilder {
		/** The Intent that starts PlacePickerActivity for a result. */
		public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
			return new Intent(activity, PlacePickerActivity.class);
		}
	}

	/** The place in a picker's result Intent, or null. */
	public static Place getPlace(Intent intent, Context context) {
		return intent == null ? null : (Place) intent.getSerializableExtra(EXTRA_PLACE);
	}
}
