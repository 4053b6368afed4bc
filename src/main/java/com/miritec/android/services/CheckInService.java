package com.miritec.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.places.Place;
import com.miritec.android.communication.http.requests.InfoUpdate;
import com.miritec.android.communication.http.requests.SendStatus;
import com.miritec.android.data.CircleDataStore;
import com.miritec.android.data.Model;
import com.miritec.android.utils.log.Log;

/**
 * Checks the signed-in member in at a place: the member's location becomes the place, the server
 * is told, and the check-in status is sent as the program's check-in screen sends it.
 */
public class CheckInService extends IntentService {

    private static final String LOG_TAG = "CheckInService";

    public CheckInService() {
        super("CheckInService");
    }

    /**
     * circleId must be the signed-in member's family; source ("g" for the place picker) is not
     * sent, as the program's check-in has no such field. With notify, the family also gets the
     * check-in as a message.
     */
    public static void checkIn(Context context, String circleId, String source, Place place, boolean notify) {
        Intent intent = new Intent(context, CheckInService.class);
        intent.putExtra("EXTRA_CIRCLE_ID", circleId);
        intent.putExtra("EXTRA_LATITUDE", place.getLatLng().latitude);
        intent.putExtra("EXTRA_LONGITUDE", place.getLatLng().longitude);
        intent.putExtra("EXTRA_ADDRESS", place.getAddress() == null ? null : place.getAddress().toString());
        intent.putExtra("EXTRA_NOTIFY", notify);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CircleDataStore.getInstance(this).getCircle(intent.getStringExtra("EXTRA_CIRCLE_ID")) == null) {
            Log.e(LOG_TAG, "Check-in for a circle that is not the member's family");
            return;
        }
        Model.setCurrentUserLocation(intent.getDoubleExtra("EXTRA_LATITUDE", 0), intent.getDoubleExtra("EXTRA_LONGITUDE", 0), 0);
        // Without the place's address, the new point's own is looked up as the update is sent.
        if (!TextUtils.isEmpty(intent.getStringExtra("EXTRA_ADDRESS"))) {
            Model.getCurrentUser().setAddress(intent.getStringExtra("EXTRA_ADDRESS"), "");
        }
        InfoUpdate.update(this);
        if (SendStatus.send(1, !intent.getBooleanExtra("EXTRA_NOTIFY", false)) != 1) {
            Log.e(LOG_TAG, "Check-in not sent");
        }
    }
}
