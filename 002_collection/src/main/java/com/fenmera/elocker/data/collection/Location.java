package com.fenmera.elocker.data.collection;

/**
 * The locker's location, parsed from the JSON the console writes under the key "location"
 * of ~/.l2-locker.properties.
 */
public class Location {
    private float lat;
    private float lon;

    public float getLat() {
        return lat;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    public float getLon() {
        return lon;
    }

    public void setLon(float lon) {
        this.lon = lon;
    }
}
