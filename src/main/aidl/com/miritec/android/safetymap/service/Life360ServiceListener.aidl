package com.miritec.android.safetymap.service;

interface Life360ServiceListener {
    void onInfoUpdated();
    void onLocationUpdated();
    void onSignInResult(boolean status, boolean success, String msg);
    void onError(int type, String msg);
}
