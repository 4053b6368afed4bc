// Stand-in for Google Play services places (not served): the picker screen, which answers the place where the device is.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.location.places.Place;

import java.io.IOException;
import java.util.List;

/** Answers RESULT_OK with a Place at the device's newest last known fix (its address from the Geocoder), or RESULT_CANCELED when there is none. */
public class PlacePickerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		Location fix = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (fix == null || l.getTime() > fix.getTime()))
				fix = l;
		}
		if (fix == null) {
			setResult(RESULT_CANCELED);
		} else {
			String name = fix.getLatitude() + "," + fix.getLongitude();
			String address = "";
			try {
				List<Address> found = new Geocoder(this).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (found != null && !found.isEmpty() && found.get(0).getAddressLine(0) != null)
					address = found.get(0).getAddressLine(0);
			} catch (IOException e) {
			}
			Place place = new Place(name, name, address, fix.getLatitude(), fix.getLongitude());
			setResult(RESULT_OK, new Intent().putExtra(PlacePicker.EXTRA_PLACE, place));
		}
		finish();
	}
}
