/*
 * Inflates a layout resource into a container found by view id, replacing what the container held
 * and making it visible.
 */
package com.miritec.android.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UIUtils {

    public static View insertLayout(Activity activity, int resource, int id) {
        View view = null;
        // Null on a negative resource or missing container; otherwise inflate with a parent
        // returns the container itself.
        if (resource >= 0) {
            ViewGroup container = (ViewGroup) activity.findViewById(id);
            if (container != null) {
                container.setVisibility(View.VISIBLE);
                container.removeAllViews();
                LayoutInflater inflater = activity.getLayoutInflater();
                view = inflater.inflate(resource, container);
            }
        }
        return view;
    }
}
