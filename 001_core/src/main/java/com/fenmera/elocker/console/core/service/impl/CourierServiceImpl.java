/*
 * Runs a courier's session at the locker console. It checks the courier's credentials with the
 * cloud service and, on success, pulls boxes and parcels down to local storage. It then builds the
 * login view of open doors and expired parcels, lists usable boxes, moves parcels to pending,
 * prints receipts and pushes local parcel changes back on logout. courierLoginInfo may register a
 * closed-door listener on the shared event bus, and that listener removes itself once every door
 * seen open at login has closed. pendingParcel changes the maps held by the caller's Courier, so
 * that object carries state from one call to the next.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.google.common.eventbus.Subscribe;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.model.ParcelDTO;
import com.fenmera.elocker.console.core.rest.service.LockerCloudServiceWrapper;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.hardware.BoxClosedEvent;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.LockerManagerImpl;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;
import com.fenmera.elocker.console.notification.INotificationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class CourierServiceImpl implements ICourierService {

    private static final Logger LOG = LoggerFactory.getLogger(CourierServiceImpl.class);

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
    private LockerCloudServiceWrapper lockerCloudService;

    @Resource
    private ManagedEventBus eventBus;

    @Override
    @SuppressWarnings({"ConstantConditions"})
    public Courier courier(String username, String password) {
        // The request body holds only the password and this console's locker id; the username is
        // passed separately.
        Courier temp = new Courier();
        temp.setPassword(password);
        temp.setLockerId(lockerService.getLockerState().getLocker().getId());

        Courier courier = lockerCloudService.courierInfo(username, temp);

        // A null reply means the cloud service did not return a courier for this username.
        if (null == courier) {
            return null;
        }

        // The password is compared again against the one the cloud returned, so a reply whose
        // password is null is also rejected.
        if (!password.equals(courier.getPassword())) {
            return null;
        }

        // Boxes are synced before parcels, and only after both checks pass, so a failed login
        // leaves local data untouched.
        lockerService.syncServerBox2Local();
        lockerService.syncServerParcel2Local();
        return courier;
    }

    @Override
    public ICourierService.CourierLoginInfo courierLoginInfo(Courier courier) {
        final ICourierService.CourierLoginInfo loginInfo = new ICourierService.CourierLoginInfo();

        final List<LockerBox> boxes = this.lockerService.getBoxes();
        final String companyId = courier.getCompanyId();
        // The list holds the boxes the console currently records as open. The caller receives this
        // list, and the listener below also shrinks it.
        final List<LockerBox> openedBoxes = boxes.stream().filter(box -> box.getDoorStatus() == LockerDoorStatus.Opened).collect(Collectors.toList());
        if (openedBoxes.size() > 0) {
            // A listener is registered only when at least one door is open; otherwise there is
            // nothing to wait for.
            this.lockerManager.onBoxClosedEvent(new LockerManagerImpl.DefaultBoxClosedListener(this.eventBus) {

                @Subscribe
                public void onBoxClosedOnceEvent(BoxClosedEvent event) {

                    // Each closed box is matched to an open box by bay and box number. Only the
                    // first match is removed, and the break ends the loop, so removing by index is
                    // sound.
                    event.list.forEach(lockerBox -> {
                        for (int i = 0; i < openedBoxes.size(); i++) {
                            LockerBox openedBox = openedBoxes.get(i);
                            if (Objects.equals(openedBox.getBayNum(), lockerBox.getBayNum()) && Objects.equals(openedBox.getBoxNum(), lockerBox.getBoxNum())) {
                                openedBoxes.remove(i);
                                break;
                            }
                        }
                    });

                    // Every close event is broadcast, even one for boxes that were not in the
                    // opened list.
                    CourierServiceImpl.this.notificationService.broadcast("boxClosed", event.list);
                    if (openedBoxes.size() == 0) {
                        // The listener removes itself only once all doors open at login have
                        // closed; if one never closes, it stays registered.
                        CourierServiceImpl.this.eventBus.unregister(this);
                    }
                }
            });
        }

        // Only this company's parcels whose storage time has run out are fetched.
        List<Parcel> parcels = this.parcelDAO.findParcels(companyId, new ParcelStatus[]{ParcelStatus.StorageTimeExceeded});
        List<ParcelDTO> collectedParcels = new ArrayList<>(parcels.size());

        // Boxes drive the output order, and each box contributes at most its first matching
        // parcel. Example: box A holds p1 and box B is empty, with parcels [p1, p2]; this yields
        // one entry, p1 with A's bay, box and size. p2 is dropped because no box holds it.
        boxes.forEach(box -> {
            for (Parcel parcel : parcels) {
                if (!parcel.getId().equals(box.getParcelId())) {
                    continue;
                }

                // The copy carries only the location and size, so no other box fields reach the
                // courier.
                LockerBox temp = new LockerBox();
                temp.setBayNum(box.getBayNum());
                temp.setBoxNum(box.getBoxNum());
                temp.setSize(box.getSize());
                // The customer's phone and fetch code are cleared on the parcel object before it
                // goes to the courier.
                parcel.setCustomerPhone(null);
                parcel.setFetchCode(null);
                collectedParcels.add(new ParcelDTO(parcel, null, temp));
                break;
            }
        });

        loginInfo.setOpenedBoxes(openedBoxes);
        loginInfo.setParcels(collectedParcels);
        return loginInfo;
    }

    @Override
    public List<LockerBox> availableBoxes(Courier courier) {
        // Boxes of the courier's company that are either Empty or on Hold.
        return this.lockerBoxDAO.queryAvailableBoxes(courier.getCompanyId(), LockerBoxStatus.Empty, LockerBoxStatus.Hold);
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    public void pendingParcel(Courier courier, String parcelId) throws ParcelNotFoundException, ParcelStatusException {
        Parcel parcel = this.parcelDAO.findParcel(parcelId);

        if (null == parcel) {
            throw new ParcelNotFoundException(parcelId, "parcel not found");
        }

        // Only the current status is checked here, so a parcel whose next status is already
        // Pending passes and is marked again.
        if (parcel.getStatus() == ParcelStatus.Pending) {
            throw new ParcelStatusException("the parcel:" + parcelId + " current status is Pending");
        }

        if (parcel.getNextStatus() == ParcelStatus.InTransitBackToSortingCenter) {
            throw new ParcelStatusException("the parcel:" + parcelId + " next status is InTransitBackToSortingCenter");
        }

        LockerBox box = this.lockerBoxDAO.findLockerBoxByParcelId(parcelId);
        // If a box holds the parcel, it is freed: its parcel id becomes an empty string and its
        // status Empty.
        if (null != box) {
            box.setParcelId("");
            box.setBoxStatus(LockerBoxStatus.Empty);
            this.lockerBoxDAO.updateLocker(box);
        }

        // Only the next status changes; the current status is left as it was.
        parcel.setNextStatus(ParcelStatus.Pending);
        // A reason already on the parcel is kept; the default applies only when none is set.
        if (parcel.getPendingReason() == null) {
            parcel.setPendingReason(PendingReason.PENDING_BY_COURIER_CAUSE_BY_UNKNOWN);
        }
        this.parcelDAO.updateParcel(parcel);

        // The parcel id moves out of the courier's deliveries and expired maps into pendencies,
        // stored under the same id.
        courier.getDeliveries().remove(parcelId);
        courier.getExpired().remove(parcelId);
        courier.getPendencies().put(parcelId, parcel);
    }

    @Override
    public void printReceipt(Courier courier) throws LockerHardwareException {
        this.lockerService.printReceipt(courier);
    }

    @Override
    public void logout(Courier courier) {
        try {
            // Any Exception from the upload is logged and swallowed, so logout never fails because
            // of a sync error.
            this.lockerService.syncLocalParcel2Server(null);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }
}
