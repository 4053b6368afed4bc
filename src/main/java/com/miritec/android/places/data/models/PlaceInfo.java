/*
 * An immutable place record passed between screens as a Parcelable. writeToParcel and the private
 * Parcel constructor must keep the same field order, and Android rebuilds the object through
 * CREATOR using that order. isGeofence is derived from the selection type alone.
 */
package com.miritec.android.places.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One place as screens hand it on: where it came from (source "l" for a circle place), how it was
 * chosen (selection type "g" for a geofence) and what it holds.
 */
public class PlaceInfo implements Parcelable {

    private final String id;
    private final String source;
    private final String sourceId;
    private final String ownerId;
    private final String name;
    private final String address;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final String selectionType;
    private final ArrayList<Integer> types;
    private final int priceLevel;
    private final String website;

    /**
     * No argument is checked, so nulls are kept as given; Parcel writes and reads null strings as
     * null.
     */
    public PlaceInfo(String id, String source, String sourceId, String ownerId, String name, String address, double latitude,
            double longitude, float radius, String selectionType, ArrayList<Integer> types, int priceLevel, String website) {
        this.id = id;
        this.source = source;
        this.sourceId = sourceId;
        this.ownerId = ownerId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.selectionType = selectionType;
        this.types = types;
        this.priceLevel = priceLevel;
        this.website = website;
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them. This works because Java
     * evaluates the this() arguments left to right. The unchecked cast assumes the eleventh value
     * is the types list.
     */
    @SuppressWarnings("unchecked")
    private PlaceInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readDouble(),
                in.readDouble(), in.readFloat(), in.readString(), (ArrayList<Integer>) in.readSerializable(), in.readInt(),
                in.readString());
    }

    public String getId() {
        return id;
    }

    public String getSource() {
        return source;
    }

    public String getSourceId() {
        return sourceId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public String getSelectionType() {
        return selectionType;
    }

    public ArrayList<Integer> getTypes() {
        return types;
    }

    public int getPriceLevel() {
        return priceLevel;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * Only an exact lower-case "g" counts as a geofence. A null selection type, or "G", gives
     * false.
     */
    public boolean isGeofence() {
        return "g".equals(selectionType);
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the contract with the Parcel constructor. Adding or moving a field means
        // changing both together; otherwise every later field is read from the wrong position.
        dest.writeString(id);
        dest.writeString(source);
        dest.writeString(sourceId);
        dest.writeString(ownerId);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeString(selectionType);
        // Written as one serialized object, so a null list comes back null.
        dest.writeSerializable(types);
        dest.writeInt(priceLevel);
        dest.writeString(website);
    }

    /**
     * Android looks for this field under the name CREATOR to rebuild instances from a parcel, as
     * when an intent extra is read back.
     */
    public static final Creator<PlaceInfo> CREATOR = new Creator<PlaceInfo>() {
        @Override
        public PlaceInfo createFromParcel(Parcel in) {
            return new PlaceInfo(in);
        }

        @Override
        public PlaceInfo[] newArray(int size) {
            return new PlaceInfo[size];
        }
    };
}
