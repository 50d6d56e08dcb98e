/*
 * Declares the courier session operations. Credentials are resolved to a Courier, and that Courier
 * is then passed to every other method. A session covers login details, available boxes, marking a
 * parcel pending, printing a receipt, and logout. pendingParcel signals unknown parcels and wrong
 * parcel states through checked exceptions.
 */
package com.fenmera.elocker.console.core.service;

import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.util.List;

public interface ICourierService {

    Courier courier(String username,String password);

    CourierLoginInfo courierLoginInfo(Courier courier);

    List<LockerBox> availableBoxes(Courier courier);

    void pendingParcel(Courier courier, String parcelId) throws ParcelNotFoundException, ParcelStatusException;

    void printReceipt(Courier courier) throws LockerHardwareException;

    void logout(Courier courier);

    /**
     * Mutable holder returned by courierLoginInfo. It pairs the courier's parcels with the boxes
     * that are open. The parcels list is typed with a wildcard so it can hold any subtype of
     * Parcel, and it is read-only through the getter.
     */
    class CourierLoginInfo {
        private List<? extends Parcel> parcels;
        private List<LockerBox> openedBoxes;

        public List<? extends Parcel> getParcels() {
            return parcels;
        }

        public void setParcels(List<? extends Parcel> parcels) {
            this.parcels = parcels;
        }

        public List<LockerBox> getOpenedBoxes() {
            return openedBoxes;
        }

        public void setOpenedBoxes(List<LockerBox> openedBoxes) {
            this.openedBoxes = openedBoxes;
        }

    }
}
