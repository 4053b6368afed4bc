/*
 * Turns coordinates into address text, and addresses into coordinates, by two routes: the platform
 * Geocoder through a shared instance, and HTTP requests to the Google geocode JSON service. The
 * instance methods call Geocoder synchronously and fall back to an unknown marker or to empty
 * strings. getAddressWebServiceApi fetches and parses JSON on the calling thread. reverseGeocode
 * and geocode build a URL for lookup, which runs the request on a new thread and reports through
 * GeocodeCallback on the main thread.
 */
package com.miritec.android.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.miritec.android.utils.log.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocoderHelper
{
  /**
   * The two slots take latitude and longitude in decimal degrees, in that order.
   */
  static final String GEO_API_URL_TEMPLATE = "http://maps.google.com/maps/api/geocode/json?latlng=%s,%s&sensor=false";
  static final String GEO_API_ADDRESS_URL_TEMPLATE = "http://maps.google.com/maps/api/geocode/json?address=%s&sensor=false";

  private static final String LOG_TAG = "GeocoderHelper";

  static GeocoderHelper _instance = null;
  Geocoder _geocoder = null;

  public GeocoderHelper(Context ctx)
  {
    _geocoder = new Geocoder(ctx);
  }

  /**
   * Each call replaces the shared instance. getInstance returns null until this has run.
   */
  public static GeocoderHelper createInstance(Context ctx)
  {
    _instance = new GeocoderHelper(ctx);
    return _instance;
  }

  public static GeocoderHelper getInstance()
  {
    return _instance;
  }

  public String getAddressGeocoderApi(GeoPoint gp)
  {
    String res = Utils.notknown();

    if (gp == null)
      return res;

    try
    {
      // GeoPoint holds microdegrees, so 40712800 becomes 40.7128.
      double lat = gp.getLatitudeE6()/1E6;
      double lon = gp.getLongitudeE6()/1E6;
      
      List<Address> addresses = _geocoder.getFromLocation(lat, lon, 1);
      if (addresses.size() > 0)
      {
        StringBuffer add = new StringBuffer(128);
        int max_lines = addresses.get(0).getMaxAddressLineIndex();
        // getMaxAddressLineIndex is inclusive, hence <=. Each line is followed by a space, so
        // lines "A" and "B" give "A B ".
        for (int i = 0; i <= max_lines; ++i)
        {
          add.append(addresses.get(0).getAddressLine(i) + " ");
        }
        res = add.toString();
      }
      else
        res = Utils.notknown();
    }
    catch (IOException e)
    {
      res = Utils.notknown();
    }

    return res;
  }

  public LocationAddress getAddressWithGeocoderApi(GeoPoint gp)
  {
    // Starts as empty strings, which are returned unchanged for a null point, for no matches, or
    // for an address with no lines.
    LocationAddress locationAddress = new LocationAddress("", "");

    if (gp == null)
      return locationAddress;

    try
    {
      double lat = gp.getLatitudeE6() / 1E6;
      double lon = gp.getLongitudeE6() / 1E6;

      List<Address> addresses = _geocoder.getFromLocation(lat, lon, 1);
      if (addresses.size() > 0)
      {
        int max_lines = addresses.get(0).getMaxAddressLineIndex();
        if (max_lines >= 0) {
          locationAddress.address1 = addresses.get(0).getAddressLine(0);
          if (max_lines >= 1) {
            locationAddress.address2 = addresses.get(0).getAddressLine(1);
            for (int i = 2; i <= max_lines; ++i) {
              locationAddress.address2 = String.format("%s %s",
                  locationAddress.address2, addresses.get(0)
                      .getAddressLine(i));
            }
          }
        }
      }
    }
    catch (IOException e)
    {
      Log.e(LOG_TAG, "Failed to load address: " + e.getMessage());
      locationAddress.address1 = "";
      locationAddress.address2 = "";
    }

    return locationAddress;
  }

  public class LocationAddress
  {
    public String address1 = "";
    public String address2 = "";

    LocationAddress(String address1, String address2)
    {
      this.address1 = address1;
      this.address2 = address2;
    }
  }
  
  HttpClient httpclient = new DefaultHttpClient();
  
  public static String getAddressWebServiceApi(GeoPoint gp)
  {
     String res = Utils.notknown();
     if (gp == null)
     {
       return res;
     }

     // The result starts as the coordinates passed through Utils.roundToSignificantFigure. It is
     // replaced only when the service answers OK with at least one result, and every other path
     // returns this text.
     res = String.format("lat: %s, lon: %s", String.valueOf(Utils.roundToSignificantFigure(gp.getLatitudeE6()/1E6, 4)), String.valueOf(Utils.roundToSignificantFigure(gp.getLongitudeE6()/1E6, 4)));
     double lat = gp.getLatitudeE6()/1E6;
     double lon = gp.getLongitudeE6()/1E6;
     HttpClient httpclient = new DefaultHttpClient();
     String url = String.format(GEO_API_URL_TEMPLATE, String.valueOf(lat), String.valueOf(lon));
     Log.v(LOG_TAG, url);
     HttpPost httppost = new HttpPost(url);
     try {
         // Create a response handler
         ResponseHandler<String> responseHandler = new BasicResponseHandler();
         // BasicResponseHandler returns the body as a string and throws for HTTP error statuses,
         // which the catch blocks below receive.
         String res_json = httpclient.execute(httppost, responseHandler);
         if (res_json == null || res_json.length() == 0)
             return res;
         JSONObject res_data = new JSONObject(res_json);
         if (res_data != null)
         {
           String status = res_data.getString("status");
           if (status.equals("OK"))
           {
             JSONArray jarr = res_data.getJSONArray("results");
             if (jarr.length() == 0)
               return res;
             JSONObject addr_data = jarr.getJSONObject(0);
             res = addr_data.getString("formatted_address");
           }
         }
     } catch (ClientProtocolException e) {
         Log.v(LOG_TAG, "getAddressHttp exception", e);
     } catch (IOException e) {
         Log.v(LOG_TAG, "getAddressHttp exception", e);
     } catch (JSONException e) {
         Log.v(LOG_TAG, "getAddressHttp exception", e);
     }
     Log.v(LOG_TAG, "address " + res);
     return res;
  }
  
  /**
   * Gets a lookup's answer on the main thread: the first result, null when there is none.
   */
  public interface GeocodeCallback
  {
    void onResponse(Address address);

    void onError(String error);
  }

  public static void reverseGeocode(Context ctx, double lat, double lon, GeocodeCallback callback)
  {
    lookup(String.format(GEO_API_URL_TEMPLATE, String.valueOf(lat), String.valueOf(lon)), callback);
  }

  public static void geocode(Context ctx, String address, GeocodeCallback callback)
  {
    // Uri.encode escapes spaces and reserved characters so the address can sit in the query
    // string.
    lookup(String.format(GEO_API_ADDRESS_URL_TEMPLATE, Uri.encode(address)), callback);
  }

  /**
   * Asks the geocode service on a worker thread. A status other than OK or ZERO_RESULTS, or a
   * failed request, is an error.
   */
  private static void lookup(final String url, final GeocodeCallback callback)
  {
    // Created on the calling thread but bound to the main looper, so the callback runs on the main
    // thread whichever thread called lookup.
    final Handler handler = new Handler(Looper.getMainLooper());
    new Thread(new Runnable()
    {
      public void run()
      {
        Address address = null;
        String error = null;
        Log.v(LOG_TAG, url);
        try
        {
          JSONObject res_data = new JSONObject(new DefaultHttpClient().execute(new HttpPost(url), new BasicResponseHandler()));
          String status = res_data.getString("status");
          if (status.equals("OK"))
          {
            // With status OK but an empty results array, getJSONObject(0) throws JSONException,
            // which is then reported as an error.
            JSONObject result = res_data.getJSONArray("results").getJSONObject(0);
            JSONObject location = result.getJSONObject("geometry").getJSONObject("location");
            address = new Address(Locale.getDefault());
            address.setAddressLine(0, result.getString("formatted_address"));
            address.setLatitude(location.getDouble("lat"));
            address.setLongitude(location.getDouble("lng"));
          }
          else if (!status.equals("ZERO_RESULTS"))
            error = status;
        }
        catch (IOException e)
        {
          error = e.getMessage();
        }
        catch (JSONException e)
        {
          error = e.getMessage();
        }
        // Copied into final locals so that the posted Runnable can read them.
        final Address found = address;
        final String failure = error;
        handler.post(new Runnable()
        {
          public void run()
          {
            // An error takes precedence, and onResponse is called only when no error was recorded.
            if (failure != null)
              callback.onError(failure);
            else
              callback.onResponse(found);
          }
        });
      }
    }).start();
  }

}
