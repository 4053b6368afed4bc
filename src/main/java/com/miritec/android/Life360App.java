package com.miritec.android;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for code that runs without one of its own.
 */
public class Life360App extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
