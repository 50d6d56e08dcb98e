/*
 * Lets a courier collect parcels whose storage time has run out, and records the courier's report
 * of a door fault during that collect. collectParcel persists the box as Empty and the parcel as
 * InTransitBackToSortingCenter before it opens the door. It then keeps the box, parcel and courier
 * in thread-local fields. The two report methods work only after a collectParcel on the same
 * thread, and they rewrite the box record from that saved state.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.fenmera.elocker.console.core.LockerBoxClosedListener;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.service.ICourierCollectService;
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
public class CourierCollectServiceImpl implements ICourierCollectService
{
    private static final Logger LOG = LoggerFactory.getLogger(CourierCollectServiceImpl.class);

    @Resource
    private IParcelDAO          parcelDAO;

    @Resource
    private ILockerBoxDAO       lockerBoxDAO;

    @Resource
    private ILockerManager      lockerManager;

    @Resource
    private INotificationService notificationService;

    @Resource
    private ManagedEventBus eventBus;

    /**
     * Per-thread record of the last collect, set by collectParcel and read by both report methods.
     * Because the bean is a Spring singleton, a thread-local keeps one request thread's collect
     * apart from another thread's.
     */
    private ThreadLocal<LockerBox> openedBox       = new ThreadLocal<>();
    private ThreadLocal<Parcel>    collectedParcel = new ThreadLocal<>();
    private ThreadLocal<Courier>   collectingCourier = new ThreadLocal<>();

    @Override
    public LockerBox collectParcel(Courier courier, String parcelId) throws LockerHardwareException,
                                                                    BoxOpenedException, ParcelNotFoundException
    {
        // A collect that fails leaves no box and parcel for the error reports below.
        openedBox.remove();
        collectedParcel.remove();
        // Only parcels of the courier's company that are in StorageTimeExceeded are candidates.
        // Any other id, even one that exists, ends in ParcelNotFoundException.
        List<Parcel> parcels = parcelDAO.findParcels(courier.getCompanyId(),
                new ParcelStatus[] { ParcelStatus.StorageTimeExceeded });
        for (Parcel parcel : parcels)
        {
            if (parcel.getId().equals(parcelId))
            {
                LockerBox lockerBox = lockerBoxDAO.findLockerBoxByParcelId(parcelId);

                // The box and the parcel are persisted as collected before the door opens, so
                // these records stay changed if openBox throws.
                lockerBox.setBoxStatus(LockerBoxStatus.Empty);
                lockerBox.setParcelId("");

                parcel.setNextStatus(ParcelStatus.InTransitBackToSortingCenter);

                lockerBoxDAO.updateLocker(lockerBox);
                parcelDAO.updateParcel(parcel);

                // The state is saved before openBox so that a report method can still locate the
                // box and parcel when opening throws.
                openedBox.set(lockerBox);
                collectedParcel.set(parcel);
                collectingCourier.set(courier);

                lockerManager.openBox(lockerBox,
                        new LockerBoxClosedListener(eventBus, notificationService, lockerBox));

                // The caller gets a copy holding only the bay, the box number and the size, with
                // no parcel id or status.
                LockerBox box = new LockerBox();
                box.setBayNum(lockerBox.getBayNum());
                box.setBoxNum(lockerBox.getBoxNum());
                box.setSize(lockerBox.getSize());

                // The parcel is tracked in the courier's expired map under its id. The open-door
                // report moves it from there to pendencies.
                courier.getExpired().put(parcelId, parcel);

                return box;
            }
        }

        throw new ParcelNotFoundException(parcelId, "Parcel:" + parcelId + " not found");
    }

    @Override
    public void reportCollectOpenDoorError(Courier courier) throws BoxNotFoundException
    {
        // This requires an earlier collectParcel by this courier on the same thread. The values
        // are not cleared afterwards.
        if (null != openedBox.get() && null != collectedParcel.get() && courier == collectingCourier.get())
        {
            LOG.warn("the courier{} report error(collect parcel and open door). The box location is bayNum:{}, boxNum:{}",
                     courier.getUsername(), openedBox.get().getBayNum(), openedBox.get().getBoxNum());

            // Writes a partial box record that undoes the Empty state set by collectParcel. The
            // box is Full again, holds the parcel id, has door status Error and is flagged for a
            // pending update.
            LockerBox temp = new LockerBox();
            temp.setBayNum(openedBox.get().getBayNum());
            temp.setBoxNum(openedBox.get().getBoxNum());
            temp.setBoxStatus(LockerBoxStatus.Full);
            temp.setDoorStatus(LockerDoorStatus.Error);
            temp.setParcelId(collectedParcel.get().getId());
            temp.setPendingUpdate(true);

            // The parcel's next status changes from InTransitBackToSortingCenter to Pending, with
            // the courier recorded as operator.
            Parcel parcel = collectedParcel.get();
            parcel.setNextStatus(ParcelStatus.Pending);
            parcel.setPendingReason(PendingReason.PENDING_BY_COURIER_COLLECTED_CAUSE_BY_OPENED);
            parcel.setOperator(courier.getUsername());

            lockerBoxDAO.updateLocker(temp);
            parcelDAO.updateParcel(parcel);

            courier.getExpired().remove(parcel.getId());
            courier.getPendencies().put(parcel.getId(), parcel);
        } else
        {
            throw new BoxNotFoundException("don't collect parcel before reporting error");
        }

    }

    @Override
    public void reportCollectCloseDoorError(Courier courier) throws BoxNotFoundException
    {
        // Same precondition as the open-door report: an earlier collect on this thread by the same
        // Courier instance.
        if (null != openedBox.get() && null != collectedParcel.get() && courier == collectingCourier.get())
        {
            LOG.warn("the courier{} report error(collect parcel and close door). The box location is bayNum:{}, boxNum:{}",
                     courier.getUsername(), openedBox.get().getBayNum(), openedBox.get().getBoxNum());
            // The box stays Empty with door status Error. The parcel keeps its collected state,
            // and the courier's maps are left untouched.
            LockerBox temp = new LockerBox();
            temp.setBayNum(openedBox.get().getBayNum());
            temp.setBoxNum(openedBox.get().getBoxNum());
            temp.setBoxStatus(LockerBoxStatus.Empty);
            temp.setDoorStatus(LockerDoorStatus.Error);
            temp.setPendingUpdate(true);
            lockerBoxDAO.updateLocker(temp);
        } else
        {
            throw new BoxNotFoundException("don't collect parcel before reporting error");
        }
    }

}
