package com.miritec.android.data.family;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;
import com.miritec.android.data.providers.FileProvider;
import com.miritec.android.utils.GeocoderHelper;
import com.miritec.android.utils.Utils;

import java.util.ArrayList;

/**
 * One member of the family: identity and pins, status, location and address, emergency and
 * medical data, and the photo shown in the gallery and on the map.
 */
public class FamilyMember {

	public enum Status { STATUS_OK, STATUS_HELP, STATUS_UNKNOWN }

	public enum FamilyMemberSex { SEX_MALE, SEX_FEMALE }

	/**
	 * A member's standing in the family for the later screens: INVITED until it reports a
	 * location, ACTIVE after.
	 */
	public enum State { ACTIVE, STALE, INVITED }

	public String uid = "";
	public String firstName = "";
	public String lastName = "";
	public String fullName = "";
	public String familyPin = "";
	public String personalPin = "";
	public String accountId = "";
	public String email = "";
	/**
	 * "1" once registered with the location service, "2" after a failed registration.
	 */
	public String skyhookRegistered = "0";
	public boolean isAdmin = false;
	/**
	 * Set on every member before a family update; members the update does not mention keep it and
	 * are dropped by Model.clearDeletedMembers.
	 */
	public boolean deleted = false;

	public Status status = Status.STATUS_UNKNOWN;
	public String statusUpdatedTime = "";
	public String locationUpdatedTime = "";

	public FamilyMemberSex sex = null;
	public String birthday = "";

	public String photoLink = "";
	public String photoFile = "";
	/**
	 * The member's own photo once loaded from photoFile; null while there is none.
	 */
	public Bitmap photoBmp = null;
	private Drawable markerDrawable = null;

	public String emergencyInstructions = "";
	public String homeAddress = "";
	public String workAddress = "";
	public String schoolAddress = "";
	public String homeNumber = "";
	public String workNumber = "";

	public ArrayList<String> medicalInformation = new ArrayList<String>();
	public ArrayList<String> medicalInformation_allergies = new ArrayList<String>();
	public ArrayList<String> medicalInformation_medicalConditions = new ArrayList<String>();
	public ArrayList<String> medicalInformation_medications = new ArrayList<String>();
	/**
	 * Parallel lists: index k of each describes the same contact.
	 */
	public ArrayList<String> emergencyContact_data = new ArrayList<String>();
	public ArrayList<String> emergencyContact_channel = new ArrayList<String>();
	public ArrayList<String> emergencyContact_type = new ArrayList<String>();
	public ArrayList<String> doc_header = new ArrayList<String>();
	public ArrayList<String> doc_content = new ArrayList<String>();

	private GeoPoint point = null;
	private double accuracy = -1.0D;
	private String address1 = "";
	private String address2 = "";

	public FamilyMember(String first, String last, String uid, String familyPin, String personalPin) {
		this.firstName = first;
		this.lastName = last;
		this.fullName = first + " " + last;
		this.uid = uid;
		this.familyPin = familyPin;
		this.personalPin = personalPin;
	}

	/**
	 * A member known so far only by the name shown for it, such as a just created account.
	 */
	public FamilyMember(String name) {
		this.fullName = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	public boolean isAdmin() {
		return isAdmin;
	}

	public State getState() {
		return getPoint() == null ? State.INVITED : State.ACTIVE;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

	public void setMapPosition(double lat, double lon) {
		setPoint(new GeoPoint((int)Math.round(lat * 1E6), (int)Math.round(lon * 1E6)));
	}

	/**
	 * A member with no location is hidden: it has no point to show.
	 */
	public void setVisible(boolean visible) {
		if (!visible)
			setPoint(null);
	}

	public double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(double accuracy) {
		this.accuracy = accuracy;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public void setAddress(String address1, String address2) {
		this.address1 = (address1 == null) ? "" : address1;
		this.address2 = (address2 == null) ? "" : address2;
	}

	public boolean isAddressSpecified() {
		return address1.length() > 0 || address2.length() > 0;
	}

	public String getAddress() {
		if (!isAddressSpecified())
			return Utils.notknown();
		return (address1 + " " + address2).trim();
	}

	/**
	 * Reverse-geocodes the point when there is one and no address yet. Blocks, so callers run it
	 * off the main thread.
	 */
	public void ensureAddress(Context ctx) {
		GeoPoint gp = point;
		if (gp == null || isAddressSpecified())
			return;

		GeocoderHelper helper = GeocoderHelper.getInstance();
		if (helper == null)
			helper = GeocoderHelper.createInstance(ctx);

		GeocoderHelper.LocationAddress address = helper.getAddressWithGeocoderApi(gp);
		if (address.address1.length() > 0 || address.address2.length() > 0)
			setAddress(address.address1, address.address2);
		else
			setAddress(GeocoderHelper.getAddressWebServiceApi(gp), "");
	}

	/**
	 * The member's photo from its downloaded file, or the placeholder when there is none.
	 */
	public Bitmap getPhotoBmp(Context ctx) {
		if (photoBmp == null)
			photoBmp = FileProvider.openBitmapFileFromAppStorage(photoFile, ctx);
		if (photoBmp != null)
			return photoBmp;
		return placeholder(ctx);
	}

	public Bitmap getProfilePhotoBmp(Context ctx) {
		return getPhotoBmp(ctx);
	}

	/**
	 * The picture of the add-member tile.
	 */
	public Bitmap getAddMemberBmp(Context ctx) {
		return placeholder(ctx);
	}

	/**
	 * The member's pin on the map: its photo.
	 */
	public Drawable getMemberMarker(Context ctx) {
		if (markerDrawable == null)
			markerDrawable = new BitmapDrawable(ctx.getResources(), getPhotoBmp(ctx));
		return markerDrawable;
	}

	public static Drawable getDefaultUserMarker(Context ctx) {
		return ctx.getResources().getDrawable(R.drawable.member_photo);
	}

	/**
	 * Drops the loaded photo and marker so that they are built again from the photo file.
	 */
	public void resetMemberPicture() {
		photoBmp = null;
		markerDrawable = null;
	}

	private static Bitmap placeholder(Context ctx) {
		int scale = Utils.convertDipsToPixels(ctx, 70);
		Bitmap photo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.member_photo);
		return Utils.getRoundedCornerBitmap(Bitmap.createScaledBitmap(photo, scale, scale, false));
	}

	@Override
	public String toString() {
		return fullName;
	}
}
