package com.miritec.android.models.gson;

import android.content.ContentValues;

import java.util.ArrayList;

/** A circle's places, one PlacesProvider row each. */
public class Places extends ArrayList<ContentValues> {
}
