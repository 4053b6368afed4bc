/*
 * Holds the update settings together with interval constants in milliseconds; a new instance
 * enables background updates and check-in alerts with a fifteen-minute frequency. Half a day is
 * 43,200,000 ms, well within int range.
 */
package com.miritec.android.ui.settings;

public class SettingsValues {

	// Update intervals in milliseconds
	public static final int INTERVAL_FIFTEEN_MINUTES = 15 * 60 * 1000;
	public static final int INTERVAL_HALF_HOUR = 30 * 60 * 1000;
	public static final int INTERVAL_HOUR = 60 * 60 * 1000;
	public static final int INTERVAL_HALF_DAY = 12 * 60 * 60 * 1000;
	public static final int DEFAULT_FREQUENCY = INTERVAL_FIFTEEN_MINUTES;
	
	public boolean background_enable = true;
	public int frequency = INTERVAL_FIFTEEN_MINUTES;
	public boolean show_checkin_alert = true;
}
