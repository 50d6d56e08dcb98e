/*
 * Describes one locker: its id, a certificate id, an endpoint address, a LockerProfile and a
 * Location. It only stores what the setters give it. Every field starts null, the nested objects
 * included, so readers must check for null before reading through lockerProfile or location.
 */
package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 */
public class Locker {

    private String id;
    private String certificateId;
    private String endpointAddress;
    private LockerProfile lockerProfile;
    private Location location;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public LockerProfile getLockerProfile() {
        return lockerProfile;
    }

    public void setLockerProfile(LockerProfile lockerProfile) {
        this.lockerProfile = lockerProfile;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
