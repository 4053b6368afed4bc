/*
 * Runs a text query against a web local-search service around the map centre and turns the JSON
 * reply into PublicOffice objects. makeLocalSearch builds the request from the map's centre and
 * span and reads the whole body. parseSearchResponse checks the status and finds the results
 * array, and parseArray builds one office per result. Network, encoding and JSON errors are caught
 * and give an empty or shorter list.
 */
package com.miritec.android.ui.map;

import com.google.android.maps.MapView;
import com.miritec.android.data.map.PublicOffice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит набор статических функций, помогающих находить ближайшие к заданной точке поликлиники,
 * магазины, кафе и другие обекты.
 */
public class PublicOfficeOverlayHelper {

    public static ArrayList<PublicOffice> makeLocalSearch(String query, MapView mapView) {
        StringBuilder jsonData = new StringBuilder();
        try {
            float lat = (float) ((mapView.getMapCenter().getLatitudeE6() / 1E6));
            float lon = (float) ((mapView.getMapCenter().getLongitudeE6() / 1E6));
            // Uses the full visible span, unlike the offender query, which halves it.
            float delta_lat = (float) ((mapView.getLatitudeSpan() / 1E6));
            float delta_lon = (float) ((mapView.getLongitudeSpan() / 1E6));
            // URL-encodes the query so its spaces and words survive inside the query string.
            String request = URLEncoder.encode(query, "UTF-8");
            URL url = new URL("http://ajax.googleapis.com/ajax/services/search/local?v=1.0&sll=" + lat + "," + lon
                                + "&sspn=" + delta_lat + "," + delta_lon + "&q=" + request + "&key=" + "YOUR_API_KEY");
            // Lines are appended without separators, so the body becomes one string for the JSON
            // parser.
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()), 8192);
            try {
                String line;
                while ((line = br.readLine()) != null)
                    jsonData.append(line);
            } finally {
                br.close();
            }
        } catch (MalformedURLException e) {
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }

        ArrayList<PublicOffice> dataItems;
        // An empty body, for example after a failed connection, yields an empty list.
        if (jsonData.toString().length() == 0) {
            dataItems = new ArrayList<PublicOffice>();
        } else {
            JSONObject jsonObject = null;
            try {
                // If parsing fails, jsonObject stays null and parseSearchResponse returns an empty
                // list.
                jsonObject = new JSONObject(jsonData.toString());
            } catch (JSONException e) {
            }
            dataItems = parseSearchResponse(jsonObject);
        }
        return dataItems;
    }

    private static ArrayList<PublicOffice> parseSearchResponse(JSONObject jobj) {
        ArrayList<PublicOffice> ret = new ArrayList<PublicOffice>();
        if (jobj == null) {
            return ret;
        }
        // The default of -1 means a missing status is rejected too; only a status of 200 goes on
        // to the results.
        int responseStatus = -1;
        try {
            responseStatus = jobj.getInt("responseStatus");
        } catch (JSONException e) {
        }
        if (responseStatus != 200) {
            return ret;
        }
        JSONObject responseData = null;
        try {
            responseData = jobj.getJSONObject("responseData");
        } catch (JSONException e) {
        }

        if (responseData == null) {
            return ret;
        }
        JSONArray localSearches = null;
        try {
            localSearches = responseData.getJSONArray("results");
        } catch (JSONException e) {
        }
        if (localSearches == null) {
            return ret;
        }
        ret = parseArray(localSearches);
        return ret;

    }

    /**
     * A result that lacks any key read below (titleNoFormatting, lat, lng, addressLines, city,
     * region or phoneNumbers) throws JSONException. That whole result is then skipped, and the
     * rest are still parsed.
     */
    private static ArrayList<PublicOffice> parseArray(JSONArray jArr) {
        ArrayList<PublicOffice> ret = new ArrayList<PublicOffice>();
        for (int i = 0; i < jArr.length(); i++) {
            JSONObject job;
            try {
                job = jArr.getJSONObject(i);
                if (job == null) {
                    continue;
                }
                PublicOffice data = new PublicOffice(job.getString("titleNoFormatting"), job.getDouble("lat"), job.getDouble("lng"));
                data.title = job.getString("titleNoFormatting");
                
                JSONArray address = job.getJSONArray("addressLines");
                if(address != null) {
                 // The first address line goes to address, and each later line overwrites
                 // address2. With three lines, address2 ends up holding the third.
                 for(int j=0; j<address.length(); j++){
                  if(j == 0) {
                   data.address = address.getString(j);
                  }else{
                   data.address2 = address.getString(j);
                  }
                 }
                }
                data.city = job.getString("city");
                data.state = job.getString("region");
                
                // Keeps the first non-empty phone number. If all numbers are empty, the last one
                // read remains; with no numbers, phone stays empty.
                data.phone = "";
                JSONArray phones = job.getJSONArray("phoneNumbers");
                JSONObject pobj;
                if(phones != null) {
                 for(int j=0; j<phones.length(); j++){
                  pobj = phones.getJSONObject(j);
                  if(pobj == null) continue;
                  data.phone = pobj.getString("number");
                  if(data.phone != null && data.phone.length()>0) break;
                 }
                }
                ret.add(data);
            } catch (JSONException e) {
            }
        }
        return ret;
    }
    
}
