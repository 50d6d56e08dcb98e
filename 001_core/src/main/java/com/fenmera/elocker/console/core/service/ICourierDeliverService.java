/*
 * Declares the courier delivery flow. A parcel is placed by id, or placed in a bigger box; the
 * courier's box can be reopened; and door open or close errors are reported. Every method
 * identifies the courier and returns the LockerBox involved. The two deliver methods declare plain
 * Exception, so callers must handle any checked exception.
 */
package com.fenmera.elocker.console.core.service;

import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

public interface ICourierDeliverService {
    LockerBox deliverParcel(Courier courier, String parcelId) throws Exception;

    LockerBox deliverBiggerParcel(Courier courier, String parcelId) throws Exception;

    LockerBox reopenBox(Courier courier) throws LockerHardwareException, BoxOpenedException;

    LockerBox reportDeliveryOpenDoorError(Courier courier) throws BoxNotFoundException, ParcelNotFoundException, LockerHardwareException, BoxOpenedException;

    LockerBox reportDeliveryCloseDoorError(Courier courier) throws LockerHardwareException, BoxOpenedException, BoxNotFoundException, ParcelNotFoundException;
}
