/*
 * Declares the customer pickup flow. Authorization checks a phone number and fetch code and yields
 * a Customer, which every later call takes. collectParcel and reopen return the box they open and
 * raise hardware or service exceptions. The two error reports declare no exceptions. printReceipt
 * takes a language and may be interrupted.
 */
package com.fenmera.elocker.console.core.service;

import com.fenmera.elocker.console.core.exception.BoxNotClosedException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

public interface ICustomerService {

    Customer authorization(String customerPhone, String fetchCode);

    LockerBox collectParcel(Customer customer) throws ServiceException, BoxOpenedException, LockerHardwareException;

    LockerBox reopen(Customer customer) throws ServiceException, BoxOpenedException, LockerHardwareException;

    void reportOpenDoorError(Customer customer);

    void reportCloseDoorError(Customer customer);

    void printReceipt(Customer customer, String language) throws ParcelNotFoundException, BoxNotClosedException, ParcelStatusException, LockerHardwareException, InterruptedException;
}
