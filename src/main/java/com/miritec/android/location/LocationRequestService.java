/*
 * Task-queue service for three request types: reverse geocode (2), geocode (4) and put location
 * (8). Static factories build ServiceRequest objects whose parameters are keyed by constant
 * strings. addRequest marks put-location requests to hold a wakelock and enqueues them. createTask
 * turns each type into a task that shares one static Volley queue and, for geocoding, a
 * per-instance LRU cache. On devices judged to support App Standby, put-location work shows an
 * ongoing notification at most once per 15 minutes. The last-shown time is saved to preferences in
 * onDestroy and read back in onCreate, so the limit holds across service instances.
 */
package com.miritec.android.location;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.LruCache;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.fsp.android.h.R;
import com.miritec.android.models.gson.Features;
import com.miritec.android.services.TaskQueueService;
import com.miritec.android.services.requestservice.ServiceRequest;
import com.miritec.android.ui.MainActivity;
import com.miritec.android.data.Model;
import com.miritec.android.utils.NotificationHelper;

public class LocationRequestService extends TaskQueueService {

    /**
     * Static, so it outlives service instances. onDestroy stops it and getRequestQueue starts it
     * again.
     */
    private static RequestQueue requestQueue;

    /**
     * Created lazily with room for 64 entries, since LruCache counts each entry as 1 by default.
     * The caches are per instance, so cached results are lost when the service is destroyed.
     */
    private LruCache<String, Address> geocodeCache;
    private LruCache<String, Address> reverseGeocodeCache;

    /**
     * Set only in onCreate; while false, the foreground notification methods do nothing.
     */
    private boolean appStandbySupported;
    /**
     * Wall-clock milliseconds of the last notification shown, and 0 if none has been recorded.
     */
    private long lastForegroundNotificationTime;

    /**
     * The wakelock flag is added before enqueueing, so only put-location requests (type 8) carry
     * it.
     */
    public static void addRequest(Context context, ServiceRequest request) {

        if (DEBUG) {
            Log.v("TQS", "LocationRequestService.addRequest: " + getRequestTypeName(request.getType()));
        }

        if (shouldHoldWakelock(request)) {
            request.put("should_hold_wakelock", true);
        }

        enqueue(context, request, LocationRequestService.class);
    }

    /**
     * The removal is sent as an ACTION_REMOVE intent addressed to the TaskQueueService class, with
     * the request as an extra.
     */
    public static void removeRequest(Context context, ServiceRequest request) {
        if (DEBUG) Log.v("TQS", "LocationRequestService.removeRequestListener: " + getRequestTypeName(
                request.getType()));
        Intent intent = new Intent(context, TaskQueueService.class);
        intent.setAction(ACTION_REMOVE);
        intent.putExtra(EXTRA_REQUEST, request);
        sendIntent(context, intent);
    }

    /**
     * Returns null for a null location. Otherwise it stores the Location itself along with its
     * latitude and longitude as separate parameters.
     */
    public static ServiceRequest newReverseGeocodeRequestFromLocation(Location location) {
        ServiceRequest request = null;
        if (location != null) {
            if (DEBUG) {
                Log.v("TQS", String.format("newReverseGeocodeRequest: %.6f, %.6f", location.getLatitude(), location.getLongitude()));
            }

            request = new ServiceRequest(2);
            request.put("com.miritec.android.location.PARAM_LOCATION", location);
            request.put("com.miritec.android.location.PARAM_LATITUDE", location.getLatitude());
            request.put("com.miritec.android.location.PARAM_LONGITUDE", location.getLongitude());
        }
        return request;
    }

    /**
     * Same request type as the Location-based factory, but without a Location object, so tasks
     * receive only the coordinates.
     */
    public static ServiceRequest newReverseGeocodeRequest(double lat, double lon) {

        if (DEBUG) {
            Log.v("TQS", String.format("newReverseGeocodeRequest: %.6f, %.6f", lat, lon));
        }

        ServiceRequest request = new ServiceRequest(2);
        request.put("com.miritec.android.location.PARAM_LATITUDE", lat);
        request.put("com.miritec.android.location.PARAM_LONGITUDE", lon);
        return request;
    }

    public static ServiceRequest newGeocodeRequest(String query) {

        ServiceRequest request = new ServiceRequest(4);
        request.put("com.miritec.android.location.PARAM_ADDRESS", query);
        return request;
    }

