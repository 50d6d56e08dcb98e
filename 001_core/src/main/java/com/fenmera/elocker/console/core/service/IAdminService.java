/*
 * Declares the admin operations: listing every locker box and opening a single box. Hardware
 * failures and an already-open box are reported as checked exceptions.
 */
package com.fenmera.elocker.console.core.service;

import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.util.List;

public interface IAdminService {
    List<LockerBox> listAllBoxes() throws LockerHardwareException;

    void openBox(LockerBox lockerBox) throws BoxOpenedException, LockerHardwareException;
}
