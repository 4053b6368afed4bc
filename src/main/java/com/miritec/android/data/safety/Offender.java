/*
 * Carries an offender and its details between components. writeToParcel writes the id, the point
 * as microdegrees and ten OffenderInfo strings, and CREATOR reads them back in that order into a
 * fresh OffenderInfo. The package-private constructor takes the point as it is, so a parceled
 * point comes back unchanged. The public constructor rounds degrees to microdegrees.
 */
package com.miritec.android.data.safety;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.fsp.android.h.R;
import com.google.android.maps.GeoPoint;

/**
 * A registered offender on the map, handed to the offender alert as a parcelable extra.
 */
public class Offender implements Parcelable {
	public String _uid;
	private final GeoPoint point;
	/**
	 * Replaceable through setPersonInfo. writeToParcel reads its fields, so it has to be set
	 * before the offender is parceled.
	 */
	private OffenderInfo personInfo;

	public Offender(String uid, double lat, double lon, OffenderInfo info) {
		this(uid, new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6)), info);
	}

	Offender(String uid, GeoPoint point, OffenderInfo info) {
		_uid = uid;
		this.point = point;
		personInfo = info;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public OffenderInfo getPersonInfo() {
		return personInfo;
	}

	public void setPersonInfo(OffenderInfo info) {
		personInfo = info;
	}

	/** Shown when the offender's photo can't be had. */
	public static Bitmap getDefaultPhoto(Context ctx) {
		return BitmapFactory.decodeResource(ctx.getResources(), R.drawable.member_photo);
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(_uid);
		out.writeInt(point.getLatitudeE6());
		out.writeInt(point.getLongitudeE6());
		// Index k of this array fills the same OffenderInfo field in createFromParcel. A new field
		// has to go at the same index in both places, or every later field shifts.
		out.writeStringArray(new String[] { personInfo.fullName, personInfo.dob, personInfo.gender, personInfo.race, personInfo.height,
				personInfo.city, personInfo.address, personInfo.offence, personInfo.photoLocation, personInfo.photoFile });
	}

	public static final Parcelable.Creator<Offender> CREATOR = new Parcelable.Creator<Offender>() {
		public Offender createFromParcel(Parcel in) {
			String uid = in.readString();
			// Java evaluates arguments left to right, so latitude is read before longitude,
			// matching the write order.
			GeoPoint point = new GeoPoint(in.readInt(), in.readInt());
			String[] fields = in.createStringArray();
			OffenderInfo info = new OffenderInfo();
			info.fullName = fields[0];
			info.dob = fields[1];
			info.gender = fields[2];
			info.race = fields[3];
			info.height = fields[4];
			info.city = fields[5];
			info.address = fields[6];
			info.offence = fields[7];
			info.photoLocation = fields[8];
			info.photoFile = fields[9];
			return new Offender(uid, point, info);
		}

		public Offender[] newArray(int size) {
			return new Offender[size];
		}
	};
}
