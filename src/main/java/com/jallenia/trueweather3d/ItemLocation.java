/*
 * Holds one search result; the constructor takes longitude before latitude, the reverse of the
 * order in which the rows display them.
 */
package com.jallenia.trueweather3d;

/**
 * A place found by the city search: its label and its coordinates as the geocoder gave them.
 */
public class ItemLocation {
    public final String name;
    public final String longitude;
    public final String latitude;

    public ItemLocation(String name, String longitude, String latitude) {
        this.name = name;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
