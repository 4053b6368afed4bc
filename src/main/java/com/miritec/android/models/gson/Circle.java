package com.miritec.android.models.gson;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.places.PlacesProvider;

import java.util.List;

/**
 * A circle: the program's family, its id the family pin, its places those PlacesProvider holds
 * for that id.
 */
public class Circle {
    private final Context context;
    private final String id;
    private final List<FamilyMember> members;
    private Places places;

    public Circle(Context context, String id, List<FamilyMember> members) {
        this.context = context;
        this.id = id;
        this.members = members;
    }

    public List<FamilyMember> getFamilyMembers() {
        return members;
    }

    public FamilyMember getFamilyMember(String uid) {
        for (FamilyMember member : members) {
            if (member.uid.equals(uid)) {
                return member;
            }
        }
        return null;
    }

    public int getMemberCount() {
        return members.size();
    }

    /** The program's families have no premium plan. */
    public boolean isPremium() {
        return false;
    }

    /** Whether the circle's places could be read. */
    public boolean hasPlacesData() {
        return getPlaces() != null;
    }

    public Places getPlaces() {
        if (places == null) {
            Cursor cursor = context.getContentResolver().query(PlacesProvider.PLACES_URI, null, "circle_id = ?", new String[]{id}, null);
            if (cursor != null) {
                places = new Places();
                while (cursor.moveToNext()) {
                    ContentValues row = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, row);
                    places.add(row);
                }
                cursor.close();
            }
        }
        return places;
    }
}
