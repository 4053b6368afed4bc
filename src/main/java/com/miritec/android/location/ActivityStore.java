package com.miritec.android.location;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of detected activities waiting for upload: one row for each change of the most
 * probable activity, with the time of its first and of its latest sample (elapsedRealtime).
 */
public class ActivityStore extends SQLiteOpenHelper {

	private static final String TABLE = "activities";

	/** Highest row id handed out by collectActivities; onBatchUploaded drops up to it. */
	private long lastCollectedId = -1;

	public ActivityStore(Context context) {
		super(context, "activities.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " activities TEXT, start_time INTEGER, end_time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertActivity(JSONObject activities, String name, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("activities", activities == null ? null : activities.toString());
		values.put("start_time", timestamp);
		values.put("end_time", timestamp);
		getWritableDatabase().insert(TABLE, null, values);
	}

	/**
	 * The latest row keeps its start and takes the new sample's activities and time.
	 */
	public void updateActivity(JSONObject activities, String name, long timestamp) {
		ContentValues values = new ContentValues();
		values.put("activities", activities == null ? null : activities.toString());
		values.put("end_time", timestamp);
		getWritableDatabase().update(TABLE, values,
				"_id = (SELECT MAX(_id) FROM " + TABLE + ") AND name = ?", new String[] { name });
	}

	/**
	 * Empty when the store holds no row.
	 */
	public String getLastActivityName() throws JSONException {
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "name" }, null, null, null, null, "_id DESC", "1");
		try {
			return c.moveToFirst() ? c.getString(0) : "";
		} finally {
			c.close();
		}
	}

	/**
	 * Adds every stored row to out, oldest first, with its times turned to wall-clock
	 * milliseconds by the elapsedRealtime value now. Returns the number of rows added.
	 */
	public int collectActivities(JSONArray out, long now) throws JSONException {
		long offset = System.currentTimeMillis() - now;
		Cursor c = getReadableDatabase().query(TABLE, new String[] { "_id", "name", "activities", "start_time", "end_time" },
				null, null, null, null, "_id");
		int rows = 0;
		try {
			while (c.moveToNext()) {
				JSONObject row = new JSONObject();
				row.put("type", c.getString(1));
				if (c.getString(2) != null) {
					row.put("activities", new JSONObject(c.getString(2)).getJSONArray("activities"));
				}
				row.put("start", c.getLong(3) + offset);
				row.put("end", c.getLong(4) + offset);
				out.put(row);
				lastCollectedId = c.getLong(0);
				rows++;
			}
		} finally {
			c.close();
		}
		return rows;
	}

	/**
	 * The rows collected for the batch are sent: they leave the store.
	 */
	public void onBatchUploaded(long lastUploadTime) {
		getWritableDatabase().delete(TABLE, "_id <= ?", new String[] { String.valueOf(lastCollectedId) });
	}
}
