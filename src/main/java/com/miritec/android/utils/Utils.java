package com.miritec.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.miritec.android.data.Model;
import com.miritec.android.data.providers.DBProvider;
import com.miritec.android.safetymap.service.Life360Service;
import com.miritec.android.ui.settings.SettingsValues;
import com.miritec.android.utils.log.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class contains a number of useful helper methods 
 */
public abstract class Utils {
    private static final String LOG_TAG = "Utils";

    static final String GOOGLE_ACCOUNTS_TYPE = "com.google";
    
    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd hh:mm:ss a";
    private static final String DATE_FORMAT = "hh:mm a 'on' MMMMM dd, yyyy";
    private static final String DATE_FORMAT_JSON = "yyyy-MM-dd HH:mm:ss";
    
    private final static int RETRY_TIMEOUT = 5*60*1000;
    private final static int CHARGING_BACKGROUND_TIMEOUT = 1*60*1000;
    
    private static PhoneStateListener phoneStateListener = null;
    public static int  telephonySignalStrength = -1;
    
    private static final SimpleDateFormat sdfNow = new SimpleDateFormat(DATE_FORMAT_NOW);
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
    private static final SimpleDateFormat sdfjson = new SimpleDateFormat(DATE_FORMAT_JSON);
    private static Calendar cal = Calendar.getInstance(TimeZone.getDefault());
      
    /**
     * A method to convert DIPS into pixels to take in consideration the difference 
     * of SCREENS
     * @param ctx - context
     * @param dips - DIPs
     * @return number of pixels
     */
    public static int   convertDipsToPixels(Context ctx, int dips) {
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds non-negative values to the nearest pixel. 3 dips at density 1.5 is 4.5
        // + 0.5 = 5.0, so 5 px.
        return (int) (dips*scale + 0.5f);
     }
    
    /**
     * A very quick Email validation. 
     * @param email Email.
     * @return true if Email is valid. 
     */ 
    public static boolean isValidEmailAddress(String email) {
        if (email == null || email.length() < 5)
            return false;
        else 
           return email.contains("@") && email.contains(".");
     }
    
    /**
     * Returns true if input string is a number, false otherwise.
     * 
     * @param string - string to check if is number
     * @return 
     */
    public static boolean isNum(String string) {
        boolean isNum = false;
        if (string != null) {
            try {
                // Anything Double.parseDouble accepts counts, including "1e3", "NaN" and text with
                // surrounding whitespace. Null gives false.
                Double.parseDouble(string);
                isNum = true;
            } catch (NumberFormatException e) {
            }
        }

        return isNum;
    }
    
    /**
     * Get connection status - either wifi or cellular
     * @param ctx - context
     * @return -1 for no connection, otherwise the type of the active network
     */
    public static int getConnectionType(Context ctx) {
        ConnectivityManager connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connInfo = connMgr.getActiveNetworkInfo();
        if (connInfo != null) {
            // This is a ConnectivityManager TYPE_* value such as TYPE_WIFI. -1 means no active
            // network.
            return connInfo.getType();
        }
        return -1;
    }
    
