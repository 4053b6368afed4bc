package com.miritec.android.shared.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;

public class PermissionRequester {

    /**
     * Leaves in the list only the permissions that still have to be asked for.
     */
    public static void preparePermissions(Context context, ArrayList<String> permissions) {
        for (Iterator<String> it = permissions.iterator(); it.hasNext();) {
            if (context.checkCallingOrSelfPermission(it.next()) == PackageManager.PERMISSION_GRANTED) {
                it.remove();
            }
        }
    }
}
