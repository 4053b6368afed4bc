package com.miritec.android.ui;

import android.view.View;

/**
 * Log out: runs the screen's ProceedTask, which logs out and opens the intro.
 */
public class BlockedUntilInviteLogoutListener implements View.OnClickListener {
    private final BlockedUntilInviteActivity activity;

    public BlockedUntilInviteLogoutListener(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.new ProceedTask().execute();
    }
}
