package com.miritec.android.ui;

import android.content.Intent;
import android.view.View;

/**
 * Continue: a member the employee check found to be an employee goes straight to the map; anyone
 * else counts their contacts first, and the contacts callback takes it from there.
 */
public class BlockedUntilInviteContinueListener implements View.OnClickListener {
    private final BlockedUntilInviteActivity activity;

    public BlockedUntilInviteContinueListener(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        ResultHolder employee = activity.resultHolder;
        if (employee != null && Boolean.TRUE.equals(employee.result)) {
            activity.startActivity(new Intent(activity, MainActivity.class));
        } else {
            activity.contactsLoader = new BlockedUntilInviteActivity.ContactsCountLoader(activity, activity.contactsCallback);
            activity.contactsLoader.execute();
        }
    }
}
