/*
 * An IntentService that copies the places of a circle from CircleDataStore into PlacesProvider,
 * one row per place keyed by circle id and place id. Intents are handled one at a time on the
 * service's worker thread. With force, a matching row is updated, and a new one is inserted only
 * when none matched. Without force, existing rows are left as they are and missing ones are
 * inserted. Places no longer in the circle keep their rows.
 */
package com.miritec.android.places;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.miritec.android.models.gson.Circle;
import com.miritec.android.core.models.gson.Place;
import com.miritec.android.data.CircleDataStore;

/**
 * Stores a circle's places in PlacesProvider, one row per place.
 */
public class PlacesSyncService extends IntentService {

    private static final String EXTRA_CIRCLE_ID = "EXTRA_CIRCLE_ID";
    private static final String EXTRA_FORCE = "EXTRA_FORCE";

    public PlacesSyncService() {
        super("PlacesSyncService");
    }

    /**
     * With force, rows already stored are rewritten from the circle; without, only missing places
     * are added.
     */
    public static void startSync(Context context, String circleId, boolean force) {
        Intent intent = new Intent(context, PlacesSyncService.class);
        intent.putExtra(EXTRA_CIRCLE_ID, circleId);
        intent.putExtra(EXTRA_FORCE, force);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String circleId = intent.getStringExtra(EXTRA_CIRCLE_ID);
        Circle circle = CircleDataStore.getInstance(this).getCircle(circleId);
        if (circle == null) {
            // An unknown circle id ends the run with nothing written.
            return;
        }
        boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
        for (Place place : circle.getPlaces()) {
            ContentValues row = new ContentValues();
            row.put("circle_id", circleId);
            row.put("place_id", place.getPid());
            row.put("owner_id", place.getOwnerUserId());
            row.put("name", place.getName());
            row.put("address", place.getAddress());
            row.put("latitude", place.getLatitude());
            row.put("longitude", place.getLongitude());
            row.put("radius", place.getRadius());
            String[] key = new String[] { circleId, place.getPid() };
            // With force, update's count shows whether a row existed; 0 means none, as for a new
            // place, and the check below then runs. Without force no update is made and stored
            // stays 0.
            int stored = force ? getContentResolver().update(PlacesProvider.PLACES_URI, row, "circle_id = ? AND place_id = ?", key) : 0;
            // isStored runs only when nothing was updated. So a forced update of an existing row
            // costs no extra query, while without force an existing row is found here and left
            // untouched.
            if (stored == 0 && !isStored(key)) {
                getContentResolver().insert(PlacesProvider.PLACES_URI, row);
            }
        }
    }

    private boolean isStored(String[] key) {
        Cursor cursor = getContentResolver().query(PlacesProvider.PLACES_URI, new String[] { "_id" },
                "circle_id = ? AND place_id = ?", key, null);
        try {
            // Only the row count matters; the finally block closes the cursor even if getCount
            // throws.
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
