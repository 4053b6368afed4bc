package com.miritec.android.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UIUtils {

    /**
     * Returns null for a negative resource or a missing container; otherwise inflating with a root
     * attaches the layout and returns the container itself.
     */
    public static View insertLayout(Activity activity, int resource, int id) {
        View view = null;
        if (resource >= 0) {
            ViewGroup vg_layout = (ViewGroup) activity.findViewById(id);
            if (vg_layout != null) {
                vg_layout.setVisibility(View.VISIBLE);
                vg_layout.removeAllViews();
                LayoutInflater vinflate = activity.getLayoutInflater();
                view = vinflate.inflate(resource, vg_layout);
            }
        }
        return view;
    }
}