    /**
     * Same type 4 as newGeocodeRequest. The extra southwest and northeast corner parameters are
     * what set this request apart.
     */
    public static ServiceRequest newGeocodeBoundsRequest(String query,
                                                         double swLat, double swLon,
                                                         double neLat, double neLon) {

        ServiceRequest request = new ServiceRequest(4);
        request.put("com.miritec.android.location.PARAM_ADDRESS", query);
        request.put("com.miritec.android.location.PARAM_SW_LAT", swLat);
        request.put("com.miritec.android.location.PARAM_SW_LON", swLon);
        request.put("com.miritec.android.location.PARAM_NE_LAT", neLat);
        request.put("com.miritec.android.location.PARAM_NE_LON", neLon);
        return request;
    }

    /**
     * Bundles the location, extras, auth string and lmode under their PARAM keys as a type-8
     * request.
     */
    public static ServiceRequest newPutLocationRequest(Location location, String lmode,
                                                       Bundle extras,
                                                       String authStr) {
        if (DEBUG) {
            LocationDispatch.logLocation(location, "TQS", "newPutLocationRequest");
            Log.v("TQS", String.format("newPutLocationRequest: %s, %s", lmode, extras.toString()));
        }

        ServiceRequest request = new ServiceRequest(8);
        request.put("com.miritec.android.location.PARAM_SENDLOC", location);
        request.put("com.miritec.android.location.PARAM_EXTRAS", extras);
        request.put("com.miritec.android.location.PARAM_AUTH_STR", authStr);
        request.put("com.miritec.android.location.PARAM_LMODE", lmode);
        return request;
    }

