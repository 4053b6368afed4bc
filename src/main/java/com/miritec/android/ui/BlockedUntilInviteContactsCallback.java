package com.miritec.android.ui;

import android.content.Intent;
import android.provider.ContactsContract;

/**
 * With contacts to invite from (a null count means none could be read), the member picks whom to
 * invite, and the screen opens the map once one is picked; with none, the map opens at once.
 */
public class BlockedUntilInviteContactsCallback implements CallbackTask.Callback<Integer> {
    private static final int REQUEST_PICK_INVITEE = 1;

    private final BlockedUntilInviteActivity activity;

    public BlockedUntilInviteContactsCallback(BlockedUntilInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Integer count) {
        if (count != null && count > 0) {
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_PICK_INVITEE);
        } else {
            activity.startActivity(new Intent(activity, MainActivity.class));
        }
    }
}
