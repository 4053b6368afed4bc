package com.miritec.android.data;

import android.content.Context;
import android.database.Cursor;

import com.miritec.android.core.models.gson.Place;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Places;
import com.miritec.android.places.PlacesProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The circles screens work on. The program has one, the signed-in member's family, its id the
 * family pin; its places are first read from PlacesProvider, then kept here as screens change them.
 */
public class CircleDataStore {

    private static CircleDataStore instance;

    private final Context context;
    private final Map<String, Circle> circles = new HashMap<String, Circle>();

    private CircleDataStore(Context context) {
        this.context = context;
    }

    public static synchronized CircleDataStore getInstance(Context context) {
        if (instance == null) {
            instance = new CircleDataStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Null unless circleId is the family pin of the signed-in member.
     */
    public synchronized Circle getCircle(String circleId) {
        FamilyMember user = Model.getCurrentUser();
        if (user == null || circleId == null || !circleId.equals(user.familyPin)) {
            return null;
        }
        Circle circle = circles.get(circleId);
        if (circle == null) {
            circle = new Circle(circleId, readPlaces(circleId));
            circles.put(circleId, circle);
        }
        return circle;
    }

    private Places readPlaces(String circleId) {
        Places places = new Places();
        Cursor cursor = context.getContentResolver().query(PlacesProvider.PLACES_URI,
                new String[] { "place_id", "owner_id", "name", "address", "latitude", "longitude", "radius" }, "circle_id = ?",
                new String[] { circleId }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                places.add(new Place(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                        cursor.getDouble(4), cursor.getDouble(5), cursor.getFloat(6)));
            }
            cursor.close();
        }
        return places;
    }
}
