package com.miritec.android.safetymap.service;

import com.miritec.android.safetymap.service.Life360ServiceListener;

interface Life360ServiceInterface {
    void addListener(Life360ServiceListener listener);
    void removeListener(Life360ServiceListener listener);
    void signin(String login, String pwd);
    boolean isSignedIn();
    void stopServiceWork();
    void updateFamily();
}
