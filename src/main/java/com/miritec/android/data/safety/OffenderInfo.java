package com.miritec.android.data.safety;

/**
 * What is known of an offender. offence stays empty until the details are loaded; photoLocation is
 * the page that holds the photo, and photoFile the name of its cached copy.
 */
public class OffenderInfo {
	public String fullName = "";
	public String dob = "";
	public String gender = "";
	public String race = "";
	public String height = "";
	public String city = "";
	public String address = "";
	public String offence = "";
	public String photoLocation = "";
	public String photoFile = "";
}
