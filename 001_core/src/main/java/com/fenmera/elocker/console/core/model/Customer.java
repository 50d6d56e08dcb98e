package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.Role;

/**
 * @Project: elocker
 * @Description: Customer extend from {@link User}
 */
public class Customer extends User {

    // Reference of this customer
    private String reference;

    // Clip a parcel id when customer login
    private String parcelId;

    // Access the lockerbox by associated parcel
    private LockerBox lockerBox;

    /**
     * Every Customer is created with the Customer role already set.
     */
    public Customer() {
        super();
        setRole(Role.Customer);
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getParcelId() {
        return parcelId;
    }

    /**
     * Only this parcel id is held; nothing here checks that it matches lockerBox.
     */
    public void setParcelId(String parcelId) {
        this.parcelId = parcelId;
    }

    public LockerBox getLockerBox() {
        return lockerBox;
    }

    public void setLockerBox(LockerBox lockerBox) {
        this.lockerBox = lockerBox;
    }

}
