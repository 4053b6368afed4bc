/*
 * Read-only holder of one place's ids, name, address, centre and radius, with a Type enum that
 * maps numeric ids and localized names to kinds of place.
 */
package com.miritec.android.core.models.gson;

import android.content.res.Resources;
import android.text.TextUtils;

import com.fsp.android.h.R;

/**
 * A circle place as the server returns it.
 */
public class Place {

    /**
     * Kinds of place. Each but OTHER is recognised by its name, ignoring case.
     */
    public enum Type {
        /**
         * OTHER has no name resource (0); getType never looks it up and only falls back to it.
         */
        OTHER(0, 0), HOME(1, R.string.add_home_home_name), SCHOOL(2, R.string.place_type_school), WORK(3, R.string.place_type_work);

        public final int id;
        private final int nameRes;

        Type(int id, int nameRes) {
            this.id = id;
            this.nameRes = nameRes;
        }

        /**
         * Returns null for an id that names no type.
         */
        public static Type fromId(int id) {
            // A linear scan over the four constants; ids are unique, so at most one matches.
            for (Type type : values()) {
                if (type.id == id) {
                    return type;
                }
            }
            return null;
        }
    }

    private String id;
    private String ownerId;
    private String name;
    private String address;
    private double latitude;
    private double longitude;
    private float radius;

    public Place(String id, String ownerId, String name, String address, double latitude, double longitude, float radius) {
        this.id = id;
        this.ownerId = ownerId;
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    /**
     * Compares the trimmed name with each kind's localized text, ignoring case: if the HOME text
     * is "Home", " home " gives HOME, and any name matching none gives OTHER. The name must not be
     * null, since trim is called on it.
     */
    public static Type getType(Resources resources, String name) {
        for (Type type : Type.values()) {
            if (type != Type.OTHER && resources.getString(type.nameRes).equalsIgnoreCase(name.trim())) {
                return type;
            }
        }
        return Type.OTHER;
    }

    public String getPid() {
        return id;
    }

    public String getOwnerUserId() {
        return ownerId;
    }

    public String getName() {
        return name;
    }

    public boolean isAddressSpecified() {
        // Both a null and an empty address count as not specified.
        return !TextUtils.isEmpty(address);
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
}
