/*
 * Keeps the app's local SQLite store of messages, user rows (one flagged active) and each user's
 * contacts behind one static connection. getInstance builds the single DBProvider, whose
 * constructor opens the file through the inner LifeDBHelper, which creates or migrates the tables,
 * and stores the writable handle in the static _mDb that every query method reads. The static
 * methods map FamilyMember and UserMessage objects to rows and back, and they scope messages and
 * contacts to the current user's uid taken from Model. Most methods check that _mDb exists and is
 * open and return quietly otherwise, so getInstance must run first; close ends the cycle, and a
 * later getInstance reopens the database.
 */
package com.miritec.android.data.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.android.maps.GeoPoint;
import com.miritec.android.communication.http.requests.OAuth;
import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.family.UserMessage;
import com.miritec.android.utils.Utils;
import com.miritec.android.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Instances carry no data of their own. The constructor only opens the database, and all reads and
 * writes go through static methods over _mDb.
 */
public class DBProvider {
	private static final String LOG_TAG = "DBHelper";
	/**
	 * File name of the SQLite database that LifeDBHelper opens or creates in the app's database
	 * directory.
	 */
	private static final String DATABASE_NAME = "Life360.db";
	/**
	 * onUpgrade migrates only when the installed version is at or below this value. Because
	 * DATABASE_VERSION is one higher, every older install qualifies.
	 */
	private static final int DATABASE_PREVIOUS_VERSION = 7;
	/**
	 * Bumping this makes onUpgrade run on existing installs. onUpgrade migrates only from versions
	 * up to DATABASE_PREVIOUS_VERSION.
	 */
	private static final int DATABASE_VERSION = DATABASE_PREVIOUS_VERSION + 1;
	
	/**
	 * Table names used in queries. core_app and core_mqueue are not created here; onUpgrade only
	 * drops them if an earlier schema left them behind.
	 */
	private static final String T_MESSAGES = "core_messages",
								T_USER = "core_user",
								T_CONTACTS = "core_contacts",
								T_APP = "core_app",
								T_MQ = "core_mqueue";
	
	/**
	 * Shared writable connection set by the constructor. Every static accessor reads it, so
	 * close() closes it for all callers at once.
	 */
	private static SQLiteDatabase _mDb = null;
	/**
	 * Lazily created singleton. close() resets it to null so that the next getInstance opens the
	 * database again.
	 */
	private static DBProvider instance = null;
	
	/**
	 * Returns the column names of tableName by preparing a one-row SELECT *. The names come from
	 * the shape of the result, so an empty table still yields them. Returns null after logging if
	 * the query fails, for example on a missing table. For core_messages it yields [_id, mid,
	 * sender_id, send_dt, content, unread, channel, loggedin_userid, status].
	 */
	public static List<String> getColumns(SQLiteDatabase db, String tableName) {
		Cursor cursor = null;
		List<String> ar = null;
		    try {
		        // tableName is concatenated rather than bound because SQLite cannot bind
		        // identifiers; the callers shown pass only the class's own table constants.
		        String query = "select * from " + tableName + " limit 1";
		        cursor = db.rawQuery(query, null);
		        if (cursor != null) {
		            ar = new ArrayList<String>(Arrays.asList(cursor.getColumnNames()));
		        }
		    } catch (Exception e) {
		        Log.v(tableName, e.getMessage(), e);
		        e.printStackTrace();
		    } finally {
		        if (cursor != null) 
		        	cursor.close();
		    }
		    return ar;
	}
	
	
	/**
	 * Joins the elements with delim between them and none at the ends. [a, b, c] with "," gives
	 * "a,b,c", a single element gives itself, and an empty list gives "".
	 */
	public static String join(List<String> list, String delim) {
		    StringBuilder buf = new StringBuilder();
		    int num = list.size();
		    for (int i = 0; i < num; i++) {
		        if (i != 0)
		            buf.append(delim);
		        buf.append(list.get(i));
		    }
		    return buf.toString();
		}
	
	/**
	 * Copies rows from temp_<tableName> into the freshly created tableName, then drops the temp
	 * table. list must hold the old table's columns, and retainAll cuts it down to names that also
	 * exist in the new table. Dropped columns are therefore left behind, and new columns take
	 * their defaults. For example, old [uid, type, foo] and new [uid, type, bar] give INSERT INTO
	 * core_user (uid,type) SELECT uid,type from temp_core_user. The call mutates the caller's
	 * list, and the new table must already exist.
	 */
	public static void upgradeTable(SQLiteDatabase db, List<String> list, String tableName){
	    list.retainAll(DBProvider.getColumns(db, tableName));
	    String cols = TextUtils.join(",", list);
	    // The same column list on both sides lines values up by name rather than by position in
	    // either table.
	    db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", tableName, cols, cols, tableName));
	    db.execSQL("DROP TABLE IF EXISTS temp_" + tableName);
	}
	
	/**
	 * Creates the singleton on first use only. ctx is ignored on later calls until close() clears
	 * the instance.
	 */
	public static DBProvider getInstance(Context ctx)
	{
		if (instance == null)
			instance = new DBProvider(ctx);
		return instance;
	}
	
	/**
	 * Opening the writable database here triggers LifeDBHelper.onCreate on a new install, or
	 * onUpgrade on an older version, before any query runs.
	 */
	protected DBProvider(Context ctx)
	{
		Log.v("LDBHelper", "c-tor, ctx - " + ctx);
		// The helper itself is not kept; only the opened connection is stored.
		_mDb = (new LifeDBHelper(ctx)).getWritableDatabase();
	}
	
	/**
	 * Inner helper that gives SQLiteOpenHelper the file name and target version. The framework
	 * calls onCreate or onUpgrade from getWritableDatabase and records the new version afterwards.
	 */
	private class LifeDBHelper extends SQLiteOpenHelper {
		 LifeDBHelper(Context ctx)
		 {
		  super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		 }

