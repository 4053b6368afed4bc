/*
 * Carries a found office between components. writeToParcel puts the public fields and the point
 * into a Parcel in a fixed order, and CREATOR reads them back in that same order. The point
 * travels as whole microdegrees.
 */
package com.miritec.android.data.map;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.maps.GeoPoint;

/**
 * A police station, hospital or fire station found by local search, handed to the office alert as
 * a parcelable extra. type is 0 for fire, 1 for police and 2 for a hospital.
 */
public class PublicOffice implements Parcelable {
	public String title;
	public String address = "";
	public String address2 = "";
	public String city = "";
	public String state = "";
	public String phone = "";
	public int type = -1;
	private final GeoPoint point;

	public PublicOffice(String title, double lat, double lng) {
		this.title = title;
		// Degrees become rounded whole microdegrees, so 40.7128 is stored as 40712800.
		point = new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	public GeoPoint getPoint() {
		return point;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Order is the six strings as one array, then type, then latitude and longitude.
		// createFromParcel must read them in exactly this order.
		out.writeStringArray(new String[] { title, address, address2, city, state, phone });
		out.writeInt(type);
		out.writeInt(point.getLatitudeE6());
		out.writeInt(point.getLongitudeE6());
	}

	public static final Parcelable.Creator<PublicOffice> CREATOR = new Parcelable.Creator<PublicOffice>() {
		public PublicOffice createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			int type = in.readInt();
			// Java evaluates arguments left to right, so latitude is read before longitude, as
			// they were written. Dividing by 1E6 and rounding again in the constructor gives back
			// the written microdegrees.
			PublicOffice office = new PublicOffice(fields[0], in.readInt() / 1E6, in.readInt() / 1E6);
			office.address = fields[1];
			office.address2 = fields[2];
			office.city = fields[3];
			office.state = fields[4];
			office.phone = fields[5];
			office.type = type;
			return office;
		}

		public PublicOffice[] newArray(int size) {
			return new PublicOffice[size];
		}
	};
}
