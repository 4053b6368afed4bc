package com.miritec.android.core.models.gson;

import java.util.List;

/**
 * A circle: the program's family, its id the family pin, with its places.
 */
public class Circle {

    private final String id;
    private final List<Place> places;

    public Circle(String id, List<Place> places) {
        this.id = id;
        this.places = places;
    }

    public String getId() {
        return id;
    }

    public List<Place> getPlaces() {
        return places;
    }
}
