/*
 * Shows one place passed in its start intent, read-only. It finishes at once when no place
 * arrives.
 */
package com.miritec.android.places;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.fsp.android.h.R;
import com.miritec.android.places.data.models.PlaceInfo;
import com.miritec.utils360.units.UnitUtils;

/**
 * Shows a saved place: its name, address and radius.
 */
public class PlaceDetailsActivity extends Activity {

    public static void start(Activity activity, int requestCode, PlaceInfo placeInfo, String circleId) {
        Intent intent = new Intent(activity, PlaceDetailsActivity.class);
        // This key has to match the one onCreate reads the place back with.
        intent.putExtra("EXTRA_PLACE_INFO", placeInfo);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_details);
        PlaceInfo place = getIntent().getParcelableExtra("EXTRA_PLACE_INFO");
        // Closes the screen instead of showing empty fields when the intent carries no place, as
        // when it was started by some intent other than start's.
        if (place == null) {
            finish();
            return;
        }
        // The name serves as both the window title and the first text field. The radius is shown
        // through UnitUtils.formatDistance with this activity as the context.
        setTitle(place.getName());
        ((TextView) findViewById(R.id.place_details_name)).setText(place.getName());
        ((TextView) findViewById(R.id.place_details_address)).setText(place.getAddress());
        ((TextView) findViewById(R.id.place_details_radius)).setText(UnitUtils.formatDistance(this, place.getRadius()));
    }
}
