/*
 * Courier user that records its company, the locker in use, and three parcel maps for expired,
 * pending and delivery parcels. Each map starts as an empty HashMap, so the getters return
 * non-null until a setter replaces a map.
 */
package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.Role;

import java.util.HashMap;
import java.util.Map;

/**
 * @Project: elocker
 * @Description: Courier extend from {@link User}
 */
public class Courier extends User {

    // Courier company to belongs
    private String companyId;

    // LockerBox opened by
    private String lockerId;

    // Expired parcel map
    private Map<String, Parcel> expired = new HashMap<>();

    // Pending parcel map
    private Map<String, Parcel> pendencies = new HashMap<>();

    // Delivery parcel map
    private Map<String, Parcel> deliveries = new HashMap<>();

    /**
     * Fixes the role to Courier after the User constructor has run.
     */
    public Courier() {
        super();
        setRole(Role.Courier);
    }

    public String getCompanyId() {
        return companyId;
    }

    /**
     * Stores the id upper-cased, so "abc" and "ABC" end up equal. A null id throws
     * NullPointerException.
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId.toUpperCase();
    }

    /**
     * Returns the live map, so callers add or remove entries in place. The other two map getters
     * work the same way.
     */
    public Map<String, Parcel> getExpired() {
        return expired;
    }

    /**
     * Replaces the map reference outright. Passing null makes later getter calls return null
     * instead of an empty map.
     */
    public void setExpired(Map<String, Parcel> expired) {
        this.expired = expired;
    }

    public Map<String, Parcel> getPendencies() {
        return pendencies;
    }

    public void setPendencies(Map<String, Parcel> pendencies) {
        this.pendencies = pendencies;
    }

    public Map<String, Parcel> getDeliveries() {
        return deliveries;
    }

    public void setDeliveries(Map<String, Parcel> deliveries) {
        this.deliveries = deliveries;
    }

    public String getLockerId() {
        return lockerId;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }
}
