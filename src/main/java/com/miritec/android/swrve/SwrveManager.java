/*
 * Builds string user attributes from the user's circles, places, reminders and sharing data and
 * pushes them to the Swrve SDK. It also forwards named events, sends a package-scoped broadcast
 * whose receiver moves its work to a background executor, and creates push and in-app listeners.
 * updateUserAttributes must run off the main thread and walks the circles once, setting each flag
 * the first time it becomes true. For a logged-out user the map is sent straight away. For a
 * logged-in user it goes through MarketingInfoTask, which adds the initial app version from a
 * server call and then calls userUpdate.
 */
package com.miritec.android.swrve;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.miritec.android.AppExecutors;
import com.miritec.android.data.UserSettings;
import com.miritec.android.models.gson.Circle;
import com.miritec.android.models.gson.Circles;
import com.miritec.android.data.family.FamilyMember;
import com.miritec.android.models.gson.Places;
import com.miritec.android.models.gson.ReminderData;
import com.miritec.android.models.gson.ShareAppData;
import com.miritec.android.models.gson.User;
import com.miritec.android.places.PlacesProvider;
import com.miritec.android.utils.AppLog;
import com.miritec.android.utils.HttpUtils;
import com.miritec.android.utils.Life360SilentException;
import com.miritec.android.utils.ThreadUtils;
import com.swrve.sdk.ISwrve;
import com.swrve.sdk.SwrveInstance;
import com.swrve.sdk.gcm.ISwrvePushNotificationListener;
import com.swrve.sdk.messaging.ISwrveCustomButtonListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SwrveManager {

    /**
     * The regex rejects any name with a digit 1-9 followed by another digit anywhere in it. For
     * example, "circle-10" is rejected, while "step-05" and "level-3" pass. A null name throws
     * here.
     */
    private static boolean isSafeEventName(String eventName) {
        return !eventName.matches("(.*)[1-9][0-9](.*)");
    }

    /**
     * Sends an event to Swrve unless its name contains two digits in a row where the first is 1-9.
     */
    public static void trackEvent(String eventName) {
        // Events are dropped silently when no Swrve instance exists or the name is rejected.
        ISwrve swrve = SwrveInstance.getInstance();
        if (swrve != null) {
            if (isSafeEventName(eventName)) {
                swrve.event(eventName);
            }
        }
    }

    public static void sendReadyForMarketing() {
        trackEvent("ready-for-marketing");
    }

    public static void updateUserAttributes(Circles circles, Context context) {
        // The body queries a content provider and reminder data synchronously, so it has to be
        // called from a worker thread.
        ThreadUtils.checkNotMainThread();

        ISwrve swrve = SwrveInstance.getInstance();

        // Starts as "circles were given" and is cleared when any circle lacks places data. It then
        // decides whether the circle-derived attributes are sent at all.
        boolean hasSpaces = circles != null;

        boolean isAdmin = false;
        boolean isActive = false;
        boolean hasPlace = false;
        boolean hasPremium = false;

        boolean isLoggedIn = isLoggedIn(context);

        int countPendingMembers = 0;
        int countPlaces = 0;
        boolean hasSadCircle = false;
        boolean hasLonelyCircle = false;
        boolean hasFreePremium = false;
        boolean hadFreePremium = false;
        boolean hasPhoto = false;
        boolean hasArrivalPlaceAlerts = false;
        boolean hasReminder = false;

        UserSettings user = UserSettings.getInstance(context);
        String userId = user.getUserId();

        int countCircles = 0;

        // When circles is null or the user is logged out, every flag and count stays false or 0.
        if (hasSpaces && isLoggedIn) {
            countCircles = circles.size();
            // Loop over all Circles and do these checks in this fashion so that the
            // checking happens in the same function as the looping over the Circles.
            // Once true stop further checking.
            for (Circle circle : circles) {

                // Each flag is evaluated only until it becomes true, and later circles skip that
                // check. hasPremium sits outside the hasSpaces gate, so it is still checked for
                // every circle.
                if (!hasPremium) {
                    hasPremium = isCirclePremium(circle);
                }

                if (hasSpaces) {
                    // The first circle without places data clears hasSpaces, and all the following
                    // circles skip these checks.
                    if (!circle.hasPlacesData()) {
                        hasSpaces = false;
                    } else {
                        if (!isAdmin) {
                            isAdmin = isAdminInCircle(circle, userId);
                        }
                        if (!isActive) {
                            isActive = hasActiveMembers(circle);
                        }
                        if (!hasPlace) {
                            hasPlace = hasPlaces(circle);
                        }
                        if (!hasPhoto) {
                            hasPhoto = hasAvatar(circle, userId);
                        }
                        // The counts and sad/lonely flags are filled only when there is exactly
                        // one circle. With two or more circles they stay 0 and false.
                        if (countCircles == 1) { // Only for single Circle
                            countPendingMembers = countInvitedMembers(circle);
                            countPlaces = countPlaces(circle);
                            int circleSize = circle.getMemberCount();
                            // Example: a circle of 3 members with 2 invited is "sad", because only
                            // the user is not pending.
                            hasSadCircle = isSadCircle(circleSize, countPendingMembers);
                            hasLonelyCircle = isLonelyCircle(circleSize);
                        }
                    }
                }
            }
            // These are per-user checks, so they run once after the loop rather than once per
            // circle.
            hasArrivalPlaceAlerts = hasArrivalPlaceAlerts(context);
            hasReminder = hasReminders(context, userId);

            ShareAppData shareAppData = user.getShareAppData();
            if (shareAppData != null) {
                // Free premium needs both a premium circle and the share data's premium flag.
                hasFreePremium = hasPremium && shareAppData.aIsPremium;
                hadFreePremium = shareAppData.aFreePremiumEarned > 0;
                AppLog.debug("SwrveManager", "Incentivised sharing values read: hasFreePremium = "
                        + hasFreePremium + "  hadFreePremium = " + hadFreePremium);
            }
        }
        // Every value is sent as a string through String.valueOf.
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("isLoggedIn", String.valueOf(isLoggedIn));
        attributes.put("isMainApp", String.valueOf(false));
        if (isLoggedIn) {
            attributes.put("life360UserId", UserSettings.getInstance(context).getUserId());
            // When hasSpaces was cleared, the circle attributes are left out entirely rather than
            // sent as false.
            if (hasSpaces) {
                attributes.put("isAdmin", String.valueOf(isAdmin));
                attributes.put("isActive", String.valueOf(isActive));
                attributes.put("hasPlace", String.valueOf(hasPlace));
                attributes.put("hasPlaceAlerts", String.valueOf(hasArrivalPlaceAlerts));
                attributes.put("countPendingMembers", String.valueOf(countPendingMembers));
                attributes.put("countPlaces", String.valueOf(countPlaces));
                attributes.put("countCircles", String.valueOf(countCircles));
                attributes.put("hasSadCircle", String.valueOf(hasSadCircle));
                attributes.put("hasLonelyCircle", String.valueOf(hasLonelyCircle));
                attributes.put("hasReminder", String.valueOf(hasReminder));
                attributes.put("hasFreePremium", String.valueOf(hasFreePremium));
                attributes.put("hadFreePremium", String.valueOf(hadFreePremium));
                attributes.put("hasPhoto", String.valueOf(hasPhoto));
            }
            // hasPremium is sent whenever circles were given, even if hasSpaces was cleared.
            if (circles != null) {
                attributes.put("hasPremium", String.valueOf(hasPremium));
            }

            // The initial app version is fetched in the background before the attributes are sent
            MarketingInfoTask marketingInfoTask = new MarketingInfoTask(context);
            // The same map is filled in the background and sent from onPostExecute on the main
            // thread.
            marketingInfoTask.execute(attributes);
        } else {
            try {
                // The logged-out map holds only isLoggedIn and isMainApp. A NullPointerException
                // from this call, for example when no Swrve instance exists, is reported silently.
                swrve.userUpdate(attributes);
            } catch (NullPointerException e) {
                Life360SilentException.report(e);
            }
        }
    }

    /**
     * Asynchronous task that fetches the initial application version from the server, adds it
     * to the given user attributes and sends them to Swrve.
     */
    private static class MarketingInfoTask extends AsyncTask<Map<String, String>, Void, Map<String, String>> {

        /**
         * Used to issue the GET request from the background thread.
         */
        private Context context;

        public MarketingInfoTask(Context context) {
            this.context = context;
        }

        @Override
        protected Map<String, String> doInBackground(Map<String, String>... params) {
            return fetchMarketingInfo(params);
        }

        @Override
        protected void onPostExecute(Map<String, String> marketingInfo) {
            sendToSwrve(marketingInfo);
        }

        /**
         * Only the first map of the varargs is used, and it is changed in place and returned. On
         * an IO or JSON error, or a failed status, the map comes back unchanged and is still sent,
         * just without initialAppVersion.
         */
        protected Map<String, String> fetchMarketingInfo(Map<String, String>... params) {
            Map<String, String> marketingInfo = null;
            if (params != null) {
                marketingInfo = params[0];

                try {
                    com.miritec.android.communication.http.HttpClient.Response response =
                            com.miritec.android.communication.http.requests.GetRequest.execute(context,
                            "https://mobile.example/v3/users/marketing");

                    // A body is used only when the status is a success and the parsed JSON is
                    // present.
                    if (HttpUtils.isSuccess(response.statusCode) && response.json != null) {
                        JSONObject json = response.json;

                        if (json.has("initialAppVersion")) {
                            marketingInfo.put("initialAppVersion", json.getString("initialAppVersion"));
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return marketingInfo;
        }

        /**
         * Sends nothing when there is no Swrve instance or the map is null.
         */
        protected void sendToSwrve(Map<String, String> marketingInfo) {
            super.onPostExecute(marketingInfo);

            ISwrve swrve = SwrveInstance.getInstance();
            if (swrve != null) {
                if (marketingInfo != null) {
                    try {
                        swrve.userUpdate(marketingInfo);
                    } catch (NullPointerException e) {
                        Life360SilentException.report(e);
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null user id or when the user is not a member of this circle.
     */
    private static boolean isAdminInCircle(Circle circle, String userId) {
        if (userId == null) {
            return false;
        }
        FamilyMember user = circle.getFamilyMember(userId);
        if (user != null) {
            return user.isAdmin();
        } else {
            return false;
        }
    }

    /**
     * ACTIVE and STALE both count. The loop returns as soon as the second such member is found, so
     * ACTIVE, INVITED, STALE gives true at the third member.
     */
    private static boolean hasActiveMembers(Circle circle) {
        List<FamilyMember> members = circle.getFamilyMembers();
        if (members != null) {
            // require at least 2 members to be active to qualify
            final int MEMBERS_TO_FIND = 2;
            int membersFound = 0;
            for (FamilyMember member : members) {
                FamilyMember.State state = member.getState();
                if (state == FamilyMember.State.ACTIVE || state == FamilyMember.State.STALE) {
                    membersFound++;
                    if (membersFound >= MEMBERS_TO_FIND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean hasPlaces(Circle circle) {
        Places places = circle.getPlaces();
        // A null or empty places list counts as no places.
        return ((places != null) && (places.size() > 0));
    }

    private static boolean hasAvatar(Circle circle, String userId) {
        FamilyMember user = circle.getFamilyMember(userId);
        if (user != null) {
            // A null or empty photo link means no avatar.
            return !TextUtils.isEmpty(user.photoLink);
        } else {
            return false;
        }
    }

    private static boolean isCirclePremium(Circle circle) {
        return circle.isPremium();
    }

    private static boolean isLoggedIn(Context context) {
        return User.isAuthenticated(context);
    }

    /**
     * Expects getFamilyMembers to return a non-null list and counts only INVITED members.
     */
    private static int countInvitedMembers(Circle circle) {
        int pendingMembers = 0;
        List<FamilyMember> familyMembers = circle.getFamilyMembers();

        for (FamilyMember familyMember : familyMembers) {
            pendingMembers += familyMember.getState() == FamilyMember.State.INVITED ? 1 : 0;
        }
        return pendingMembers;
    }

    private static int countPlaces(Circle circle) {
        // Returns 0 when either the circle or its places list is null.
        return circle == null || circle.getPlaces() == null ? 0 : circle.getPlaces().size();
    }

    private static boolean isSadCircle(int circleSize, int pendingMemberCount) {
        // Every member except one is still pending
        return (pendingMemberCount > 0) && (pendingMemberCount == circleSize - 1);
    }

    private static boolean isLonelyCircle(int circleSize) {
        return circleSize == 1;
    }

    private static boolean hasArrivalPlaceAlerts(Context context) {
        // Arrival alerts
        final String selection = "arrives = 1";
        // Only _id is projected, because the result is used just for its row count of places with
        // arrival alerts on.
        final Cursor cursor = context.getContentResolver().query(PlacesProvider.PLACES_URI,
                new String[]{"_id"}, selection, null, null);
        try {
            return (cursor.getCount() > 0);
        } finally {
            // The cursor is closed even when getCount throws.
            cursor.close();
        }
    }

    private static boolean hasReminders(Context context, String userId) {
        return ReminderData.hasCreatedReminders(context, userId);
    }

    public static void sendUserUpdateBroadcast(Context context) {
        Intent intent = new Intent();
        // setPackage keeps the broadcast inside this app, and the action is prefixed with the
        // package name.
        intent.setPackage(context.getPackageName());
        String action = context.getPackageName() + ".CustomIntent.ACTION_SWRVE_USER_UPDATE";
        intent.setAction(action);
        context.sendBroadcast(intent);
    }

    public static class SwrveReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread, so the work is handed to the background executor.
            AppExecutors.getBackgroundExecutor().execute(new SwrveReceiverRunnable(this, context));
        }
    }

    /**
     * Creates a push notification listener.
     *
     * @param activity Activity is required to launch the intent
     * @return a push listener for the activity
     */
    public static ISwrvePushNotificationListener createPushListener(Activity activity) {
        return new SwrvePushListener(activity);
    }

    /**
     * Creates an in-app message listener.
     *
     * @param activity Activity is required to launch the intent
     * @return an in-app message listener for the activity
     */
    public static ISwrveCustomButtonListener createInAppListener(Activity activity) {
        return new SwrveInAppListener(activity);
    }
}