    /**
     * start() runs on every call because onDestroy stops the shared queue but does not clear the
     * static reference.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this,
                    createHttpStack());
            VolleyLog.setTag("TQS-VOLLEY");
        }
        // make sure the queue is started in cases where onDestroy() was called.
        requestQueue.start();

        return requestQueue;
    }

    /**
     * A proxy is used only when all of these hold: http.proxyHost is set, http.proxyPort parses to
     * a positive number, and the active network is mobile data. A missing or non-numeric port
     * makes parseInt throw, leaving 0. Example: host set with port "8080" while on Wi-Fi gives a
     * plain HurlStack.
     */
    private HttpStack createHttpStack() {
        String proxyHost = System.getProperty("http.proxyHost");
        int proxyPort = 0;
        try {
            proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));
        } catch (NumberFormatException e) {
        }
        boolean useProxy = false;
        if (proxyHost != null && proxyPort > 0) {
            NetworkInfo info = ((ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                // we are using mobile data and a proxy has been set up
                useProxy = true;
            }
        }
        HttpStack stack;
        // SDK 9 and later use HttpURLConnection-based stacks. Older releases use AndroidHttpClient
        // with Model.user_agent.
        if (Build.VERSION.SDK_INT >= 9) {
            if (useProxy) {
                stack = new ProxyHurlStack(proxyHost, proxyPort);
            } else {
                stack = new HurlStack();
            }
        } else {
            String userAgent = Model.user_agent;
            if (useProxy) {
                stack = new ProxyHttpStack(
                        AndroidHttpClient.newInstance(userAgent), proxyHost,
                        proxyPort);

            } else {
                stack = new HttpClientStack(
                        AndroidHttpClient.newInstance(userAgent));
            }
        }
        return stack;
    }

    /**
     * Pending requests are cancelled through cancelAll and the queue is stopped before the
     * notification time is saved and the notification removed. super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        if (requestQueue != null) {
            requestQueue.cancelAll(new ShutdownListener(this));
            requestQueue.stop();
        }
        if (appStandbySupported) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit()
                    .putLong("PREF_LAST_FOREGROUND_SERVICE_NOTIFICATION_TIME",
                            lastForegroundNotificationTime).apply();
            removeForegroundNotification(8);
        }
        super.onDestroy();
    }

    @Override
    protected int getQueueType() {
        return 3;
    }

    /**
     * Any type other than 2, 4 or 8 returns null.
     */
    @Override
    public Task createTask(int requestType) {

        Task task = null;

        switch (requestType) {
            case 2:
                task = new ReverseGeocodeTask(getRequestQueue(), getReverseGeocodeCache());
                break;
            case 4:
                task = new GeocodeTask(getRequestQueue(), getGeocodeCache());
                break;
            case 8:
                task = new PutLocationTask(getRequestQueue());
                break;
        }

        return task;
    }

    /**
     * Only put-location work (type 8) shows the notification, and only when more than 900,000 ms
     * have passed since the last one. Example: last shown at 1,000,000 and now at 1,800,000 gives
     * 800,000, so nothing is shown; at 1,900,001 it is shown. With no stored time the first call
     * always shows it.
     */
    @Override
    public void showForegroundNotification(int type) {
        if (appStandbySupported && 8 == type) {
            long currentTime = System.currentTimeMillis();
            long timeSinceLastNotification = currentTime - lastForegroundNotificationTime;
            // show at most once every 15 minutes
            if (900000L < timeSinceLastNotification) {
                lastForegroundNotificationTime = currentTime;
                Log.d("TQS", "Showing foreground service notification");

                Intent intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so tapping opens
                // MainActivity with the current intent. SINGLE_TOP reuses an existing top
                // instance.
                PendingIntent pendingIntent = PendingIntent.getActivity(this,
                        0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                // Id 2000 is the id removeForegroundNotification cancels.
                new NotificationHelper(this)
                        .setId(2000)
                        .setText(getString(R.string.updating))
                        .setIntent(pendingIntent)
                        .setPriority(0)
                        .setType(NotificationHelper.Type.ONGOING)
                        .setCancelable(false)
                        .setOngoing(true)
                        .show();
            }
        }
    }

    @Override
    public void removeForegroundNotification(int type) {
        if (appStandbySupported && 8 == type) {
            Log.d("TQS", "Removing foreground service notification");
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(2000);
        }
    }

    private LruCache<String, Address> getGeocodeCache() {
        if (geocodeCache == null) {
            geocodeCache = new LruCache<String, Address>(64);
        }
        if (DEBUG) {
            Log.v("TQS", String.format("mGeocodeCache size: %d, hitCount: %d, missCount: %d",
                    geocodeCache.size(), geocodeCache.hitCount(),
                    geocodeCache.missCount()));
        }
        return geocodeCache;
    }

    private LruCache<String, Address> getReverseGeocodeCache() {
        if (reverseGeocodeCache == null) {
            reverseGeocodeCache = new LruCache<String, Address>(64);
        }
        if (DEBUG) {
            Log.v("TQS", String.format("mRevGeocodeCache size: %d, hitCount: %d, missCount: %d",
                    reverseGeocodeCache.size(), reverseGeocodeCache.hitCount(),
                    reverseGeocodeCache.missCount()));
        }
        return reverseGeocodeCache;
    }

    /**
     * Returns null for any type other than 2, 4 or 8.
     */
    public static String getRequestTypeName(int type) {

        String requestTypeName = null;

        switch (type) {
            case 2:
                requestTypeName = "REQUEST_TYPE_REVERSE_GEOCODE";
                break;
            case 4:
                requestTypeName = "REQUEST_TYPE_GEOCODE";
                break;
            case 8:
                requestTypeName = "REQUEST_TYPE_PUT_LOCATION";
                break;
        }
        return requestTypeName;
    }

    /**
     * Only put-location requests (type 8) return true.
     */
    private static boolean shouldHoldWakelock(ServiceRequest request) {
        boolean shouldHoldWakelock = false;

        switch (request.getType()) {
            case 8:
                shouldHoldWakelock = true;
                break;
        }
        return shouldHoldWakelock;
    }

    /**
     * App Standby handling stays off when the "turn-off-fg-notif-for-app-standby" feature is
     * enabled for the active circle. Otherwise support is assumed on SDK 23 and later. On older
     * releases it is assumed only when the manufacturer matches the checked name and the checked
     * package is installed; a missing package leaves it off.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Features features = Features.getInstance(getApplicationContext());
        if (!features.isEnabledForActiveCircle("turn-off-fg-notif-for-app-standby")) {
            boolean isAppStandBySupported = false;
            if (Build.VERSION.SDK_INT > 22) {
                isAppStandBySupported = true;
            } else if (Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
                final PackageManager packageManager = getPackageManager();
                try {
                    final PackageInfo smp = packageManager
                            .getPackageInfo("com.samsung.android.sm", PackageManager.GET_META_DATA);
                    if (smp != null) {
                        isAppStandBySupported = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
            if (isAppStandBySupported) {
                Log.d("TQS", "Device supports App Standby");
                appStandbySupported = true;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                lastForegroundNotificationTime =
                        preferences.getLong("PREF_LAST_FOREGROUND_SERVICE_NOTIFICATION_TIME",
                                0);
            }
        }
    }

    /**
     * Each value is formatted to four decimals and joined with no separator, using the default
     * locale. Example: 1.5 and 2.25 give "1.50002.2500".
     */
    public static String formatCoordinates(double latitude, double longitude) {
        return String.format("%.4f%.4f", latitude, longitude);
    }
}
