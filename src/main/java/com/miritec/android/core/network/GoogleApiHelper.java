package com.miritec.android.core.network;

import android.content.Context;

import com.miritec.android.utils.GeocoderHelper;

/**
 * The later screens' name for the program's GeocoderHelper and its geocoding service.
 */
public class GoogleApiHelper extends GeocoderHelper {

    private GoogleApiHelper(Context ctx) {
        super(ctx);
    }
}
