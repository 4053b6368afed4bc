/*
 * Shows a long toast on the fragment's activity for each result: the location-sharing-on text for
 * code 1, otherwise the bundle's message or the server-failure text.
 */
package com.miritec.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

import com.fsp.android.h.R;

class AvatarBarFragment$10 extends ResultReceiver {

    final AvatarBarFragment fragment;

    AvatarBarFragment$10(AvatarBarFragment avatarbarfragment, Handler handler) {
        super(handler);
        this.fragment = avatarbarfragment;
    }

    @Override
    protected void onReceiveResult(int j, Bundle bundle) {
        String s;
        if (j == 1) {
            s = ((AvatarBarFragment) (this.fragment)).mActivity.getString(R.string.location_sharing_on_toast);
        } else {
            // For any code other than 1, the bundle must be non-null.
            s = bundle.getString(".CustomIntent.EXTRA_MESSAGE");
            if (s == null)
                s = ((AvatarBarFragment) (this.fragment)).mActivity.getString(R.string.server_fail);
        }
        // The literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(((AvatarBarFragment) (this.fragment)).mActivity, s, 1).show();
    }
}
