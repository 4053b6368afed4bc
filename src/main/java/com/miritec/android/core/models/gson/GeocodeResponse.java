package com.miritec.android.core.models.gson;

import android.location.Address;

/**
 * A geocoding answer; its address lines make one display string.
 */
public class GeocodeResponse {

    /**
     * Address lines joined by ", ", or "" when the address has none.
     */
    public static String getAddressString(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }
}