		@Override
		public void onCreate(SQLiteDatabase db) {
			try
			{
				// _id is a local autoincrement key, and availableMessagesCursor selects it. mid is
				// the message id as text. status holds 0, 1 or 2 as encoded by saveNewMessage, and
				// loggedin_userid ties each row to the user who was signed in.
				db.execSQL("CREATE TABLE IF NOT EXISTS core_messages (" +
						"_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
						"mid TEXT," +
						"sender_id TEXT," +
						"send_dt TIMESTAMP," +
						"content TEXT," +
						"unread INTEGER, " +
                        "channel INTEGER, " +
						"loggedin_userid TEXT," +
						"status INTEGER" +
						")");
				
				// Holds one row per user saved by saveUser; active = 1 marks the current one.
				// status holds "OK", "HELP" or "UNKNOWN". lat and lon are microdegrees and default
				// to -1, the same value saveUser writes when no location is known.
				db.execSQL("CREATE TABLE IF NOT EXISTS core_user (" +
						"uid TEXT," +
						"type TEXT," +
						"fam_pin TEXT," +
						"pin TEXT," +
						"status TEXT," +
						"status_time TEXT," +
						"mid TEXT," +
						"active INTEGER," +
					    "name TEXT," +
                        "last_update TEXT," +
                        "" +
                        "first_name TEXT," +
                        "last_name TEXT," +
                        "account_id TEXT," +
                        "skyhook TEXT," +
                        "oauth_token TEXT," +
                        "oauth_secret TEXT," +
                        "accuracy INTEGER," +
                        "lat INTEGER DEFAULT '-1'," +
                        "lon INTEGER DEFAULT '-1'" +
						")");
				
				// Each contact row belongs to one signed-in user through user_id. List-valued
				// fields such as contact_med_condition hold text joined with ", ", contact_status
				// holds the enum name, and lat and lon hold microdegrees, with -1 meaning no
				// location.
				db.execSQL("CREATE TABLE IF NOT EXISTS core_contacts (" +
						"uid TEXT," +
						"user_id TEXT," +
						"l_name TEXT," +
						"f_name TEXT," +
						"pin TEXT," +
						"account_id TEXT," +
						
						"contact_status TEXT," +				//contact parameters
						"contact_status_time TEXT," +
						"contact_address1 TEXT," +
						"contact_address2 TEXT," +
						"contact_location_time TEXT," +
						"contact_med_condition TEXT," +
						"contact_med_alergies TEXT," +
						"contact_med_medications TEXT," +
						"contact_med_doctors_hdr TEXT," +
						"contact_med_doctors TEXT," +
						"contact_data TEXT," +
						"contact_type TEXT," +
						"contact_channel TEXT," +
						"contact_img TEXT," +
                        "contact_img_link TEXT," +
						"accuracy INTEGER," +
                        "lat INTEGER DEFAULT '-1'," +
                        "lon INTEGER DEFAULT '-1'" +
						")");
			}
			catch(Exception ex) { }
		}
		
		/**
		 * Names the live tables take while onUpgrade copies their data into fresh ones.
		 * upgradeTable derives the same names as "temp_" + table.
		 */
		final String TEMP_MESSAGES = "temp_core_messages",
					 TEMP_USER = "temp_core_user",
					 TEMP_CONTACTS = "temp_core_contacts";
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(LOG_TAG, "Upgrading database from version " + oldVersion + " to " +
	                newVersion);
			
