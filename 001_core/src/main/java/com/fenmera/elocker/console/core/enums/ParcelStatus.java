/*
 * Lifecycle states of a parcel, from creation through sorting, locker delivery, collection and
 * return, plus pending and action-required states. A lookup turns a stored name into a constant.
 */
package com.fenmera.elocker.console.core.enums;

/**
 * @Project: elocker
 * @Description: ParcelStatus
 */
public enum ParcelStatus {

    NewParcel,
    ReadyForCourierPickup,
    InTransitToSortingCenter,
    InSortingCenterPendingPayment,
    InSortingCenter,
    InTransitToLocker,
    Cancelled,
    DeliveredToLocker,
    PickupReminder,
    StorageTimeExceeded,
    CollectedByRecipient,
    InTransitBackToSortingCenter,
    ReturnedToSortingCenter,
    Rescheduling,
    InTransitToSender,
    ReturnedToSender,
    Pending,
    ActionRequired;

    /**
     * Does an exact, case-sensitive scan of the constant names. Unlike valueOf it returns null
     * instead of throwing, both for a null name and for one such as "newparcel" that matches no
     * constant.
     */
    public static ParcelStatus getParcelStatusByName(String name) {
        if (null == name)
            return null;
        for (ParcelStatus parcelStatus : ParcelStatus.values()) {
            if (name.equals(parcelStatus.name())) {
                return parcelStatus;
            }
        }
        return null;
    }
}
