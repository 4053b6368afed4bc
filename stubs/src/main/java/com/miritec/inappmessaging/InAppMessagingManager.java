// Stand-in for the in-app marketing messages (a marketing service, not rebuilt): it shows no message.
package com.miritec.inappmessaging;

import android.content.Context;

public class InAppMessagingManager {

    /**
     * The trigger for a message after a place is added; there is none to show.
     */
    public static void onPlaceAdded(Context context) {
    }
}
