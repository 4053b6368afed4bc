package com.miritec.android.models.gson;

import android.content.Context;

/**
 * Feature switches of the active circle. The program has one family and its server sends no
 * switch, so none is on.
 */
public class Features {

	private static Features instance;

	public static synchronized Features getInstance(Context context) {
		if (instance == null) {
			instance = new Features();
		}
		return instance;
	}

	public boolean isEnabledForActiveCircle(String feature) {
		return false;
	}
}
