package com.miritec.android.ui;

import android.view.View;
import android.widget.AdapterView;

import com.miritec.android.data.family.FamilyMember;

/**
 * A tapped member gets a picture: the screen's picture chooser opens for that member.
 */
public class MemberAvatarClickListener implements AdapterView.OnItemClickListener {
    private final InviteeAvatarListActivity activity;

    public MemberAvatarClickListener(InviteeAvatarListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FamilyMember member = (FamilyMember) parent.getItemAtPosition(position);
        activity.startPictureChooser(member.uid);
    }
}
