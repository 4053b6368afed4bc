package com.miritec.android.models.gson;

import com.miritec.android.data.Model;
import com.miritec.android.data.family.FamilyMember;

import java.util.List;

/**
 * A circle: the program's family as Model holds it, its id the family pin, with its places.
 */
public class Circle {
    private final String id;
    private final Places places;

    public Circle(String id, Places places) {
        this.id = id;
        this.places = places;
    }

    public String getId() {
        return id;
    }

    public List<FamilyMember> getFamilyMembers() {
        return Model.getFamilyMembersList();
    }

    public FamilyMember getFamilyMember(String uid) {
        return Model.getFamilyMember(uid);
    }

    public int getMemberCount() {
        return getFamilyMembers().size();
    }

    /** The program's families have no premium plan. */
    public boolean isPremium() {
        return false;
    }

    /** Whether the circle's places could be read. */
    public boolean hasPlacesData() {
        return places != null;
    }

    public Places getPlaces() {
        return places;
    }
}
