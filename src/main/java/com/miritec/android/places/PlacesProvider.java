/*
 * A ContentProvider over one SQLite table. Query, insert, update and delete pass the caller's
 * selection straight to that table, and each write notifies observers of PLACES_URI. Cursors from
 * query watch the same URI, so a list built on one reloads after any write. Every call picks rows
 * by its selection alone, whatever the incoming URI's path.
 */
package com.miritec.android.places;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The circle's places, one row each in table "places" at PLACES_URI: _id, circle_id, place_id,
 * name, address, latitude, longitude, radius, owner_id, arrives and leaves (1 when an alert is on).
 */
public class PlacesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.miritec.android.safetymap.places";
    public static final Uri PLACES_URI = Uri.parse("content://" + AUTHORITY + "/places");

    private static final String TABLE = "places";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate creates no file.
        helper = new SQLiteOpenHelper(getContext(), "places.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // These columns match the keys PlacesSyncService writes. Arrives and leaves
                // default to 0, alert off, because sync rows never set them.
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, circle_id TEXT,"
                        + " place_id TEXT, name TEXT, address TEXT, latitude REAL, longitude REAL, radius REAL,"
                        + " owner_id TEXT, arrives INTEGER DEFAULT 0, leaves INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to PLACES_URI, so the notifyChange after each write makes it re-query.
        cursor.setNotificationUri(getContext().getContentResolver(), PLACES_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, and that value becomes the last path
        // segment of the returned URI.
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        notifyChange();
        return ContentUris.withAppendedId(PLACES_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A null selection deletes every row, as SQLiteDatabase.delete does.
        int count = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Called after every write, even one that changed no rows.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(PLACES_URI, null);
    }
}
