package com.miritec.android.data;

import android.content.Context;

import com.google.gson.Gson;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.models.gson.ShareAppData;

/**
 * The signed-in user's settings: the id of the member the program's database has signed in, and
 * the share-app data kept as JSON in the user's preferences (null when there is none).
 */
public class UserSettings {
    private static UserSettings instance;

    private final Context context;

    private UserSettings(Context context) {
        this.context = context;
    }

    public static synchronized UserSettings getInstance(Context context) {
        if (instance == null) {
            instance = new UserSettings(context.getApplicationContext());
        }
        return instance;
    }

    public String getUserId() {
        DBProvider.getInstance(context);
        FamilyMember me = DBProvider.getCurrentFamilyMember();
        return me == null ? null : me.uid;
    }

    public ShareAppData getShareAppData() {
        String json = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE).getString("share_app_data", null);
        return new Gson().fromJson(json, ShareAppData.class);
    }
}
