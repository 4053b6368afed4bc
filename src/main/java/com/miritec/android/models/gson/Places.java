package com.miritec.android.models.gson;

import com.miritec.android.core.models.gson.Place;

import java.util.ArrayList;

/** A circle's places. */
public class Places extends ArrayList<Place> {
}
