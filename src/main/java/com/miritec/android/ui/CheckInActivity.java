package com.miritec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fsp.android.h.R;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.miritec.android.services.CheckInService;

/**
 * Activity that lets the user pick a place and checks in there
 */
public class CheckInActivity extends Activity {

    private static final int PLACE_PICKER_REQUEST = 1;

    private String circleId;

    /**
     * Creates an intent for the check in activity to get a place
     *
     * @param context  context
     * @param circleId circle id
     * @return intent for the check in activity
     */
    public static Intent createIntent(Context context, String circleId) {
        Intent intent = new Intent(context, CheckInActivity.class);
        intent.putExtra("EXTRA_CIRCLE_ID", circleId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // get circle id for checkin request
        circleId = getIntent().getStringExtra("EXTRA_CIRCLE_ID");

        // A screen recreated with saved state (e.g. turned) still has its picker open.
        if (savedInstanceState != null) {
            return;
        }

        try {
            PlacePicker.IntentBuilder intentBuilder = new PlacePicker.IntentBuilder();
            Intent intent = intentBuilder.build(this);
            intent.putExtra("primary_color",getResources().getColor(R.color.primary));
            intent.putExtra("primary_color_dark",getResources().getColor(R.color.primary_dark));

            startActivityForResult(intent, PLACE_PICKER_REQUEST);
        } catch (GooglePlayServicesRepairableException e) {
            showErrorAndFinish();
        } catch (GooglePlayServicesNotAvailableException e) {
            showErrorAndFinish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity finishes after every result. A cancel or another request code closes it
        // without checking in. circleId is null if the intent lacked the extra.
        if (requestCode == PLACE_PICKER_REQUEST && resultCode == RESULT_OK) {
            Place place = PlacePicker.getPlace(data, this);
            // place selected, check in through the service
            CheckInService.checkIn(this, circleId, "g", place, true);
        }
        finish();
    }

    private void showErrorAndFinish() {
        Toast.makeText(getApplicationContext(), R.string.checkin_failed, Toast.LENGTH_SHORT).show();
        finish();
    }
}