    /**
     * This method creates a Wake-Lock.
     * @param ctx
     * @return - WakeLock
     */
    public static  PowerManager.WakeLock getLock(Context ctx) {
        PowerManager mgr = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake_lock;
        // Check which version of Android, since the API changes. 
        int ver = Utils.getAndroidApiVersion();
        // API 6 and 7 get a screen-dim lock that turns the screen on. Every other level gets a
        // partial lock. The lock is returned unacquired, and the caller must acquire and release
        // it.
        if (ver == 6 || ver == 7) {
            wake_lock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK|
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "Life360WakeLock");
        } else {
            wake_lock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"Life360WakeLock");             
        }
        
        return wake_lock;
    }
    
    /**
     * This method creates a Wifi Wake-Lock.
     * 
     * @param ctx 
     * @return - Wifi Lock
     */
    public static WifiManager.WifiLock getWifiLock(Context ctx) {
        WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        // The lock is returned unacquired.
        return wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Life360WifiWakeLock");
    }
    
    /**
     * Start signal strength listening. 
     * 
     * @param ctx - context
     */
    public static void startSignalStrengthListening(Context ctx) {
        TelephonyManager  tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onSignalStrengthChanged(int asu) {
                 Log.v(LOG_TAG, "onSignalStrengthsChanged: asu - " + asu);
                 // The strength stays -1 until the first callback. Stopping the listener does not
                 // reset it.
                 telephonySignalStrength = asu;
                 Log.v(LOG_TAG, "telephonySignalStrength - " + telephonySignalStrength);
            }
       }; 

       tm.listen(phoneStateListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
    }
    
    /**
     * Stop Signal Strength listening
     * 
     * @param ctx - context 
     */
    public static void stopSignalStrengthListening(Context ctx) {
        TelephonyManager  tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneStateListener != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        phoneStateListener = null;
    }
    
    /**
     * This method returns TRUE if any network connection is open.
     * If there is no connection - FALSE is returned.
     */
    public static boolean checkAccessForDataTransmit(Context ctx) {
        // A null context gives false. Any network in the CONNECTED state is enough.
        if (ctx != null ) {
            ConnectivityManager conManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] allNetworkInfo = conManager.getAllNetworkInfo();
            for (int i = 0; i < allNetworkInfo.length; ++i) {
                if (allNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns Not known text.
     * 
     * @return - not known string.
     */
    public static String notknown() {
        return "Unknown";
    }

    /**
     * Returns Date and time in string format. 
     * 
     * @return - date and time in string format. 
     */
    public static String nowAsString() {
        // All three "now" methods reuse the shared cal. nowAsString uses a 12-hour clock with an
        // AM/PM marker.
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdfNow.format(cal.getTime());        
    }
    
    
    public static String nowAsSDFString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        return sdf.format(cal.getTime());        
    }

    public static String nowAsServerString() {
        cal.setTimeInMillis(System.currentTimeMillis());
        // Produces GMT text in Date.toGMTString format, independent of the device zone.
        return cal.getTime().toGMTString();    
    }
    
    /**
     * Converts timedate from JSON to SDF format
     * @param timedate - time in JSON format
     * @return time in SDF format
     */
    public static String getSDFFromJSDate(String timedate) {
        // The JSON text is read as Los Angeles time, and sdf formats in the device default zone. A
        // server time of 10:00 therefore reads 13:00 on a device set to New York. Unparseable
        // input gives "Unknown".
        sdfjson.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));

    	String res;
    	try {
            Date date = sdfjson.parse(timedate);
            res = sdf.format(date);
        } catch (ParseException e) {
            res = notknown();
        }
        return res;
    }
    
    /**
     * Formats input string to last can ago. 
     * This is used to return back to user "Freshness" of the 
     * data.
     * 
     * @param timedate  - input time to return the freshness for. 
     * @return - freshness text. 
     */
    public static String formatDateToAgoString(String timedate) {
        String res;
        Date date;
        
        // "Unknown" is the placeholder from getSDFFromJSDate and is shown as empty, like null or
        // "". The input must be in sdf format, for example "03:15 PM on March 02, 2011".
        if (timedate == null || timedate.length() == 0 || timedate.equals(notknown())) {
            return "";
        }
        
        try {
            date = sdf.parse(timedate);
            if (date != null) {
                DateFormatter formatter = new DateFormatter(date);    
                res = formatter.formatAsLastedWithAgo();
            } else {
                res = notknown();
            }
        } catch (ParseException e) {
            // Unparseable text gives an empty string, not "Unknown".
            res = "";
            Log.v(LOG_TAG, "ParseException e - ", e);
        }
        return res;
    }
    
    /**
     * This method compares timedate.  It returns 0 if the dates are 
     * equal or cannot be parsed, 1 if d1 occurs before d2 and -1 if d1 occurs after d2
     * 
     * @param d1
     * @param d2
     * @return result
     */
    public static int compareTimedate(String d1, String d2) {
        int result = 0;
        try {
            Date date1 = sdf.parse(d1);
            Date date2 = sdf.parse(d2);
            // The order is reversed from Date.compareTo. d1 earlier than d2 gives 1. A parse
            // failure also gives 0, the same as equal dates.
            result = date2.compareTo(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * This method compares timedate.  It returns 0 if the dates are 
     * equal, 1 if d1 occurs before d2 and -1 if d1 occurs after d2
     * 
     * @param d1
     * @param d2
     * @return result
     */
    public static int compareTimedate(Date d1, Date d2) {
        // Both dates must be non-null.
        return d2.compareTo(d1);
    }
    /**
     * Get rounded corner picture.
     * @param bitmap
     * @return Rounded corner bitmap
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        return getRoundedCornerBitmap(bitmap, true);
    }
    
    /**
     * Get rounded corner picture.
     * @param bitmap
     * @param recycle - recycle the source bitmap on success
     * @return Rounded corner bitmap
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, boolean recycle) {
        // A null bitmap gives null.
        if (bitmap == null) {
            return bitmap;
        }
        
        Bitmap output;

        try {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);        
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = 13;
        
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        
            // SRC_IN keeps source pixels only where the rounded rectangle was drawn. The fill
            // colour matters only for its alpha. The 13 px radius is not scaled by screen density.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // Recycling is the last step, so on the exception path below the returned input bitmap
            // is still usable.
            if (recycle)
                bitmap.recycle();
        } catch (Exception e) {
            Log.v(LOG_TAG, "getRoundedCornerBitmap exception ", e);
            // On failure the caller gets the original, unrounded bitmap.
            return bitmap;
        }
        
        return output;
    }

    /**
     * Return android API version
     */
    public static int getAndroidApiVersion() {
        // Parses the string SDK field into an integer API level.
        return Integer.parseInt(android.os.Build.VERSION.SDK);
    }
    
    
    /**
     * This method retrieves the user Email from the phone. 
     */
    public static String retrieveEmail(Context ctx) {
        String email = "";
        Object value  = null;
        Object account = null;
        Method[] methods = null;
        Field[] fields = null;
        Object[] accounts = null;
        Object manager = null;
        
        // Look up AccountManager.get and the Account "name" field through
        // reflection, so this compiles without the accounts API.
        try {
            // The first method named "get" that returns non-null is used as the AccountManager
            // instance. Failures are ignored and leave manager null.
            Class<?>  _AccountManager = Class.forName("android.accounts.AccountManager");
            methods = _AccountManager.getMethods();
            for (Method meth:methods) {
                try {
                    if (meth.getName().equals("get")) {
                        manager = meth.invoke(null, ctx);
                    }
                } catch (IllegalArgumentException e) {
                } catch (IllegalAccessException e) {
                } catch (InvocationTargetException e) {
                }
                if (manager != null) {
                    break;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Retrieve accounts by type Accounts.
        if (manager != null) {
            try {
               Class<?>  _AccountManager = Class.forName("android.accounts.AccountManager");
               methods = _AccountManager.getMethods();
               for (Method meth:methods) {
                   try {                        
                       if (meth.getName().equals("getAccountsByType")) {
                               accounts = (Object[]) meth.invoke(manager, GOOGLE_ACCOUNTS_TYPE);
                               }
                   } catch (IllegalArgumentException e) {
                       e.printStackTrace();
                   } catch (IllegalAccessException e) {
                       e.printStackTrace();
                   } catch (InvocationTargetException e) {
                       e.printStackTrace();
                   }
                   if (accounts != null)
                       break;
               }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            };
        }

        // Get Name - first Google account by the type. 
        if (accounts != null && accounts.length >0) {
            account = accounts[0];
            if (account != null) {
                try {
                    Class<?> _Account = Class.forName("android.accounts.Account");
                    fields = _Account.getFields();
                    for (Field field:fields) {
                        try {
                            if (field.getName().equals("name")) {
                                value = field.get(account);
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (value != null)
                            break;
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Create a string. 
        if (value != null) {
            email = String.valueOf(value);
        }
        return email;
    }
    
    /**
     * Checks if device is charging.
     * 
     * @param ctx
     * @return
     */
    public static boolean isCharging(Context ctx) {
        // A null receiver registers nothing. The call only returns the last sticky battery
        // broadcast, or null if there is none.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return false;
        }

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
        Log.v(LOG_TAG, "IS_CHARGING - " + String.valueOf(status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL));
        // A full battery counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
    
    /**
     * Sends intent to service to refresh update period. 
     * 
     * @param ctx
     * @param background
     */
    public static void refreshUpdatesPeriod (Context ctx, boolean background) {
        int state;
        if (DBProvider.getCurrentFamilyMember() == null)
            return;
        
        if (background) {
            // STATE_BACKGROUND is the state the background alarm sends and STATE_FOREGROUND the state
            // the retry alarm sends. The service receives the same values here.
            state = Life360Service.STATE_BACKGROUND;
        } else {
            state = Life360Service.STATE_FOREGROUND;
        }
        
        Intent refreshIntent = new Intent();
        refreshIntent .setAction(Life360Service.getServiceFullName(ctx));
        refreshIntent .putExtra("state", state);
        ctx.startService(refreshIntent);
    }
    
    /**
     * This method starts "Updating Timer". When the timer expires, the service
     * is started in the background update state.
     * The frequency is taken from the user settings, or is one minute while charging.
     *  
     * @param ctx - context
     */
    public static void startBackgroundUpdateAlarm(Context ctx) {
        Log.v(LOG_TAG, "Entered startBackgroundUpdateAlarm");
        
        // Stop current background alarm.
        Utils.cancelBackgroundUpdateAlarm(ctx);
        
        // Make sure the current user exists here.
        if (Model.getCurrentUser() == null) {
            return;
        }
        
        // Start alarm only if the service is enabled. 
        SettingsValues settings = Model.loadSettings(ctx);
        if (!settings.background_enable) {
            Log.v(LOG_TAG, "Background update setting is disabled. Updating timer will not be started.");
        } else {
            int backgroundFrequency = settings.frequency;
            boolean isCharging =  Utils.isCharging(ctx); 
            if (isCharging) {
                // The settings frequency is added to currentTimeMillis, so it is in milliseconds.
                // While charging, the interval is fixed at 60000 ms whatever the user chose.
                backgroundFrequency = CHARGING_BACKGROUND_TIMEOUT;
            }
            
            Log.v(LOG_TAG, "START_ALARM: frequency - " + backgroundFrequency);

            long time = System.currentTimeMillis() + backgroundFrequency;

            // Create a pending Intent that is sent to the service.
            Intent backgroundUpdateIntent = new Intent();
            backgroundUpdateIntent.setClass(ctx, Life360Service.getServiceClass(ctx));
            backgroundUpdateIntent.putExtra("state", Life360Service.STATE_BACKGROUND);
            // FLAG_CANCEL_CURRENT drops any existing matching PendingIntent so the new one carries
            // the current "state" extra rather than a stale one.
            PendingIntent backgroundUpdatePendingIntent = PendingIntent.getService(ctx, 0, backgroundUpdateIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Get the Alarm Manager and schedule the pending intent. 
            AlarmManager backgroundUpdateAlarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Both alarm intents name the same service class and request code 0, and PendingIntent
            // matching ignores extras, so the background and retry alarms share one PendingIntent.
            // Scheduling either one replaces the other, and either cancel method clears whichever
            // is pending.
            backgroundUpdateAlarm.set(AlarmManager.RTC_WAKEUP, time, backgroundUpdatePendingIntent);
        }
    }
    
    /**
     * This method starts the retry alarm.
     * 
     * @param ctx
     */
    public static void startRetryUpdateAlarm(Context ctx) {
        // Stop current background alarm.
        Utils.cancelBackgroundUpdateAlarm(ctx);
        
        // Make sure the current user exists here.
        if (Model.getCurrentUser() == null) {
            return;
        }
        
        // RETRY_TIMEOUT is 5*60*1000 = 300000 ms, so the retry fires five minutes from now.
        long time = System.currentTimeMillis() + RETRY_TIMEOUT;

        // Create a pending Intent that is sent to the service.
        Intent intent = new Intent();
        intent.setClass(ctx, Life360Service.getServiceClass(ctx));
        intent.putExtra("state", Life360Service.STATE_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Get the Alarm Manager and schedule the pending intent. 
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        Log.v(LOG_TAG, "START_RETRY_ALARM");
    }
    
    /**
     * This method cancels current retry "update" timer.
     * 
     * @param ctx
     */
    public static void cancelRetryUpdateAlarm(Context ctx) {
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent();
        intent.setClass(ctx, Life360Service.getServiceClass(ctx));
        intent.putExtra("state", Life360Service.STATE_FOREGROUND);
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 0, intent, 0);
        alarm.cancel(pendingIntent);

        Log.v(LOG_TAG, "CANCEL_RETRY_ALARM");
    }
    
    /**
     * This method cancels "Update Timer".  
     * 
     * @param ctx - context
     * 
     */
    public static void cancelBackgroundUpdateAlarm(Context ctx) {
        AlarmManager backgroundUpdateAlarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Intent backgroundUpdateIntent = new Intent();
        backgroundUpdateIntent.setClass(ctx, Life360Service.getServiceClass(ctx));
        backgroundUpdateIntent.putExtra("state", Life360Service.STATE_BACKGROUND);
        PendingIntent backgroundUpdatePendingIntent = PendingIntent.getService(ctx, 0, backgroundUpdateIntent, 0); 
        backgroundUpdateAlarm.cancel(backgroundUpdatePendingIntent);

        Log.v(LOG_TAG, "CANCEL_ALARM");
    }
    
    /**
     * Return Float value of the input double that is being round to
     * "SigFigs" number of significant digits with "Half Even" rounding rule.
     * 
     * @param val
     * @param SigFigs - number of significant digits to be preserved by rounding
     * @return
     */
    public static float roundToSignificantFigure(double val, int SigFigs) {
        BigDecimal bd;
        bd = new BigDecimal(val);
        // new BigDecimal(double) keeps the exact binary value before rounding. 12345.0 with 3
        // figures gives 12300.0, and 0.125 with 2 figures gives 0.12 under half-even. A SigFigs of
        // 0 means unlimited precision. A negative SigFigs, or a NaN or infinite val, throws.
        bd = bd.round(new MathContext(SigFigs, RoundingMode.HALF_EVEN));
        return bd.floatValue();
    }
    
    public static String getVersionNumber(Context ctx) {
        String version;
        PackageInfo pi;
        try {
            pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0 );
            // Produces "com.miritec.android.safetymap/sdk <API level>/<versionCode>", with
            // "unknown" in place of the version code when the package lookup fails.
            version = String.format("com.miritec.android.safetymap/sdk %s/%s", android.os.Build.VERSION.SDK, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            version = String.format("com.miritec.android.safetymap/sdk %s/%s", android.os.Build.VERSION.SDK, "unknown");
        }
        Log.v(LOG_TAG, "version - "  + version);
        
        return version;
    }
    
    public static String capitalizeFirstLetters(String input) {
        // A null input throws here. An empty string is returned unchanged.
        String s = new String(input);
        
        for (int i = 0; i < s.length(); i++) {
            if (i ==0) {
                s = String.format("%s%s", Character.toUpperCase(s.charAt(0)), s.substring(1));
            }
            // The first character is uppercased, and so is every character after a non-letter,
            // non-digit character. Other characters are left alone. "john o'neil-smith" gives
            // "John O'Neil-Smith", and "mcDONALD" gives "McDONALD". Each replacement keeps the
            // length, so the index stays valid.
            if (!Character.isLetterOrDigit(s.charAt(i))) {
                if (i+1 < s.length()) {
                    s = String.format("%s%s%s", s.subSequence(0, i+1), Character.toUpperCase(s.charAt(i+1)), s.substring(i+2));
                }
            }
        }
        return s;
    }
    
    public static String replaceNotNull(String orig, String replaceWhat, String replaceWith) {
        // A null orig gives null. A null replaceWhat or replaceWith still throws.
        if (orig == null) {
            return null;
        }
        
        return orig.replace(replaceWhat, replaceWith);
    }
}
