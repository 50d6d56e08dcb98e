/*
 * Holds a geographic point as nullable Float latitude and longitude. Either field stays null until
 * its setter is called.
 */
package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 */
public class Location {

    private Float lat;
    private Float lon;

    public Float getLat() {
        return lat;
    }

    public void setLat(Float lat) {
        this.lat = lat;
    }

    public Float getLon() {
        return lon;
    }

    public void setLon(Float lon) {
        this.lon = lon;
    }
}
