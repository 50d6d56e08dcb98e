package com.fenmera.elocker.console.core.service;

import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

/**
 * Courier collection by parcel id. collectParcel returns the box it opened. The report methods
 * raise BoxNotFoundException when the courier has no matching box.
 */
public interface ICourierCollectService {
    LockerBox collectParcel(Courier courier, String parcelId) throws LockerHardwareException, BoxOpenedException, ParcelNotFoundException;

    void reportCollectOpenDoorError(Courier courier) throws BoxNotFoundException;

    void reportCollectCloseDoorError(Courier courier) throws BoxNotFoundException;
}
