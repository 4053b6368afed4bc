package com.miritec.android.models.gson;

/** The user's standing in incentivised sharing: premium earned by sharing the app. */
public class ShareAppData {
    public boolean aIsPremium;
    public int aFreePremiumEarned;
}
