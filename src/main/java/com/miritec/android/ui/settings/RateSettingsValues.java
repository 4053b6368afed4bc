/*
 * Plain holder of two public flags, rated and shown, each starting false.
 */
package com.miritec.android.ui.settings;

public class RateSettingsValues {

	public boolean rated = false;
	public boolean shown = false;
}
