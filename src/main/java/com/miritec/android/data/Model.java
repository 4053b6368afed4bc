package com.miritec.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.maps.GeoPoint;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.ui.settings.RateSettingsValues;
import com.miritec.android.ui.settings.SettingsValues;
import com.miritec.android.utils.Utils;

import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The family in memory and the signed-in member, shared by the screens and the service's
 * threads, and the settings kept in the application's preferences.
 */
public class Model {

	private static final String PREFS_NAME = "settings";

	private static ArrayList<FamilyMember> familyMembers = new ArrayList<FamilyMember>();
	private static FamilyMember currentUser = null;
	private static boolean listChanged = false;

	/**
	 * True when the family changed between the last two getFamilyMembersWithAddMember calls, so
	 * that tiles made from the earlier list are rebuilt.
	 */
	public static volatile boolean membersListRefreshed = false;

	public static volatile String lastMessageID = null;
	public static volatile String lastMessageDate = null;
	public static volatile String lastInfoUpdate = null;

	public static volatile String user_agent = null;

	public static synchronized FamilyMember getCurrentUser() {
		return currentUser;
	}

	public static synchronized FamilyMember getFamilyMember(String uid) {
		if (uid == null)
			return null;
		for (FamilyMember fm : familyMembers)
			if (uid.equals(fm.uid))
				return fm;
		return null;
	}

	/**
	 * A copy of the family, the signed-in member included, safe to walk while another thread
	 * changes it.
	 */
	public static synchronized List<FamilyMember> getFamilyMembersList() {
		return new ArrayList<FamilyMember>(familyMembers);
	}

	/**
	 * The family followed by the add-member tile, a member whose uid is "+".
	 */
	public static synchronized FamilyMember[] getFamilyMembersWithAddMember() {
		FamilyMember addMember = new FamilyMember("Add new member");
		addMember.uid = "+";

		FamilyMember[] list = new FamilyMember[familyMembers.size() + 1];
		familyMembers.toArray(list);
		list[list.length - 1] = addMember;

		membersListRefreshed = listChanged;
		listChanged = false;
		return list;
	}

	/**
	 * Adds fm, or puts it in the place of the member with the same uid. With isCurrent it becomes
	 * the signed-in member.
	 */
	public static synchronized void addFamilyMember(FamilyMember fm, boolean isCurrent) {
		if (fm == null)
			return;

		int index = -1;
		for (int i = 0; i < familyMembers.size() && index < 0; i++)
			if (fm.uid != null && fm.uid.equals(familyMembers.get(i).uid))
				index = i;

		if (index < 0) {
			familyMembers.add(fm);
			listChanged = true;
		} else if (familyMembers.get(index) != fm) {
			familyMembers.set(index, fm);
			listChanged = true;
		}

		if (isCurrent || (currentUser != null && currentUser.uid != null && currentUser.uid.equals(fm.uid)))
			currentUser = fm;
	}

	public static synchronized void addFamilyMembers(List<FamilyMember> members) {
		if (members == null)
			return;
		for (FamilyMember fm : members)
			addFamilyMember(fm, false);
	}

	/**
	 * Empties the family, the signed-in member included.
	 */
	public static synchronized void clearFamilyMembersList() {
		familyMembers.clear();
		currentUser = null;
		listChanged = true;
	}

	/**
	 * Drops the members still flagged deleted after a family update.
	 */
	public static synchronized void clearDeletedMembers() {
		Iterator<FamilyMember> it = familyMembers.iterator();
		while (it.hasNext()) {
			FamilyMember fm = it.next();
			if (fm.deleted) {
				it.remove();
				listChanged = true;
				if (fm == currentUser)
					currentUser = null;
			}
		}
	}

	public static synchronized FamilyMember getAdminUser() {
		for (FamilyMember fm : familyMembers)
			if (fm.isAdmin)
				return fm;
		return null;
	}

	/**
	 * A new fix of this device. When the point moves, the old address no longer holds, so it is
	 * cleared for ensureAddress to look up again.
	 */
	public static synchronized void setCurrentUserLocation(double lat, double lon, double accuracy) {
		if (currentUser == null)
			return;
		GeoPoint old = currentUser.getPoint();
		currentUser.setMapPosition(lat, lon);
		currentUser.setAccuracy(accuracy);
		if (!currentUser.getPoint().equals(old))
			currentUser.setAddress("", "");
		currentUser.locationUpdatedTime = Utils.nowAsSDFString();
	}

	/**
	 * Forgets the family, the signed-in member and the message marks.
	 */
	public static synchronized void resetInstance() {
		familyMembers.clear();
		currentUser = null;
		listChanged = true;
		lastMessageID = null;
		lastMessageDate = null;
		lastInfoUpdate = null;
	}

	/**
	 * The user agent of the HTTP requests: application, platform level and version code.
	 */
	public static void createUserAgent(Context ctx) {
		user_agent = Utils.getVersionNumber(ctx);
	}

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static SettingsValues loadSettings(Context ctx) {
		SharedPreferences p = prefs(ctx);
		SettingsValues values = new SettingsValues();
		values.background_enable = p.getBoolean("backround_enable", values.background_enable);
		values.frequency = p.getInt("frequency", values.frequency);
		values.show_checkin_alert = p.getBoolean("show_checkin_alert", values.show_checkin_alert);
		return values;
	}

	public static void saveSettings(Context ctx, SettingsValues values) {
		prefs(ctx).edit()
			.putBoolean("backround_enable", values.background_enable)
			.putInt("frequency", values.frequency)
			.putBoolean("show_checkin_alert", values.show_checkin_alert)
			.commit();
	}

	public static RateSettingsValues loadRateSettings(Context ctx) {
		SharedPreferences p = prefs(ctx);
		RateSettingsValues values = new RateSettingsValues();
		values.rated = p.getBoolean("rated", values.rated);
		values.shown = p.getBoolean("shown", values.shown);
		return values;
	}

	public static void saveRateSettings(Context ctx, RateSettingsValues values) {
		prefs(ctx).edit()
			.putBoolean("rated", values.rated)
			.putBoolean("shown", values.shown)
			.commit();
	}

	/**
	 * Name is the access token and value its secret, both "" until saved.
	 */
	public static BasicNameValuePair loadTwitterSettings(Context ctx) {
		SharedPreferences p = prefs(ctx);
		return new BasicNameValuePair(p.getString("twitter_token", ""), p.getString("twitter_secret", ""));
	}

	public static void saveTwitterSettings(Context ctx, String token, String secret) {
		prefs(ctx).edit()
			.putString("twitter_token", token)
			.putString("twitter_secret", secret)
			.commit();
	}
}
