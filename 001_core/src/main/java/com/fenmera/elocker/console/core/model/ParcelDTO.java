/*
 * Parcel view that copies selected fields from a source Parcel, takes the locker id from the
 * caller rather than the parcel, and can attach a LockerBox.
 */
package com.fenmera.elocker.console.core.model;

public class ParcelDTO extends Parcel {

    private LockerBox box;

    /**
     * Only the listed fields are copied. Any other Parcel property stays at its default in the new
     * object.
     */
    public ParcelDTO(Parcel parcel, String lockerId) {
        setCustomerPhone(parcel.getCustomerPhone());
        setFetchCode(parcel.getFetchCode());
        setDeliverTime(parcel.getDeliverTime());
        setStatus(parcel.getStatus());
        setId(parcel.getId());
        setSize(parcel.getSize());
        setActualSize(parcel.getActualSize());
        setLockerId(lockerId);
        setPendingReason(parcel.getPendingReason());
    }

    public ParcelDTO(Parcel parcel, String lockerId, LockerBox box) {
        // Runs the copying constructor first, then attaches the box.
        this(parcel, lockerId);
        this.box = box;
    }

    public LockerBox getBox() {
        return box;
    }

    public void setBox(LockerBox box) {
        this.box = box;
    }
}