			if (oldVersion<=DATABASE_PREVIOUS_VERSION)
			{
				// Runs before the renames, so it still addresses core_contacts and core_user by
				// their live names.
				db.execSQL("DELETE FROM "+ T_CONTACTS +" WHERE uid = (SELECT uid FROM "+ T_USER +" where active = '1')");   // drop the active user's own contact row
				// These renames sit outside the transaction below but inside the one that
				// SQLiteOpenHelper opens around onUpgrade, so a failure below rolls them back too.
				db.execSQL("ALTER table "+T_MESSAGES+" RENAME TO " + TEMP_MESSAGES);
				db.execSQL("ALTER table "+T_USER+" RENAME TO " + TEMP_USER	);
				db.execSQL("ALTER table "+T_CONTACTS+" RENAME TO " + TEMP_CONTACTS);
				// The catch below only logs. If an exception skips setTransactionSuccessful, this
				// inner transaction is still unsuccessful when endTransaction runs.
				db.beginTransaction();
				try
				{	
					
					// Captured while the old layout is still stored under TEMP_MESSAGES.
					List<String> messagesArray = getColumns(db, TEMP_MESSAGES);
					db.execSQL("CREATE TABLE IF NOT EXISTS core_messages (" +
							"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
							"mid TEXT," +
							"sender_id TEXT," +
							"send_dt TIMESTAMP," +
							"content TEXT," +
							"unread INTEGER, " +
	                        "channel INTEGER, " +
							"loggedin_userid TEXT," +
							"status INTEGER" +
							")");					
					upgradeTable(db, messagesArray, T_MESSAGES);
					
					
					List<String> userArray = getColumns(db,TEMP_USER);
					db.execSQL("CREATE TABLE IF NOT EXISTS core_user (" +
							"uid TEXT," +
							"type TEXT," +
							"fam_pin TEXT," +
							"pin TEXT," +
							"status TEXT," +
							"status_time TEXT," +
							"mid TEXT," +
							"active INTEGER," +
						    "name TEXT," +
	                        "last_update TEXT," +
	                        "" +
	                        "first_name TEXT," +
	                        "last_name TEXT," +
	                        "account_id TEXT," +
	                        "skyhook TEXT," +
	                        "oauth_token TEXT," +
	                        "oauth_secret TEXT," +
	                        "accuracy INTEGER," +
	                        "lat INTEGER DEFAULT '-1'," +
	                        "lon INTEGER DEFAULT '-1'" +
							")");	
					upgradeTable(db, userArray, T_USER);
					
					List<String> contactsArray = getColumns(db,TEMP_CONTACTS);
					db.execSQL("CREATE TABLE IF NOT EXISTS core_contacts (" +
							"uid TEXT," +
							"user_id TEXT," +
							"l_name TEXT," +
							"f_name TEXT," +
							"pin TEXT," +
							"account_id TEXT," +
							
							"contact_status TEXT," +				//contact parameters
							"contact_status_time TEXT," +
							"contact_address1 TEXT," +
							"contact_address2 TEXT," +
							"contact_location_time TEXT," +
							"contact_med_condition TEXT," +
							"contact_med_alergies TEXT," +
							"contact_med_medications TEXT," +
							"contact_med_doctors_hdr TEXT," +
							"contact_med_doctors TEXT," +
							"contact_data TEXT," +
							"contact_type TEXT," +
							"contact_channel TEXT," +
							"contact_img TEXT," +
	                        "contact_img_link TEXT," +
							"accuracy INTEGER," +
	                        "lat INTEGER DEFAULT '-1'," +
	                        "lon INTEGER DEFAULT '-1'" +
							")");	
					upgradeTable(db, contactsArray, T_CONTACTS);
					
					// These two tables have no place in the current schema, so upgrading removes
					// them.
					db.execSQL("DROP TABLE IF EXISTS " + T_MQ);
					db.execSQL("DROP TABLE IF EXISTS " + T_APP);
					
					db.setTransactionSuccessful();
				}
				catch(Exception ex) { Log.v(LOG_TAG, "onUpgrade exception - " + ex.getMessage()); }
				finally
				{
					db.endTransaction();
				}
			}
		}
	}
	
	/**
	 * Builds a FamilyMember from the first core_user row with active = '1'. Returns null when the
	 * database isn't open or no row is active. Status text "OK" and "HELP" map to their enum
	 * values, and anything else, null included, maps to STATUS_UNKNOWN. A null skyhook column
	 * becomes "0". Location and OAuth columns are not read here.
	 */
	public static FamilyMember getCurrentFamilyMember()
	{
		if (_mDb == null || !_mDb.isOpen()) {
			Log.v(LOG_TAG, "getCurrentFamilyMember: um is null");
			return null;			
		}
		
		FamilyMember fm = null;
		String sql = "SELECT uid, first_name, last_name, pin, fam_pin, status, status_time, active, account_id, skyhook FROM " + T_USER + " where active = '1'";
		Cursor c = _mDb.rawQuery(sql, null);
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		c.moveToFirst();
		// Indexes follow the SELECT list. Index 7 (active) is selected but never read.
		String uid = c.getString(0),
		firstName = c.getString(1),
		lastName = c.getString(2),
		pin = c.getString(3),
		familyPin = c.getString(4),
		accountId = c.getString(8),
		skyhookReg = c.getString(9);
		
		// If anything in this block throws, the error is logged and fm is returned as built so
		// far, which may be null.
		try {
			String statusString = c.getString(5),
					statusTime = c.getString(6);

			fm = new FamilyMember(firstName, lastName, uid, familyPin, pin);
			fm.accountId = accountId;
			
			if (statusString != null)
			{
				if (statusString.equals("OK"))
					fm.status = FamilyMember.Status.STATUS_OK;
				else
					if (statusString.equals("HELP"))
						fm.status = FamilyMember.Status.STATUS_HELP;
					else
						fm.status = FamilyMember.Status.STATUS_UNKNOWN;
			}
			else
				fm.status = FamilyMember.Status.STATUS_UNKNOWN;
			fm.statusUpdatedTime = statusTime;
			
			if (skyhookReg != null)
				fm.skyhookRegistered = skyhookReg;
			else
				fm.skyhookRegistered = "0";
		}
		catch (Exception ex) { Log.v(LOG_TAG, "getCurrentFamilyMember: error with  - " + ex.getMessage()); }
		
		Log.v(LOG_TAG, "getCurrentFamilyMember: " + fm);
		c.close();		
		return fm;
	}
	
	/**
	 * Inserts one new row on every call, with no check for an existing mid, so saving the same
	 * message twice stores two rows. The row is tagged with the current user's uid, so Model must
	 * hold a current user. A SQLException is logged and dropped.
	 */
	public static void saveNewMessage(UserMessage um) {

		if (um == null) {
			Log.v(LOG_TAG, "saveNewMessage: um is null");
			return;
		}

		if (_mDb == null || !_mDb.isOpen()) {
			Log.v(LOG_TAG, "saveNewMessage: um is null");
			return;
		}
		
		// unread is stored as 1 or 0, so getUnreadMessageCount can match unread = 1.
		int unread = (um.unread) ? 1 : 0;		
		
		try {
			ContentValues values = new ContentValues();
            values.put("mid", um.mid);
            values.put("sender_id", um.sender);
            values.put("send_dt", um.date);
            values.put("content", um.message);
            values.put("unread", unread);
            values.put("channel", um.channel);
            values.put("loggedin_userid", Model.getCurrentUser().uid);
            
			// Encoding: STATUS_OK becomes 1, STATUS_HELP becomes 2, and any other status, null
			// included, becomes 0.
			int status = 0;
			if (um.status == FamilyMember.Status.STATUS_OK)
				status = 1;
			else
				if (um.status == FamilyMember.Status.STATUS_HELP)
					status = 2;
			
			values.put("status", status);
			// The "Stub" null-column hack only matters for an empty ContentValues. That cannot
			// happen here, because several keys are always put.
			_mDb.insertOrThrow(T_MESSAGES, "Stub", values);
		} catch (SQLException e) {
			Log.v(LOG_TAG, "saveNewMessage: Insert into the Database Failed", e);
		}
	}
	
	/**
	 * Writes um.unread as 1 or 0 to every row of the current user that has this mid. Rows of other
	 * users with the same mid are left untouched.
	 */
	public static void saveMessageRead(UserMessage um) {
		if (_mDb == null || !_mDb.isOpen()) {
			Log.e(LOG_TAG, "saveMessageRead: db is not open");
			return;
		}
		
		if (um == null) {
			Log.v(LOG_TAG, "saveMessageRead: um is null");
			return;
		}
		
		int unreadVal = 0;
		
		if (um.unread)
			unreadVal = 1;
		
		try {
			// Only the int 0 or 1 is inlined into the SQL text; the string values are bound as
			// parameters.
			String sql = "update "
					+ T_MESSAGES 
					+ " set unread = " + unreadVal + 
					" where mid = ?" +
					" and loggedin_userid = ?";
			_mDb.execSQL(sql, new Object[] { String.valueOf(um.mid), String.valueOf(Model.getCurrentUser().uid) });
		} catch (SQLException e) {
			Log.v(LOG_TAG, "update into the Database Failed", e);
		}
	}
	
	/**
	 * Stamps the current user's core_user row with Utils.nowAsServerString(); getLastUpdateTime
	 * and refreshLastValues read it back. The uid is read from Model before the open check, so a
	 * current user must exist even when the database is closed.
	 */
	public static void saveLastUpdateTime() {
		String lastUpdate = Utils.nowAsServerString();
		String loggedin_userid = Model.getCurrentUser().uid;
		
		Log.v(LOG_TAG, "save last_update = " + lastUpdate);
		
		if (_mDb == null || !_mDb.isOpen()) {
			Log.e(LOG_TAG, "saveLastUpdateTime: db is not open");
			return;
		}
		
		if (lastUpdate == null) {
			Log.v(LOG_TAG, "saveLastUpdateTime: time is null");
			return;
		}
		
		try {
			String sql = "update " + T_USER + " set last_update = ? where uid = ?";
			_mDb.execSQL(sql, new Object[] { lastUpdate, String.valueOf(loggedin_userid) });
		} catch (SQLException e) {
			Log.v(LOG_TAG, "update into the Database Failed", e);
		}
	}
	
	/**
	 * Returns the stored last_update for the current user. Gives "" when there is no current user
	 * or no matching row, and null when the row exists but the column is null. It reads _mDb
	 * without an open check, so getInstance must have run.
	 */
	public static String getLastUpdateTime()
	{
		if (Model.getCurrentUser() == null)
			return "";
		
		String result = "";
		
		String loggedInUserId = Model.getCurrentUser().uid;
		String sql = "SELECT last_update FROM " + T_USER + " where uid = ?";
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(loggedInUserId) });
		if (c.getCount() != 0) {
			c.moveToFirst();
			result = c.getString(0);
		}
		c.close();
		
		return result;
	}
	

	/**
	 * Upserts fm as the one active user. It looks up the uid, clears active on every row, then
	 * inserts or updates this row with active = 1. The blanket reset keeps getCurrentFamilyMember,
	 * loginUser and the OAuth methods, which all select active = '1', from seeing two candidates.
	 * The OAuth columns are written only when token is non-null, so an update without a token
	 * keeps the stored pair.
	 */
	public static void saveUser(FamilyMember fm, OAuth.OAuthToken token) {
		if ((fm == null) || (fm.uid == null)) {
			Log.v(LOG_TAG, "user is null");
			return;
		}
		
		if (_mDb == null) {
			Log.e(LOG_TAG,"_mDb is null");
			return;
		}
		
		
		String uid, family, pin, fullName, firstName, lastName, accountId, skyhookRegistered, statusUpdatedTime;
		int lat, lon, accuracy;
		
		uid = fm.uid;
		family = fm.familyPin;
		pin = fm.personalPin;
		fullName = fm.fullName;
		firstName = fm.firstName;
		lastName = fm.lastName;
		accountId = fm.accountId;
		skyhookRegistered = fm.skyhookRegistered;
		statusUpdatedTime = fm.statusUpdatedTime;
        // -1 marks an unknown location, and getUserContacts reads lat and lon of -1 the same way
        // on the contacts side.
        lat = -1;
        lon = -1;
        accuracy = -1;	
        	
		if (fm.getPoint() != null)
		{
			// GeoPoint values are integer microdegrees, so 37.422° is stored as 37422000. The
			// accuracy is truncated to an int.
			lat = fm.getPoint().getLatitudeE6();
			lon =  fm.getPoint().getLongitudeE6();						
			accuracy = (int)fm.getAccuracy();
		}
		
		boolean isNew = true;
		
		if (!_mDb.isOpen())
		{
			Log.v(LOG_TAG, "updateUser: db is not open");
			return;
		}
		
		try {
			String sql = "SELECT fam_pin, pin, active FROM core_user where uid = ?";
			Cursor c = _mDb.rawQuery(sql, new String[] { uid });
			if (c.getCount() == 0)
				isNew = true;
			else
				isNew = false;
			c.close();

			// Runs whether or not the uid already exists, and before the write below. If that
			// write then fails, no row is left active.
			sql = "UPDATE core_user SET active = '0' WHERE active = '1' ";	
			_mDb.execSQL(sql);
			
			
			ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("last_name", lastName);
            values.put("first_name", firstName);
            values.put("pin", pin);
            values.put("fam_pin", family);
            values.put("account_id", accountId);
            values.put("active", 1);
            values.put("status_time", statusUpdatedTime);
            values.put("name", fullName);
            values.put("skyhook", skyhookRegistered);
            
            if (token != null)
            {
	            values.put("oauth_token", token.getToken());
	            values.put("oauth_secret", token.getTokenSecret());
            }

            values.put("accuracy", accuracy);
            values.put("lat", lat);
            values.put("lon", lon);
            
			if (isNew)
				_mDb.insertOrThrow(T_USER, null, values);
			else
				_mDb.update(T_USER, values, "uid=?", new String[] { uid });
		
			Log.v(LOG_TAG, "saveUser - " + fm);
		}
		catch (SQLException ex)
		{
			Log.v(LOG_TAG, "Insert user into Database Failed", ex);
		}
	}
	
	/**
	 * Upserts one contact row keyed by uid and stores loggedinUserUid in user_id, so
	 * getUserContacts can select this user's contacts. Status is saved as fm.status.toString(),
	 * which getUserContacts compares against the enum names; fm.status must be set.
	 */
	public static void saveUserContact(FamilyMember fm, String loggedinUserUid) {
		
		if ((fm == null) || (fm.uid == null)) {
			Log.v(LOG_TAG, "updateUserContact user is null");
			return;
		}
		
		if (_mDb == null) {
			Log.e(LOG_TAG,"updateUserContact _mDb is null");
			return;
		}
		
		
		String uid, firstName, lastName, pin, accountId;
		
		uid = fm.uid;
		firstName = fm.firstName;
		lastName = fm.lastName;
		pin = fm.personalPin;
		accountId = fm.accountId;
		
		String imgFile, imgLink;
		imgFile = fm.photoFile;
		imgLink = fm.photoLink;
		
		String status = fm.status.toString(),
				statusTime = fm.statusUpdatedTime,
				address1 = Utils.replaceNotNull(fm.getAddress1(), "'", "\""),
				address2 = Utils.replaceNotNull(fm.getAddress2(), "'", "\""),
				locationTime = fm.locationUpdatedTime;
		
        int  lat = -1,
        	 lon = -1,
        	 accuracy = -1;	
        	
		if (fm.getPoint() != null)
		{
			lat = fm.getPoint().getLatitudeE6();
			lon =  fm.getPoint().getLongitudeE6();						
			accuracy = (int)fm.getAccuracy();
		}
		
		boolean isNew = true;
		
		// Null and empty lists leave these as "", which getUserContacts reads back as no items.
		String contact_med_condition = "",
			   contact_med_alergies = "",
			   contact_med_medications = "",
			   contact_med_doctors_hdr = "",
			   contact_med_doctors = "",
			   contact_data = "",
			   contact_type = "",
			   contact_channel = "";
			
		if (fm.medicalInformation_medicalConditions != null && fm.medicalInformation_medicalConditions.size() != 0)
		{
		   // A List's toString gives "[a, b]"; dropping the first and last characters leaves "a,
		   // b", which getUserContacts splits on ", ". An item that itself contains ", " therefore
		   // comes back as two items.
		   contact_med_condition = fm.medicalInformation_medicalConditions.toString(); //build string
		   contact_med_condition = contact_med_condition.substring(1, contact_med_condition.length()-1);
		}
			
		if (fm.medicalInformation_allergies != null && fm.medicalInformation_allergies.size() != 0)
		{
		   contact_med_alergies = fm.medicalInformation_allergies.toString();
		   contact_med_alergies = contact_med_alergies.substring(1, contact_med_alergies.length()-1);
		}
			
		if (fm.medicalInformation_medications != null && fm.medicalInformation_medications.size() != 0)
		{
		   contact_med_medications = fm.medicalInformation_medications.toString();
		   contact_med_medications = contact_med_medications.substring(1, contact_med_medications.length()-1);
		}
			
		if (fm.doc_header != null && fm.doc_header.size() != 0)
		{
		   contact_med_doctors_hdr = fm.doc_header.toString();
		   contact_med_doctors_hdr = contact_med_doctors_hdr.substring(1, contact_med_doctors_hdr.length()-1);
		}
		
		if (fm.doc_content != null && fm.doc_content.size() != 0)
		{
		   contact_med_doctors = fm.doc_content.toString();
		   contact_med_doctors = contact_med_doctors.substring(1, contact_med_doctors.length()-1);
		}

		if (fm.emergencyContact_data != null && fm.emergencyContact_data.size() != 0)
		{
		   contact_data = fm.emergencyContact_data.toString();
		   contact_data = contact_data.substring(1, contact_data.length()-1);
		}
		
		if (fm.emergencyContact_channel != null && fm.emergencyContact_channel.size() != 0)
		{
		   contact_channel = fm.emergencyContact_channel.toString();
		   contact_channel = contact_channel.substring(1, contact_channel.length()-1);
		}
		
		if (fm.emergencyContact_type != null && fm.emergencyContact_type.size() != 0)
		{
		   contact_type = fm.emergencyContact_type.toString();
		   contact_type = contact_type.substring(1, contact_type.length()-1);
		}
		
		if (!_mDb.isOpen())
		{
			Log.v(LOG_TAG, "updateUserContact: db is not open");
			return;
		}
		
		try {
			// Existence is checked by uid alone. Saving the same uid under a second
			// loggedinUserUid updates the existing row and moves it to the new user_id.
			String sql = "SELECT uid FROM " + T_CONTACTS + " where uid = ?";
			Cursor c = _mDb.rawQuery(sql, new String[] { uid });
			if (c.getCount() == 0)
				isNew = true;
			else
				isNew = false;
			c.close();
			
			
			ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("user_id", loggedinUserUid);
            values.put("l_name", lastName);
            values.put("f_name", firstName);
            values.put("pin", pin);
            values.put("account_id", accountId);
            
            values.put("contact_status", status);
            values.put("contact_status_time", statusTime);
            values.put("contact_address1", address1);
            values.put("contact_address2", address2);
            values.put("contact_location_time", locationTime);
            values.put("contact_med_condition", contact_med_condition);
            values.put("contact_med_alergies", contact_med_alergies);
            values.put("contact_med_medications", contact_med_medications);
            values.put("contact_med_doctors_hdr", contact_med_doctors_hdr);
            values.put("contact_med_doctors", contact_med_doctors);
            values.put("contact_data", contact_data);
            values.put("contact_channel", contact_channel);
            values.put("contact_type", contact_type);
            
            values.put("contact_img", imgFile);
            values.put("contact_img_link", imgLink);
            
            values.put("lat", lat);
            values.put("lon", lon);
            values.put("accuracy", accuracy);
			
            // ret is the new row id after an insert, or the number of rows changed after an
            // update; it is only logged.
            long ret = 0;
            
			if (isNew)
				ret = _mDb.insertOrThrow(T_CONTACTS, null, values);
			else
				ret = _mDb.update(T_CONTACTS, values, "uid=?", new String[] { uid });
			Log.v(LOG_TAG, "saveUserContact: result - " + ret);
		}
			catch (SQLException ex)
		{
			Log.v(LOG_TAG, "Insert user into Database Failed", ex);
		}
	}
	
	
	/**
	 * Deletes the contact only when both its uid and its owning user match. A missing row is not
	 * an error.
	 */
	public static void deleteUserContact(String id, String loggedinUserUid) {
if (_mDb == null || !_mDb.isOpen()) {
			
			Log.v(LOG_TAG, "deleteUserContact: db isn't open");
			
			return;
		}
		try {
			String sql = "DELETE FROM " + T_CONTACTS + " WHERE user_id = ? AND uid = ?";
			_mDb.execSQL(sql, new Object[] { String.valueOf(loggedinUserUid), String.valueOf(id) });			
			Log.v(LOG_TAG, "deleteUserContact: sql = " + sql);
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "saveLastMid: Insert into the Database Failed", e);
		}
	}
	
	/**
	 * Rebuilds FamilyMember objects for every contact row owned by currentFm.uid and gives each
	 * one the caller's familyPin. Returns an empty list, never null, when the database isn't open
	 * or nothing matches; currentFm must not be null. Joined list columns are split back on ", ",
	 * and a location is set only when lat and lon are both other than -1.
	 */
	public static ArrayList<FamilyMember> getUserContacts(FamilyMember currentFm) {
		ArrayList<FamilyMember> list = new ArrayList<FamilyMember>();
		
		if (_mDb == null || !_mDb.isOpen()) {
			
			Log.v(LOG_TAG, "getCurrentFamilyMember: db isn't open");
			
			return list;
		}
		
		String sql = "SELECT uid, l_name, f_name, pin, account_id, contact_med_condition, contact_med_alergies, contact_med_medications, contact_med_doctors_hdr, contact_med_doctors, contact_data, contact_type, contact_channel, contact_img, contact_img_link,"+
						"contact_status, contact_status_time, contact_address1, contact_address2, contact_location_time, lat, lon, accuracy FROM " + T_CONTACTS + " where user_id = ?";
		
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(currentFm.uid) });
		
		if (c.getCount() == 0) {
			c.close();
			return list;
		}
		
		c.moveToFirst();
		do {			
			
			// Column 1 is l_name and column 2 is f_name, so the indexes cross here to keep first
			// and last names in place.
			String uid = c.getString(0),
				   firstName = c.getString(2),
				   lastName = c.getString(1),
				   pin = c.getString(3),
				   accountId = c.getString(4);
			
			String contact_med_condition = c.getString(5),
				   contact_med_alergies = c.getString(6),
				   contact_med_medications = c.getString(7),
				   contact_med_doctors_hdr = c.getString(8),
				   contact_med_doctors = c.getString(9),
				   contact_data = c.getString(10),
				   contact_type = c.getString(11),
				   contact_channel = c.getString(12),
				   imgFile = c.getString(13),
				   imgLink = c.getString(14);
			
			String status = c.getString(15),
				   statusTime = c.getString(16),
				   address1 = Utils.replaceNotNull(c.getString(17),"\"", "'"),
				   address2 = Utils.replaceNotNull(c.getString(18),"\"", "'"),
				   locationTime = c.getString(19);
			
			int  lat = c.getInt(20),
				 lon = c.getInt(21),
				 accuracy = c.getInt(22);
			
			FamilyMember fm = new FamilyMember(firstName, lastName, uid, currentFm.familyPin, pin);
			fm.accountId = accountId;
			
			// Maps the stored enum name to a case number: "STATUS_HELP" gives 1, "STATUS_OK" gives
			// 2, "STATUS_UNKNOWN" gives 3, and anything else gives 0. The default branch also
			// treats 0 as unknown.
			int status_case = 0;
			
			if (status.equals("STATUS_HELP"))
				status_case = 1;
			else {
				if (status.equals("STATUS_OK"))
					status_case = 2;
				else {
						if (status.equals("STATUS_UNKNOWN"))
							status_case = 3;
				}
			}
			
			switch(status_case) { 
						
				case 1: //STATUS_HELP
						fm.status = FamilyMember.Status.STATUS_HELP;
					break;
				case 2: //STATUS_OK
						fm.status = FamilyMember.Status.STATUS_OK;
					break;
				case 3: //STATUS_UNKNOWN
						fm.status = FamilyMember.Status.STATUS_UNKNOWN;						
					break;
				default: //STATUS_UNKNOWN
					fm.status = FamilyMember.Status.STATUS_UNKNOWN;
				break;
			}
			
			//fill parameters
			fm.statusUpdatedTime = statusTime;
			
			fm.setAddress(address1, address2);
			fm.locationUpdatedTime = locationTime;
			
			fm.photoFile  = imgFile;
			fm.photoLink = imgLink;
			
			// The length checks keep an empty column from becoming a one-item list holding "",
			// because "".split(", ") returns [""].
			if (contact_channel.length() > 0)
			{
				String items[] = contact_channel.split(", "); // divide to elements
				fm.emergencyContact_channel.addAll(Arrays.asList(items));				
			}
			if (contact_data.length() > 0)
			{
				String items[] = contact_data.split(", "); // divide to elements
				fm.emergencyContact_data.addAll(Arrays.asList(items));				
			}
			if (contact_type.length() > 0)
			{
				String items[] = contact_type.split(", "); // divide to elements
				fm.emergencyContact_type.addAll(Arrays.asList(items));				
			}
			if (contact_med_alergies.length() > 0)
			{
				String items[] = contact_med_alergies.split(", "); // divide to elements
				fm.medicalInformation_allergies.addAll(Arrays.asList(items));				
			}
			if (contact_med_condition.length() > 0)
			{
				String items[] = contact_med_condition.split(", "); // divide to elements
				fm.medicalInformation_medicalConditions.addAll(Arrays.asList(items));				
			}
			if (contact_med_medications.length() > 0)
			{
				String items[] = contact_med_medications.split(", "); // divide to elements
				fm.medicalInformation_medications.addAll(Arrays.asList(items));				
			}
			if (contact_med_doctors.length() > 0)
			{
				String items[] = contact_med_doctors.split(", "); // divide to elements
				fm.doc_content.addAll(Arrays.asList(items));				
			}
			if (contact_med_doctors_hdr.length() > 0)
			{
				String items[] = contact_med_doctors_hdr.split(", "); // divide to elements
				fm.doc_header.addAll(Arrays.asList(items));				
			}
			
			Log.v(LOG_TAG, "getUserContacts: fm - "+ fm + " lat " + lat + " lon " + lon + " accuracy " + accuracy);
			
			// Both coordinates must differ from -1; for a contact saved without a point, setPoint
			// is never called.
			if (lat != -1 && lon != -1)
			{
				fm.setPoint(new GeoPoint(lat, lon));
				fm.setAccuracy(accuracy);
			}
			
			list.add(fm);
			
		} while (c.moveToNext());
		
		c.close();
			
		Log.v(LOG_TAG, "getUserContacts: list - " + list);
	
		return list;
	}
	
	/**
	 * Loads into Model the newest message of loggedInUserId (lastMessageID and lastMessageDate),
	 * then that user's last_update (lastInfoUpdate). SQLite takes the bare mid column from the row
	 * holding max(send_dt), so the two values belong to the same message. An aggregate with no
	 * GROUP BY always returns one row, so with no messages both Model fields are set to null and
	 * last_update is still read.
	 */
	public static void refreshLastValues(String loggedInUserId)
	{
		if (loggedInUserId == null) {
			Log.v(LOG_TAG, "getlastMid: user is null");
			return;
		}
		
		if (_mDb == null || !_mDb.isOpen()) {
			Log.v(LOG_TAG, "getLastMid: db is not open");
			return;
		}
		
		try {
			String sql = "SELECT max(send_dt), mid FROM core_messages where loggedin_userid = ?";
			Cursor c = _mDb.rawQuery(sql, new String[] { loggedInUserId });
			
			if (c.getCount() == 0) {
				c.close();
			} else {
				c.moveToFirst();
				Log.v(LOG_TAG, "getLastMid: last message id = " + c.getString(1) + ", date " + c.getString(0));
				Model.lastMessageID = c.getString(1);
				Model.lastMessageDate = c.getString(0);
				
				c.close();
			
				sql = "SELECT last_update FROM " + T_USER + " where uid = ?";
				c = _mDb.rawQuery(sql, new String[] { loggedInUserId });
				
				if (c.getCount() == 0) {
					c.close();
				} else {
					c.moveToFirst();
					Log.v(LOG_TAG, "last_update = " + c.getString(0));
					Model.lastInfoUpdate = c.getString(0);
					
					c.close();
				}
			}
		} catch (SQLException e) {
			Log.v(LOG_TAG, "getLastMid: Select in the Database Failed", e);
		}
	}
	
	/**
	 * Persists Model.lastMessageID into the current user's core_user.mid. It skips when there is
	 * no id yet, so a null never overwrites a stored one.
	 */
	public static void saveLastMid() {
		if (_mDb == null || !_mDb.isOpen()) {
			Log.v(LOG_TAG, "getLastMid: db is not open");
			return;
		}
		
		String loggedInUserId = Model.getCurrentUser().uid;
		
		if (loggedInUserId == null){
			Log.v(LOG_TAG, "saveLastMid: user id is null");
			return;
		}
		
		String mid = Model.lastMessageID;
		
		if (mid == null) {
			Log.v(LOG_TAG, "saveLastMid: mid is null");
			return;
		}
		
		try {
			String sql = "update core_user set mid = ? where uid = ?";
			_mDb.execSQL(sql, new Object[] { mid, loggedInUserId });			
			Log.v(LOG_TAG, "saveLastMid: sql = " + sql);
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "saveLastMid: Insert into the Database Failed", e);
		}
	}
	
	// deactivates the active user
	public static void logoutUser() {
		// The user row and its OAuth columns stay in place. Only the active flag changes, and
		// saveUser sets it again later.
		if ((_mDb == null) || (!_mDb.isOpen()))
			return;
		
		try {
			String sql = "update " + T_USER + " set active = '0' where active = '1'";
			_mDb.execSQL(sql);			
			Log.v(LOG_TAG, "LOGOUT_USER");
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "logoutUser Failed", e);
		}
	}
	
	/**
	 * Returns the active user's token pair. Gives null if the database is closed, no row is
	 * active, either column is null or empty, or the query fails. clearActiveUserOAuth writes
	 * empty strings, which this method therefore reports as null.
	 */
	public static OAuth.OAuthToken getActiveUserOAuth()
	{
		if ((_mDb == null) || (!_mDb.isOpen()))
			return null;
		
		String token = "", secret = "";
		
		try {
			String sql = "SELECT oauth_token, oauth_secret FROM " + T_USER + " where active = '1'";
			Cursor c = _mDb.rawQuery(sql, null);
			
			if (c.getCount() == 0) {
				Log.v("LDBHelder", "getActiveUserOAuth: c.getCount()=0");
			} else {
				c.moveToFirst();
				if ((c.getString(0) != null) && (c.getString(1) != null))
				{
					token = c.getString(0);
					secret = c.getString(1);
				}
			}
			c.close();
		} catch (SQLException e) {
			Log.v(LOG_TAG, "getActiveUserPin: Insert into the Database Failed", e);
			token = "";
			secret = "";
		} 
		
		OAuth.OAuthToken ret = null;
		
		if ((token.length() > 0) && (secret.length() > 0))
			ret = new OAuth.OAuthToken(token, secret);
		
		return ret; 
	}
	
	/**
	 * Blanks the token columns rather than nulling them; getActiveUserOAuth treats both cases the
	 * same.
	 */
	public static void clearActiveUserOAuth()
	{
		if ((_mDb == null) || (!_mDb.isOpen()))
			return;
		
		Log.v(LOG_TAG, "clearActiveUserOAuth");
		
		try {
			String sql = "UPDATE " + T_USER + " SET oauth_token = '', oauth_secret='' WHERE active = '1'";
			_mDb.execSQL(sql);
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "clearActiveUserOAuth: Insert into the Database Failed", e);
		} 
	}
	
	/**
	 * Overwrites the token pair on the active row only. With no active row, nothing is written and
	 * no error is raised.
	 */
	public static void saveActiveUserOAuth(OAuth.OAuthToken token)
	{
		if ((_mDb == null) || (!_mDb.isOpen()))
		{
			Log.v(LOG_TAG, "saveActiveUserOAuth: _mDb is null");
			return;
		}
		
		if (token == null)
		{
			Log.v(LOG_TAG, "saveActiveUserOAuth: token is null");
			return;
		}
		
		try {
			String sql = String.format("UPDATE %s SET oauth_token = ?, oauth_secret = ? WHERE active = '1' ",
															 T_USER);
			_mDb.execSQL(sql, new Object[] { String.valueOf(token.getToken()), String.valueOf(token.getTokenSecret()) });			
			Log.v(LOG_TAG, "updateUser: sql = " + sql);
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "saveActiveUserOAuth: Insert into the Database Failed", e);
		} 
	}
	
	/**
	 * Returns "fam_pin|pin" from the first row whose active column is "1"; fam_pin "F1" and pin
	 * "P9" give "F1|P9". Returns null when the database is closed, the table is empty, no row is
	 * active or either pin is null. The first loop only logs each row, and the cursor is rewound
	 * before searching.
	 */
	public static String loginUser() {
		if ((_mDb == null) || (!_mDb.isOpen()))
			return null;
		
		String fm_pin = null;
		
		try {
			String sql = "SELECT fam_pin, pin, active, mid FROM core_user";
			Cursor c = _mDb.rawQuery(sql, null);
			
			if (c.getCount() == 0) {
				Log.v("LDBHelder", "loginUser: c.getCount()=0");
				c.close();
				return null;
			}
			
			c.moveToFirst();
			
			do {
				Log.v("LDBHelder", "********Available logins");
				Log.v("Cursor", "c.getString(2) = " + c.getString(2));
				Log.v("Cursor", "c.getString(3) = " + c.getString(3));
			} while (c.moveToNext());
			
			c.moveToFirst();
			
			boolean foundActiveUser = false;
			// break leaves the cursor on the matching row, and the reads below rely on that.
			// Without a match the cursor ends past the last row and is not read.
			do {
				if (c.getString(2).equals("1")) {
					foundActiveUser = true;
					break;
				}
			} while (c.moveToNext());
			
			if (foundActiveUser) {
				if (c.getString(0) != null && c.getString(1) != null)
				{
					fm_pin = c.getString(0) + "|" + c.getString(1);
				}
			}
			
			c.close();
		} catch (SQLException e) {
			Log.v(LOG_TAG, "loginUser: select from the Database Failed", e);
		} 

		return fm_pin; 
	}
	
	/**
	 * Writes the status as "OK", "HELP" or "UNKNOWN" to the user row with user.uid. Only status
	 * changes, and a uid with no row updates nothing. getCurrentFamilyMember and getStatus parse
	 * these same strings.
	 */
	public static void saveStatus(FamilyMember user) {
		if (user == null) {
			Log.v(LOG_TAG, "saveStatus: user is null");
			return;
		}
		
		String newStatus = "UNKNOWN";
		
		if (user.status == FamilyMember.Status.STATUS_OK)
			newStatus = "OK";
		else {
			if (user.status == FamilyMember.Status.STATUS_HELP)
				newStatus = "HELP";
		}
		
		if (_mDb == null || !_mDb.isOpen())
			return;
		
		try {
			ContentValues values = new ContentValues();
		    values.put("status", newStatus);
		   
		    long res =  _mDb.update(T_USER, values, "uid=?", new String[] { user.uid });
			
			Log.v(LOG_TAG, "saveStatus: result - " + res);
			
		} catch (SQLException e) {
			Log.v(LOG_TAG, "saveStatus: Insert into the Database Failed", e);
		} 
	}
	
	/**
	 * Returns status_time for userUid. Gives "" when the uid is null, the database is closed or no
	 * row matches, and null when the column itself is null.
	 */
	public static String getStatusUpdatedTime(String userUid) {
		
		if (userUid == null)
		{
			Log.v("LDBHemlper", "getStatusUpdatedTime() userUid is null");
			return "";
		}
		
		if (_mDb == null || !_mDb.isOpen()) {
			return "";
		}

		String resTime = "";
		
		String sql = "SELECT status_time FROM " + T_USER + " where uid = ?";
		Log.v(LOG_TAG, "getStatusUpdatedTime: sql = " + sql);
		
		Cursor c = _mDb.rawQuery(sql, new String[] { userUid });
		Log.v(LOG_TAG, "getStatusUpdatedTime: Cursor has " + Integer.toString(c.getCount()) + " users");
		
		if (c.getCount() == 0) {
			c.close();
			return "";
		}
		
		c.moveToFirst();		
		resTime = c.getString(0);
		c.close();	
		
		return resTime;
	}
	
	/**
	 * Refreshes user.status in place from core_user and returns the same object. status_time is
	 * copied only for OK and HELP, so other states keep the old statusUpdatedTime. Returns user
	 * unchanged when it is null or the database is closed, but null when no row matches, so
	 * callers must handle both cases.
	 */
	public static FamilyMember getStatus(FamilyMember user) {
		
		if (user == null)
		{
			Log.v("LDBHemlper", "getStatus() user is null");
			return user;
		}
		
		if (_mDb == null || !_mDb.isOpen()) {
			return user;
		}
		
		String sql = "SELECT status, status_time FROM " + T_USER + " where uid = ?";
		Log.v(LOG_TAG, "getStatus: sql = " + sql);
		
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(user.uid) });
		Log.v(LOG_TAG, "getStatus: Cursor has " + Integer.toString(c.getCount()) + " user");
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		c.moveToFirst();
		
		String status = c.getString(0);
			
		if (status == null)
			user.status = FamilyMember.Status.STATUS_UNKNOWN;
		else 
			if (status.equals("OK")) {
				user.status = FamilyMember.Status.STATUS_OK;
				user.statusUpdatedTime = c.getString(1);
			} else {
				if(status.equals("HELP")) {
					user.status = FamilyMember.Status.STATUS_HELP;
					user.statusUpdatedTime = c.getString(1);
				} else
					user.status = FamilyMember.Status.STATUS_UNKNOWN;
			}
		
		c.close();		
		
		return user;
	}
	
	/**
	 * Returns an open cursor over the current user's messages, including _id, the column Android's
	 * CursorAdapter needs. The caller owns the cursor and must close it.
	 */
	public static Cursor availableMessagesCursor() {
		if (_mDb == null || !_mDb.isOpen()) {
			return null;
		}
		// mid is TEXT, so the ordering compares strings: in descending order "9" comes before
		// "10".
		String sql = "SELECT _id, mid, sender_id, send_dt, content, unread, channel, status FROM " + 
				T_MESSAGES + " where loggedin_userid = ?" + " " +
						" order by mid desc";
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(Model.getCurrentUser().uid) });
		Log.v(LOG_TAG, "cursor of availableMessages: sql = " + sql);
		
		if (c == null) {
			Log.v(LOG_TAG, "cursor of availableMessages: *****Cursor is null.");
			return null;
		}
		else
			Log.v(LOG_TAG, "cursor of availableMessages: Cursor has " + Integer.toString(c.getCount()) + " messages");
		
		return c;
	}
	
	/**
	 * Runs the same query as availableMessagesCursor and builds UserMessage objects from it.
	 * Returns null rather than an empty array when nothing matches. Each message takes its status
	 * from the sender's FamilyMember in Model at read time, not from the stored status column, and
	 * falls back to STATUS_UNKNOWN for unknown senders.
	 */
	public static UserMessage[] availableMessages() {
		if (_mDb == null || !_mDb.isOpen()) {
			return null;
		}
		String sql = "SELECT mid, sender_id, send_dt, content, unread, channel FROM " + 
				T_MESSAGES + " where loggedin_userid = ?" + " " +
						" order by mid desc";
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(Model.getCurrentUser().uid) });
		Log.v(LOG_TAG, "availableMessages: sql = " + sql);
		Log.v(LOG_TAG, "availableMessages: Cursor has " + Integer.toString(c.getCount()) + " messages");
		
		if (c == null) {
			Log.v(LOG_TAG, "availableMessages: *****Cursor is null.");
			return null;
		}
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		ArrayList<UserMessage> uma = new ArrayList<UserMessage>();
		c.moveToFirst();
		
		do {
			try {
				String mid = c.getString(0),
					   senderId = c.getString(1),
					   sendDate = c.getString(2),
					   content = c.getString(3),
					   unread = c.getString(4),
					   channel = c.getString(5);
				
				FamilyMember.Status status;
				if (Model.getFamilyMember(senderId) != null)
				{
					status = Model.getFamilyMember(senderId).status;
					Log.v(LOG_TAG, "availableMessage: mid = " + mid + ", senderId = " + senderId + ", sendDate = " + sendDate +", content = " + content + ", channel=" + channel + ", unread = " + unread) ;
				}
				else {
					status = FamilyMember.Status.STATUS_UNKNOWN;
					Log.v(LOG_TAG, "fm is null, id = " + senderId);	
				}
				
				uma.add(new UserMessage(mid, channel, content, sendDate, status, senderId, false));
			} catch(Error e) {
				Log.v(LOG_TAG, "Available Messages: ********Catch", e);
			}
			
		} while (c.moveToNext());
		
		UserMessage[] ret = new UserMessage[uma.size()];
		ret = uma.toArray(ret);
		c.close();
		
		return ret;
	}
	
	/**
	 * Looks up one message by mid for the current user. Returns null for a closed database, a null
	 * or empty id, or no match. If several rows share the mid, the first one returned is used, and
	 * its status comes from Model as in availableMessages.
	 */
	public static UserMessage getMessage(String msgId) {
		if (_mDb == null || !_mDb.isOpen()) {
			return null;
		}
		
		if ((msgId == null)|| (msgId.length()==0))
			return null;
		
		String sql = "SELECT mid, sender_id, send_dt, content, unread, channel FROM " + 
				T_MESSAGES + " where loggedin_userid = ?" +
								" AND mid = ?";
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(Model.getCurrentUser().uid), msgId });
		Log.v(LOG_TAG, "getMessage: sql = " + sql);
		Log.v(LOG_TAG, "getMessage: Cursor has " + Integer.toString(c.getCount()) + " messages");
		
		if (c == null) {
			Log.v(LOG_TAG, "getMessage: *****Cursor is null.");
			return null;
		}
		
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		UserMessage uma = null;
		c.moveToFirst();
		
		try {
			String mid = c.getString(0),
				   senderId = c.getString(1),
				   sendDate = c.getString(2),
				   content = c.getString(3),
				   unread = c.getString(4),
				   channel = c.getString(5);
			
			FamilyMember.Status status;
			if (Model.getFamilyMember(senderId) != null)
			{
				status = Model.getFamilyMember(senderId).status;
				Log.v(LOG_TAG, "availableMessage: mid = " + mid + ", senderId = " + senderId + ", sendDate = " + sendDate +", content = " + content + ", channel=" + channel + ", unread = " + unread) ;
			}
			else {
				status = FamilyMember.Status.STATUS_UNKNOWN;
				Log.v(LOG_TAG, "fm is null, id = " + senderId);	
			}
			
			uma = new UserMessage(mid, channel, content, sendDate, status, senderId, false);
		} catch(Error e) {
			Log.v(LOG_TAG, "Available Messages: ********Catch", e);
		}
		c.close();
		
		return uma;
	}
	
	
	/**
	 * count(*) always yields one row, so the result is that row's value. The method returns 0 only
	 * when the database is closed or no unread rows exist.
	 */
	public static int getUnreadMessageCount() 
	{
		if (_mDb == null || !_mDb.isOpen()) {
			return 0;
		}
		
		String sql = "SELECT count(*) FROM " + T_MESSAGES + " where loggedin_userid = ? and unread = 1";
		Cursor c = _mDb.rawQuery(sql, new String[] { String.valueOf(Model.getCurrentUser().uid) });
		
		if (c == null)
			return 0;
			
		if (c.getCount() == 0) {
			c.close();
			return 0;
		} 
		else {
			c.moveToFirst();
			int result = c.getInt(0);
			c.close();
			
			return result;						
		}
	}
	
	
	/**
	 * Closes the shared connection and drops the singleton. _mDb keeps the closed handle, which
	 * the isOpen checks elsewhere catch until getInstance opens a new one.
	 */
	public static void close() {
		if (_mDb != null  && _mDb.isOpen())
			_mDb.close();
		
		instance = null;
	}
	
	/**
	 * Drops the three core tables on db, or on the shared connection when db is null. It does not
	 * recreate them, so they exist again only once the CREATE statements run.
	 */
	public static void clearDatabase(SQLiteDatabase db) { 
		if (db == null && _mDb != null)
			db = _mDb;
		
		Log.v(LOG_TAG, "Clearing database contents " + db);
		
		if (db != null) {
			db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGES);
			db.execSQL("DROP TABLE IF EXISTS " + T_USER);
			db.execSQL("DROP TABLE IF EXISTS " + T_CONTACTS);
		}
	}
}
