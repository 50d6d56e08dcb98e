/*
 * Handles a customer collecting a parcel. authorization finds the parcel from phone digits and a
 * fetch code, then returns a Customer that holds its box and parcel id. Every later method reads
 * the box from that Customer, so authorization has to succeed first. collectParcel and reopen open
 * the door through the hardware manager, passing a LockerBoxClosedListener that is given the
 * shared event bus and notification service. The two report methods record door faults, and
 * printReceipt checks the door and the parcel before printing. Changes are written through the
 * parcel and box DAOs, often as a new LockerBox with only bay, box number and the changed fields
 * set.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fenmera.elocker.console.core.LockerBoxClosedListener;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import com.fenmera.elocker.console.core.exception.BoxNotClosedException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.service.ICustomerService;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;
import com.fenmera.elocker.console.notification.INotificationService;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CustomerServiceImpl implements ICustomerService {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(CustomerServiceImpl.class);

    @Resource
    private IParcelDAO parcelDAO;

    @Resource
    private ILockerBoxDAO lockerBoxDAO;

    @Resource
    private ILockerManager lockerManager;

    @Resource
    private INotificationService notificationService;

    @Resource
    private ILockerService lockerService;

    @Resource
    private ManagedEventBus eventBus;

    @Override
    public Customer authorization(final String phoneNumber, final String fetchCode) {
        // All parcels are scanned in order, and the first match wins.
        List<Parcel> parcels = this.parcelDAO.queryAllParcels();

        Parcel parcel = null;
        for (Parcel temp : parcels) {
            // Parcels that are pending now, or are about to become pending, can never be
            // collected.
            if (temp.getStatus() == ParcelStatus.Pending || temp.getNextStatus() == ParcelStatus.Pending) {
                continue;
            }

            // A '+' is put in front of the stored number, and parsing uses no default region, so
            // the number must parse in international form.
            String tempPhoneNumber = "+" + temp.getCustomerPhone();

            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber parsedNumber;
            try {
                parsedNumber = phoneUtil.parse(tempPhoneNumber, null);
                // the entered number is matched against the first eight digits of the national number
                String nationalNumber = Long.toString(parsedNumber.getNationalNumber());
                // Example: stored 447911123456 becomes +447911123456, whose national number is
                // 7911123456. Its first eight digits are 79111234, and the entered number must
                // equal exactly that. Long.toString drops any leading zero. National numbers
                // shorter than eight digits never match, and the fetch code must also be equal.
                if (nationalNumber.length() < 8 || !nationalNumber.substring(0, 8).equals(phoneNumber)
                        || !fetchCode.equals(temp.getFetchCode())) {
                    continue;
                }
                parcel = temp;
            } catch (NumberParseException e) {
                // A stored number that cannot be parsed is logged and skipped, and the search goes
                // on.
                LOGGER.error(e.getMessage(), e);
                continue;
            }
            // The break is reached only once a parcel has matched.
            break;
        }

        if (null == parcel) {
            return null;
        }

        // Only parcels sitting in a box (delivered, expired or reminded) can be collected, and
        // only if collection is not already recorded as the next status.
        if ((parcel.getStatus() == ParcelStatus.DeliveredToLocker || parcel.getStatus() == ParcelStatus.StorageTimeExceeded || parcel.getStatus() == ParcelStatus.PickupReminder)
                && parcel.getNextStatus() != ParcelStatus.CollectedByRecipient) {
            LockerBox lockerBox = this.lockerBoxDAO.findLockerBoxByParcelId(parcel.getId());
            // The credentials matched, but no box holds the parcel, so login is refused.
            if (null == lockerBox) {
                LOGGER.warn("The phone number and fetch code is correct, but can not find any parcel in table tb_locker_box");
                return null;
            }
            final Customer customer = new Customer();
            // The Customer keeps the entered digits as username and the fetch code as password.
            customer.setUsername(phoneNumber);
            customer.setPassword(fetchCode);
            customer.setLockerBox(lockerBox);
            customer.setParcelId(parcel.getId());
            customer.setReference(parcel.getReference());

            return customer;
        }

        // Any other status, or a next status already set to CollectedByRecipient, ends here with
        // this same message.
        LOGGER.warn("parcel id:" + parcel.getId() + ".Parcel status:" + parcel.getStatus() + ". The parcel had been collected!");
        return null;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public LockerBox collectParcel(Customer customer) throws ServiceException, BoxOpenedException, LockerHardwareException {
        String parcelId = customer.getParcelId();
        LockerBox box = customer.getLockerBox();
        // The session's box object is marked empty and open, and its parcel id is cleared, before
        // it is saved.
        box.setBoxStatus(LockerBoxStatus.Empty);
        box.setDoorStatus(LockerDoorStatus.Opened);
        box.setParcelId("");


        // A new Parcel holding only the id and the next status is written.
        Parcel parcel = new Parcel();
        parcel.setId(parcelId);
        parcel.setNextStatus(ParcelStatus.CollectedByRecipient);
        // Both records are written before the door is opened, so if openBox throws they already
        // show the parcel as collected.
        this.parcelDAO.updateParcel(parcel);

        this.lockerBoxDAO.updateLocker(box);

        this.lockerManager.openBox(box, new LockerBoxClosedListener(this.eventBus, this.notificationService, box));

        LOGGER.info("The user({}) collect parcel. The parcel location is bay: {}, box: {}",
                customer.getUsername(), box.getBayNum(), box.getBoxNum());

        // The returned copy shows only location and size.
        LockerBox temp = new LockerBox();
        temp.setBayNum(box.getBayNum());
        temp.setBoxNum(box.getBoxNum());
        temp.setSize(box.getSize());

        return temp;
    }

    @Override
    public LockerBox reopen(Customer customer) throws ServiceException, BoxOpenedException, LockerHardwareException {
        LockerBox box = customer.getLockerBox();
        // Reopening changes only the door status; the box status and parcel are not touched.
        box.setDoorStatus(LockerDoorStatus.Opened);
        this.lockerBoxDAO.updateLocker(box);
        this.lockerManager.openBox(box, new LockerBoxClosedListener(this.eventBus, this.notificationService, box));

        LockerBox temp = new LockerBox();
        temp.setBayNum(box.getBayNum());
        temp.setBoxNum(box.getBoxNum());
        temp.setSize(box.getSize());

        return temp;
    }

    @Override
    public void reportOpenDoorError(Customer customer) {
        LockerBox box = customer.getLockerBox();
        String parcelId = customer.getParcelId();

        Parcel parcel = this.parcelDAO.findParcel(parcelId);
        // A new box record is written that keeps the parcel id and stays Full, because the
        // customer never got the parcel out. The door is marked Error and pendingUpdate is set.
        LockerBox temp = new LockerBox();
        temp.setBayNum(box.getBayNum());
        temp.setBoxNum(box.getBoxNum());
        temp.setParcelId(parcelId);
        temp.setBoxStatus(LockerBoxStatus.Full);
        temp.setDoorStatus(LockerDoorStatus.Error);
        temp.setPendingUpdate(true);

        // The parcel is set to become Pending with the customer-caused reason, taking it out of
        // authorization's matches.
        parcel.setNextStatus(ParcelStatus.Pending);
        parcel.setPendingReason(PendingReason.PENDING_BY_CUSTOMER);
        this.parcelDAO.updateParcel(parcel);
        this.lockerBoxDAO.updateLocker(temp);

    }

    @Override
    public void reportCloseDoorError(Customer customer) {
        LockerBox box = customer.getLockerBox();
        // Only the door fault and pendingUpdate are written; the box's parcel and status are left
        // alone.
        LockerBox temp = new LockerBox();
        temp.setBayNum(box.getBayNum());
        temp.setBoxNum(box.getBoxNum());
        temp.setDoorStatus(LockerDoorStatus.Error);
        temp.setPendingUpdate(true);

        this.lockerBoxDAO.updateLocker(temp);
    }

    @Override
    public void printReceipt(Customer customer, String language) throws ParcelNotFoundException, BoxNotClosedException, ParcelStatusException, LockerHardwareException, InterruptedException {
        Parcel parcel = this.parcelDAO.findParcel(customer.getParcelId());
        if (null == parcel) {
            throw new ParcelNotFoundException(customer.getParcelId(), "parcel" + customer.getParcelId() + " not found");
        }

        LockerBox box = customer.getLockerBox();

        // The live door state comes from the hardware first; the box is then read again from the
        // database to see whether a fault was reported.
        LockerDoorStatus doorStatus = this.lockerManager.queryBoxDoorStatus(box);

        box = this.lockerBoxDAO.findLockerBoxByPrimaryKey(box.getBayNum(), box.getBoxNum());
        // A door already recorded as Error skips the closed-door check, so a receipt can still be
        // printed after a fault report.
        if (box.getDoorStatus() != LockerDoorStatus.Error) {
            if (doorStatus != LockerDoorStatus.Closed) {
                throw new BoxNotClosedException("pls close the door. The box location is bay:" + box.getBayNum() + ", box:" + box.getBoxNum());
            }

            // The closed state is saved before the parcel status is checked, so it is written even
            // when the call then fails with ParcelStatusException.
            LockerBox temp = new LockerBox();
            temp.setBayNum(box.getBayNum());
            temp.setBoxNum(box.getBoxNum());
            temp.setDoorStatus(LockerDoorStatus.Closed);
            this.lockerBoxDAO.updateLocker(temp);
        }

        // A receipt is printed only when the parcel's next status is CollectedByRecipient; every
        // other status throws.
        if (parcel.getNextStatus() == ParcelStatus.CollectedByRecipient) {
            this.lockerService.printReceipt(customer, language);
            return;
        }

        throw new ParcelStatusException("The parcel had not been collected! Disable print receipt");
    }
}
