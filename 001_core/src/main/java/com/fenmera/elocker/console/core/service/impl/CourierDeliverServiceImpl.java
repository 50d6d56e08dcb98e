/*
 * Places a courier's parcel into a locker box and handles door faults reported during delivery.
 * deliverParcel(courier, id) checks the parcel, taking it from the cloud service and storing it
 * locally if it is unknown here, then passes it to the protected deliverParcel. That method picks
 * a box, persists the box and parcel, and opens the door. The thread-local openedBox holds the
 * last box opened on this thread, for reopenBox and the error reports. reportedError allows one
 * automatic move to another box per delivery before the parcel is marked Pending.
 * deliverBiggerParcel frees the current box and delivers again at the next bigger size.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.fenmera.elocker.console.core.LockerBoxClosedListener;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import com.fenmera.elocker.console.core.exception.BelongToLockerException;
import com.fenmera.elocker.console.core.exception.BiggerBoxNotFoundException;
import com.fenmera.elocker.console.core.exception.BoxNotClosedException;
import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.exception.DeliveryRepeatingException;
import com.fenmera.elocker.console.core.exception.ParcelNotFoundException;
import com.fenmera.elocker.console.core.exception.ParcelStatusException;
import com.fenmera.elocker.console.core.exception.ServiceException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.rest.service.LockerCloudServiceWrapper;
import com.fenmera.elocker.console.core.service.ICourierDeliverService;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.util.RandomUtil;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;
import com.fenmera.elocker.console.notification.INotificationService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class CourierDeliverServiceImpl implements ICourierDeliverService
{
    private static final transient Logger LOG = LoggerFactory.getLogger(CourierDeliverServiceImpl.class);


    @Resource
    private IParcelDAO  parcelDAO;

    @Resource
    private ILockerService lockerService;

    @Resource
    private LockerCloudServiceWrapper lockerCloudService;

    @Resource
    private ILockerBoxDAO               lockerBoxDAO;

    @Resource
    private ILockerManager              lockerManager;

    @Resource
    private INotificationService          notificationService;

    @Resource
    private ManagedEventBus eventBus;

    /**
     * openedBox is set by the protected deliverParcel when it finds a box, and removed when it
     * finds none. reportedError holds the id of a parcel already moved after one error report; the
     * public deliverParcel resets it.
     */
    private ThreadLocal<LockerBox> openedBox      = new ThreadLocal<>();
    private ThreadLocal<String>    reportedError  = new ThreadLocal<>();

    @Override
    public LockerBox deliverParcel(Courier courier, String parcelId) throws Exception
    {
        String companyId = courier.getCompanyId();
        // Any StorageTimeExceeded parcel of the courier's company blocks every delivery until it
        // is collected.
        List<Parcel> parcels = parcelDAO.findParcels(companyId, new ParcelStatus[] { ParcelStatus.StorageTimeExceeded });
        if (parcels.size() > 0)
        {
            throw new ServiceException("pls collect all expired and canceled parcel,before deliver parcel");
        }
        // A box that already holds this parcel id means the parcel was delivered before.
        LockerBox box = lockerBoxDAO.findLockerBoxByParcelId(parcelId);
        if(box != null){
            throw new DeliveryRepeatingException("can't deliver parcel:"+ parcelId+" repeating");
        }
        String lockerId = lockerService.getLockerState().getLocker().getId();
        // An unknown parcel is fetched from the cloud service. Its first result must name this
        // locker and be InTransitToLocker before it is inserted locally.
        Parcel parcel = parcelDAO.findParcel(parcelId);
        if(null == parcel){
            List<String> parcelIds = new ArrayList<String>(1);
            parcelIds.add(parcelId);
            parcels = lockerCloudService.parcelsInfo(parcelIds);
            if(null == parcels || parcels.size() < 1){
                throw new ParcelNotFoundException(parcelId, "parcel:" + parcelId + " not found");
            }else{
                if(!lockerId.equals(parcels.get(0).getLockerId())){
                    throw new BelongToLockerException("parcel:" + parcelId +" don't belong to locker:" + lockerId);
                }
                if(parcels.get(0).getStatus() != ParcelStatus.InTransitToLocker){
                    throw new ParcelStatusException("the parcel status is not InTransitToLocker");
                }
                parcel = parcels.get(0);
                parcelDAO.insertParcel(parcel);
            }
        }else{
            // A local parcel must also have no next status set, which rules out one marked
            // Pending.
            if(parcel.getStatus() != ParcelStatus.InTransitToLocker || parcel.getNextStatus() != null){
                throw new ParcelStatusException("the parcel status is not InTransitToLocker");
            }
        }
        // Cleared so that the first error report after this delivery may move the parcel once.
        reportedError.set(null);
        // Targets the parcel's declared size and allows a hold box.
        return deliverParcel(courier, true, parcel, parcel.getSize(), null);
    }

    @Override
    public LockerBox deliverBiggerParcel(Courier courier, String parcelId) throws Exception
    {
        Parcel parcel = parcelDAO.findParcel(parcelId);
        if (null == parcel)
        {
            throw new ParcelNotFoundException(parcelId, "parcel:" + parcelId + " not found");
        }
         LockerBox box = lockerBoxDAO.findLockerBoxByParcelId(parcelId);

        if(null == box){
            throw new BoxNotFoundException("pls deliver parcel before choosing bigger box");
        }

        // A box whose stored door status is Error skips the hardware query. Any other box must
        // read Closed, or BoxNotClosedException gives its location.
        if(box.getDoorStatus() != LockerDoorStatus.Error){
            LockerDoorStatus doorStatus = lockerManager.queryBoxDoorStatus(box);

            if (doorStatus != LockerDoorStatus.Closed)
            {
                throw new BoxNotClosedException("pls close the door. The box location is bay:" + box.getBayNum()
                                                + ", box:" + box.getBoxNum());
            }
            box.setDoorStatus(LockerDoorStatus.Closed);
            box.setPendingUpdate(false);
        }
        // The old box is freed and persisted before the bigger size is looked up. If no bigger
        // size exists, the box stays Empty and BiggerBoxNotFoundException is thrown.
        box.setParcelId("");
        box.setBoxStatus(LockerBoxStatus.Empty);
        lockerBoxDAO.updateLocker(box);


        // A parcel whose actual size is unset falls back to its declared size as the base for the
        // next bigger size.
        LockerBoxSize actualSize = null == parcel.getActualSize() ? parcel.getSize() : parcel.getActualSize();

        LockerBoxSize newSize = LockerBoxSize.findBiggerSize(actualSize);
        if (null == newSize)
        {
            throw new BiggerBoxNotFoundException("can't find any bigger size box");
        }
        return deliverParcel(courier, false, parcel, newSize, null);
    }

    @Override
    public LockerBox reopenBox(Courier courier) throws LockerHardwareException, BoxOpenedException
    {
        // Returns null instead of throwing when nothing was opened on this thread.
        if (null == openedBox.get())
        {
            LOG.warn("pls deliver parcel before reopen box");
            return null;
        } else
        {
            LockerBox box = openedBox.get();

            LOG.info("courier:{} reopen box, the box location is bayNum:{}, boxNum:{}", courier.getUsername(),
                     box.getBayNum(), box.getBoxNum());

            // The reopen passes no close listener.
            lockerManager.openBox(openedBox.get(), null);

            return box;
        }
    }

    @Override
    public LockerBox reportDeliveryOpenDoorError(Courier courier) throws BoxNotFoundException,ParcelNotFoundException,LockerHardwareException,BoxOpenedException
    {
        if (null == openedBox.get())
        {
            LOG.warn("pls deliver parcel before reopen box");
            return null;
        }
        LockerBox box = openedBox.get();

        LOG.warn("the courier{} report error(collect parcel and open door). The box location is bayNum:{}, boxNum:{}",
                 courier.getUsername(), box.getBayNum(), box.getBoxNum());

        // Any failure to reopen is swallowed. Both paths call reportError with the same reason, so
        // the outcome does not depend on whether the door reopened.
        try
        {
            reopenBox(courier);
        } catch (Throwable e)
        {
            return reportError(courier, PendingReason.PENDING_BY_COURIER_DELIVERY_CAUSE_BY_OPENED);
        }

        return reportError(courier, PendingReason.PENDING_BY_COURIER_DELIVERY_CAUSE_BY_OPENED);
    }

    @Override
    public LockerBox reportDeliveryCloseDoorError(Courier courier) throws LockerHardwareException, BoxOpenedException,BoxNotFoundException,ParcelNotFoundException
    {
        if (null == openedBox.get())
        {
            LOG.warn("pls deliver parcel before reopen box");
            return null;
        }

        LockerBox box = openedBox.get();

        LOG.warn("the courier{} report error(collect parcel and close door). The box location is bayNum:{}, boxNum:{}",
                 courier.getUsername(), box.getBayNum(), box.getBoxNum());

        try
        {
            reopenBox(courier);
        } catch (Throwable e)
        {
            return reportError(courier, PendingReason.PENDING_BY_COURIER_DELIVERY_CAUSE_BY_CLOSED);
        }

        return reportError(courier, PendingReason.PENDING_BY_COURIER_DELIVERY_CAUSE_BY_CLOSED);
    }



    /**
     * Returns the first box of exactly parcelSize that is not excluded; exclusion compares bay and
     * box numbers. If none is found, it recurses with findBiggerSize. The result is therefore the
     * first free box of the smallest size at or above the target, or null once no bigger size
     * exists.
     */
    private LockerBox findBoxMatchParcel(List<LockerBox> lockerBoxes, LockerBoxSize parcelSize,
        List<LockerBox> excludeBoxes)
    {
        for (LockerBox box : lockerBoxes)
        {
            boolean contain = false;
            if (null != excludeBoxes)
            {
                for (LockerBox exclude : excludeBoxes)
                {
                    if (box.getBayNum() == exclude.getBayNum() && box.getBoxNum() == exclude.getBoxNum())
                    {
                        contain = true;
                        break;
                    }
                }
            }
            if (contain)
            {
                continue;
            }
            if (box.getSize() == parcelSize)
            {
                return box;
            }
        }

        LockerBoxSize newSize = LockerBoxSize.findBiggerSize(parcelSize);
        if (null == newSize)
        {
            return null;
        } else
        {
            return findBoxMatchParcel(lockerBoxes, newSize, excludeBoxes);
        }
    }

    /**
     * 将快递装箱
     * 
     * @param useHoldBox 是否使用hold箱
     * @param parcel 快递
     * @throws BoxOpenedException
     */
    protected LockerBox deliverParcel(Courier courier, boolean useHoldBox, Parcel parcel, LockerBoxSize targetSize,
        List<LockerBox> excludeBoxes) throws BoxOpenedException, LockerHardwareException
    {
        String companyId = courier.getCompanyId();

        LOG.info("courier deliver parcel " + parcel.getId());

        LockerBox box = null;

        // 1 是否使用hold箱
        if (useHoldBox)
        {
            // A hold box must equal the parcel's declared size, not targetSize, and has no
            // fallback to a bigger size.
            List<LockerBox> boxes = lockerBoxDAO.queryAvailableBoxes(companyId, LockerBoxStatus.Hold);

            if (!CollectionUtils.isEmpty(boxes))
            {
                for (LockerBox temp : boxes)
                {
                    if (temp.getSize() == parcel.getSize())
                    {
                        box = temp;
                        break;
                    }
                }
            }

        }

        // 2 找空箱
        if (null == box)
        {
            // Empty boxes are searched from targetSize upward, skipping the excluded boxes.
            box = findBoxMatchParcel(lockerBoxDAO.queryAvailableBoxes(companyId, LockerBoxStatus.Empty), targetSize,
                excludeBoxes);
        }

        // 3 没找到空箱，转为Pending状态
        if (null == box)
        {

            // With no box, the parcel turns Pending, moves from the courier's deliveries to
            // pendencies, and null is returned. No box is left open for reopen or the error reports.
            openedBox.remove();
            parcel.setNextStatus(ParcelStatus.Pending);
            parcel.setPendingReason(PendingReason.PENDING_BY_COURIER_DELIVERY_CAUSE_BY_NO_BOX);
            parcelDAO.updateParcel(parcel);

            courier.getDeliveries().remove(parcel.getId());
            courier.getPendencies().put(parcel.getId(), parcel);

            return box;
        }

        // 4 更新状况
        box.setParcelId(parcel.getId());
        box.setDoorStatus(LockerDoorStatus.Opened);
        box.setBoxStatus(LockerBoxStatus.Full);
        box.setPendingUpdate(true);

        parcel.setFetchCode(generateFetchCode());
        parcel.setNextStatus(ParcelStatus.DeliveredToLocker);
        parcel.setActualSize(box.getSize());

        parcelDAO.updateParcel(parcel);
        lockerBoxDAO.updateLocker(box);

        // 5 开门
        openedBox.set(box);

		lockerManager.openBox(box,
				new LockerBoxClosedListener(eventBus, notificationService, box));

        LOG.info("courier deliver parcel " + parcel.getId() + ", the box location is ({},{})", box.getBayNum(),
                 box.getBoxNum());

        // The caller gets a copy holding only the location and the size.
        LockerBox temp = new LockerBox();
        temp.setBayNum(box.getBayNum());
        temp.setBoxNum(box.getBoxNum());
        temp.setSize(box.getSize());

        // The delivery is tracked in the courier's deliveries map under the parcel id.
        courier.getDeliveries().put(parcel.getId(), parcel);

        return temp;
    }



    private LockerBox reportError(Courier courier, PendingReason reason) throws LockerHardwareException,BoxOpenedException,
                                                                         BoxNotFoundException,
                                                                         ParcelNotFoundException

    {

        // Callers ensure openedBox is set. The box is reread from the DAO by bay and box number,
        // and the parcel is found through the box's stored parcel id.
        LockerBox box = openedBox.get();
        box = lockerBoxDAO.findLockerBoxByPrimaryKey(box.getBayNum(), box.getBoxNum());
        if(null == box){
           throw new BoxNotFoundException("box not found");
        }

        String parcelId = box.getParcelId();
        Parcel parcel;
        if (null != parcelId && null != (parcel = parcelDAO.findParcel(parcelId)))
        {

            // The faulty box is saved as Empty with door status Error. It also goes into the
            // exclusion list, so a new delivery cannot pick it again.
            LockerBox temp = new LockerBox();
            temp.setBayNum(box.getBayNum());
            temp.setBoxNum(box.getBoxNum());
            temp.setParcelId("");
            temp.setBoxStatus(LockerBoxStatus.Empty);
            temp.setDoorStatus(LockerDoorStatus.Error);
            temp.setPendingUpdate(true);

            List<LockerBox> excludeBoxes = new ArrayList<>(1);
            excludeBoxes.add(temp);

            lockerBoxDAO.updateLocker(temp);

            // On the first report, the parcel is delivered again at its actual size into another
            // box. On a second report, it turns Pending and null is returned. Trace: delivery
            // opens box A; a report marks A as Error and opens box B; a second report marks B as
            // Error and makes the parcel Pending. If no other box is free, deliverParcel marks the
            // parcel Pending with the no-box reason instead.
            if(null == reportedError.get()){
                LockerBoxSize actualSize = null == parcel.getActualSize() ? parcel.getSize() : parcel.getActualSize();
                reportedError.set(parcelId);
                return deliverParcel(courier, false, parcel, actualSize, excludeBoxes);
            }else{
                parcel.setNextStatus(ParcelStatus.Pending);
                parcel.setPendingReason(reason);
                parcelDAO.updateParcel(parcel);
                courier.getDeliveries().remove(parcel.getId());
                courier.getPendencies().put(parcel.getId(), parcel);
                return null;
            }
        } else
        {
            throw new ParcelNotFoundException(parcelId, "parcel not found");
        }
    }

    /**
     * 随机生成取件码
     * 
     * @return 取件码
     */
    private String generateFetchCode()
    {
        // Draws from RandomUtil with bounds 100000 and 999999 and redraws while the decimal string
        // equals any stored fetch code. With no stored codes, the first draw is kept.
        List<String> fetchCodes = parcelDAO.queryAllFetchCode();
        RandomUtil fetchCodeRandom = new RandomUtil(100000, 999999, new SecureRandom());
        boolean doNext;
        Integer fetchCode;
        do
        {
            doNext = false;
            fetchCode = fetchCodeRandom.random();
            for (int i = 0; i < fetchCodes.size(); i++)
            {
                if (fetchCodes.get(i).equals(fetchCode.toString()))
                {
                    doNext = true;
                    break;
                }
                if (i + 1 == fetchCodes.size())
                {
                    doNext = false;
                }
            }
        } while (doNext);

        return fetchCode.toString();
    }
}
