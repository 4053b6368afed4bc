package com.miritec.android.models.gson;

import android.content.Context;

import com.miritec.android.data.providers.DBProvider;

/** The app's user. */
public class User {

    /** Whether a member is signed in: the program keeps the signed-in member in its database. */
    public static boolean isAuthenticated(Context context) {
        DBProvider.getInstance(context);
        return DBProvider.getCurrentFamilyMember() != null;
    }
}
