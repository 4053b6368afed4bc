package com.miritec.android.ui.base;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Base of the later screens: content comes from getLayout(), the support-library action bar and
 * fragment manager are the framework's, and the package-prefixed broadcasts named by
 * getGlobalActionListenerList() reach invalidateGlobalData while the screen exists.
 */
public abstract class NewBaseFragmentActivity extends Activity {

    private BroadcastReceiver globalReceiver;

    public abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        String[] actions = getGlobalActionListenerList();
        if (actions != null && actions.length > 0) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(getPackageName() + action);
            }
            globalReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    invalidateGlobalData(intent);
                }
            };
            registerReceiver(globalReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        if (globalReceiver != null) {
            unregisterReceiver(globalReceiver);
            globalReceiver = null;
        }
        super.onDestroy();
    }

    /** Action suffixes, each prefixed with the package name, that call invalidateGlobalData. */
    protected String[] getGlobalActionListenerList() {
        return null;
    }

    protected void invalidateGlobalData(Intent data) {
    }

    public ActionBar getSupportActionBar() {
        return getActionBar();
    }

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
