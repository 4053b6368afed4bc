/*
 * Fills each list row, a TextView from the row layout, with a member's full name and puts the
 * member's photo at the row's start.
 */
package com.miritec.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.miritec.android.data.family.FamilyMember;

import java.util.List;

/**
 * A row per member: the member's picture beside the name.
 */
public class MemberAvatarAdapter extends ArrayAdapter<FamilyMember> {
    private final Activity activity;

    public MemberAvatarAdapter(Context context, Activity activity, int resource, List<FamilyMember> members) {
        super(context, resource, members);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout's root must be a TextView, since the base adapter's view is cast to one;
        // the base call also reuses convertView when one is given.
        TextView row = (TextView) super.getView(position, convertView, parent);
        FamilyMember member = getItem(position);
        row.setText(member.firstName + " " + member.lastName);
        // The photo is drawn at its intrinsic size to the left of the text, and the activity's
        // resources set its density.
        row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(), member.getPhotoBmp(activity)), null, null, null);
        return row;
    }
}
