/*
 * Moves locker data between the local DAOs, the cloud REST wrapper and AWS IoT. The bean is lazy
 * and prototype-scoped; each instance gets its device, locker state and stage through the
 * constructor, and its DAOs and services by injection. Server data flows in through
 * syncServerParcel2Local and syncServerBox2Local. Local data flows out through
 * syncLocalParcel2Server over REST and syncLockerStatus2Server over MQTT. handlerShadow turns a
 * shadow's desired reservations into reserved boxes and publishes a confirmation. Every method
 * reads lockerState.getLocker(), and the MQTT paths need a non-null device.
 */
package com.fenmera.elocker.console.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.services.iot.client.AWSIotDevice;
import com.amazonaws.services.iot.client.AWSIotException;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.amazonaws.services.iot.client.AWSIotTimeoutException;
import com.amazonaws.services.iot.client.core.AbstractAwsIotClient;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.model.LockerShadowState;
import com.fenmera.elocker.console.core.model.LockerState;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.model.ParcelDTO;
import com.fenmera.elocker.console.core.rest.service.LockerCloudServiceWrapper;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = "prototype")
@Lazy
public class SyncLockerHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(SyncLockerHandler.class);
    @Value("${sdk.version}")
    private String version;
    @Resource
    private ILockerBoxDAO lockerBoxDAO;
    @Resource
    private IParcelDAO parcelDAO;
    @Resource
    private LockerCloudServiceWrapper lockerCloudService;
    @Resource
    private ILockerManager lockerManager;
    private AWSIotDevice device;
    private AbstractAwsIotClient client;
    private LockerState lockerState;
    private String stage;

    /**
     * With a null device, client also stays null, so syncLockerStatus2Server and handlerShadow's
     * confirmation need a device to have been given.
     */
    public SyncLockerHandler(AWSIotDevice device, LockerState lockerState, String stage) {
        if (null != device) {
            this.device = device;
            this.client = this.device.getClient();
        }
        this.lockerState = lockerState;
        this.stage = stage;
    }

    /**
     * Refreshes local parcels from the cloud. Ids come from the parcels held in local boxes, and
     * the server copies replace the local parcel table.
     */
    public void syncServerParcel2Local() {
        List<LockerBox> boxes = lockerBoxDAO.queryAllBoxes();
        List<String> parcelIds = new ArrayList<>();
        boxes.forEach(lockerBox -> {
            if (null != lockerBox.getParcelId()) {
                parcelIds.add(lockerBox.getParcelId());
            }
        });
        // Skips the cloud call when no box holds a parcel, since parcelsInfo needs a non-empty
        // list. parcelsInfo returns null when the request fails; the local parcels are then kept.
        List<Parcel> list = parcelIds.size() > 0 ? lockerCloudService.parcelsInfo(parcelIds) : new ArrayList<>();
        if (null == list) {
            return;
        }
        parcelDAO.clearParcels();
        List<Parcel> pendingParcels = parcelDAO.findPendingUpdateParcels(null);
        // When no box held a parcel, the table is cleared and nothing is inserted.
        if (parcelIds.size() > 0) {
            List<Parcel> insertList = new ArrayList<>();
            // A server parcel is skipped when its id matches any parcel still pending upload.
            // Otherwise the cloud copy would overwrite a local status change not yet sent.
            list.forEach(parcel -> {
                boolean insert = true;
                for (int i = 0; i < pendingParcels.size(); i++) {
                    if (pendingParcels.get(i).getId().equals(parcel.getId())) {
                        insert = false;
                        break;
                    }
                }
                if (insert) {
                    insertList.add(parcel);
                }
            });
            parcelDAO.batchInsertParcels(insertList);
        }
    }

    /**
     * Compares server and local boxes by the (bayNum, boxNum) pair. Example: server {(1,1),(1,2)}
     * against local {(1,2) pending, (1,3)} gives insert (1,1), no update since (1,2) is pending,
     * and delete (1,3).
     */
    public void syncServerBox2Local() {
        // listLockerBoxes returns null when the request fails; the local boxes then stay as they are.
        List<LockerBox> serverList = lockerCloudService.listLockerBoxes(lockerState.getLocker().getId());
        if (null == serverList) {
            return;
        }
        List<LockerBox> dbList = lockerBoxDAO.queryAllBoxes();
        List<LockerBox> updateList = new ArrayList<>();
        List<LockerBox> insertList = new ArrayList<>();
        List<LockerBox> deleteList = new ArrayList<>();
        serverList.forEach(serverBox -> {
            AtomicBoolean insert = new AtomicBoolean(true);
            for (LockerBox dbBox : dbList) {
                if (serverBox.getBoxNum() == dbBox.getBoxNum() && serverBox.getBayNum() == dbBox.getBayNum()) {
                    insert.set(false);
                    if (!dbBox.isPendingUpdate()) {
                        // The server copy replaces the local row. Boxes with pendingUpdate set are
                        // left alone so their local change can still be reported.
                        updateList.add(serverBox);
                    }
                    break;
                }
            }
            if (insert.get()) {
                insertList.add(serverBox);
            }
        });
        dbList.forEach(dbBox -> {
            AtomicBoolean delete = new AtomicBoolean(true);
            for (LockerBox serverBox : serverList) {
                if (serverBox.getBoxNum() == dbBox.getBoxNum() && serverBox.getBayNum() == dbBox.getBayNum()) {
                    delete.set(false);
                    break;
                }
            }
            if (delete.get()) {
                deleteList.add(dbBox);
            }
        });
        // Inserts, updates and deletes run as three separate batches in this order. The three
        // lists never share a key pair.
        lockerBoxDAO.batchInsertBoxes(insertList);
        lockerBoxDAO.batchUpdateBoxes(updateList);
        lockerBoxDAO.batchDeleteBoxes(deleteList);

    }

    /**
     * Uploads each parcel of the company that has a pending change. On success, the box and parcel
     * rows are brought in line with the status the server returns. A failed request gives null, so
     * that parcel stays pending and is retried on the next run.
     */
    public void syncLocalParcel2Server(String companyId) {
        LOGGER.info("start updating parcel status to locker cloud.....");
        List<Parcel> parcels = parcelDAO.findPendingUpdateParcels(companyId);
        String lockerId = lockerState.getLocker().getId();
        parcels.forEach(parcel -> {
            LockerBox box = lockerBoxDAO.findLockerBoxByParcelId(parcel.getId());
            LOGGER.info("parcel:{} updating, parcel next status is {}", parcel.getId(), parcel.getNextStatus());
            // Only these fields are sent, and the status field carries the parcel's nextStatus
            // rather than its current status.
            Parcel o = new Parcel();
            o.setId(parcel.getId());
            o.setFetchCode(parcel.getFetchCode());
            o.setStatus(parcel.getNextStatus());
            o.setCustomerPhone(parcel.getCustomerPhone());
            o.setPendingReason(parcel.getPendingReason());
            // The operator argument is passed as null. box may be null when no box holds this
            // parcel, and it is handed to ParcelDTO as is.
            o = lockerCloudService.updateParcel(null, parcel.getId(), new ParcelDTO(o, lockerId, box));
            if (null != o) {
                // Box status follows the server's answer. DeliveredToLocker marks the box Full.
                // CollectedByRecipient or InTransitBackToSortingCenter empties the box and sets
                // its parcelId to an empty string, not null.
                if (ParcelStatus.DeliveredToLocker == o.getStatus()) {
                    if (null != box) {
                        box.setBoxStatus(LockerBoxStatus.Full);
                    }
                } else if ((ParcelStatus.CollectedByRecipient == o.getStatus() || ParcelStatus.InTransitBackToSortingCenter == o.getStatus()) && null != box) {
                    box.setParcelId("");
                    box.setBoxStatus(LockerBoxStatus.Empty);
                }
                if (null != box) {
                    box.setPendingUpdate(false);
                    lockerBoxDAO.updateLocker(box);
                }
                // The server's status becomes the current one, and clearing nextStatus takes the
                // parcel out of the pending set.
                parcel.setStatus(o.getStatus());
                parcel.setNextStatus(null);
                parcelDAO.updateParcel(parcel);
            }
        });
        LOGGER.info("update parcel status successfully....");
    }

    /**
     * 上传系统状态，不包含boxId
     */
    public void syncLockerStatus2Server() throws AWSIotException, InterruptedException {
        // Reports one entry per local box that the hardware also returned, matched by bay and box
        // number. A locally recorded Error door status takes precedence over the hardware reading,
        // and any reserved parcel id is included.
        try {
            Map<String, Object> statusMap = new HashMap<>(3);
            List<com.fenmera.elocker.console.hardware.LockerBox> boxes = null;
            List<LockerBox> dbBoxes = lockerBoxDAO.queryAllBoxes();
            boxes = lockerManager.queryAllDoorStatus();
            List<LockerBox> reportedBoxes = new ArrayList<>(dbBoxes.size());
            for (LockerBox storeBox : dbBoxes) {
                for (com.fenmera.elocker.console.hardware.LockerBox query : boxes) {
                    if (query.getBayNum() == storeBox.getBayNum() && query.getBoxNum() == storeBox.getBoxNum()) {
                        LockerBox temp = new LockerBox();
                        temp.setBayNum(query.getBayNum());
                        temp.setBoxNum(query.getBoxNum());
                        if (storeBox.getDoorStatus() == LockerDoorStatus.Error) {
                            temp.setDoorStatus(LockerDoorStatus.Error);
                        } else {
                            temp.setDoorStatus(query.getDoorStatus());
                        }
                        if (null != storeBox.getReservedParcel()) {
                            temp.setReservedParcel(storeBox.getReservedParcel());
                        }
                        reportedBoxes.add(temp);
                        break;
                    }
                }
            }
            statusMap.put("profile", lockerState.getLocker().getLockerProfile());
            statusMap.put("printerStatus", lockerManager.printerStatus());
            statusMap.put("boxes", reportedBoxes);
            statusMap.put("version", this.version);
            // Example: stage "dev" and locker id "L1" give the topic "locker/dev/L1/status".
            String topic = "locker/" + this.stage + "/" + lockerState.getLocker().getId() + "/status";
            // Publishes with QoS 1 and a 30000 ms timeout. If it times out, the exception skips
            // the pendingUpdate reset below.
            client.publish(topic, AWSIotQos.QOS1, JSONObject.toJSONString(statusMap), 30000);
            // Runs only after a successful publish. Each local box, including any not reported, is
            // written back as a new object that carries only its bay and box numbers and
            // pendingUpdate false.
            dbBoxes.forEach(lockerBox -> {
                LockerBox temp = new LockerBox();
                temp.setBayNum(lockerBox.getBayNum());
                temp.setBoxNum(lockerBox.getBoxNum());
                temp.setPendingUpdate(false);
                lockerBoxDAO.updateLocker(temp);
            });
        } catch (AWSIotTimeoutException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (LockerHardwareException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Parses the shadow's desired JSON and acts only when it lists reserved parcels. Candidate
     * boxes must not be in door Error, must hold no reservation, and must be Empty. Each parcel
     * gets the first matching box of its size, or of a bigger one, and that box leaves the
     * candidate set so no box is given twice. Parcels left without a box are simply left out of
     * the reservation set.
     */
    public void handlerShadow(String desired) {
        LockerShadowState.ThingShadowDesiredNode desiredNode = JSONObject.parseObject(desired, LockerShadowState.ThingShadowDesiredNode.class);
        if (null != desiredNode.getReservedParcels()) {
            String ticketId = desiredNode.getTicketId();
            Set<LockerBox> emptyBoxes = lockerBoxDAO.queryAllBoxes().stream().filter(o -> {
                return LockerDoorStatus.Error != o.getDoorStatus() && null == o.getReservedParcel() && LockerBoxStatus.Empty == o.getBoxStatus();
            }).collect(Collectors.toSet());
            Map<String, String> reservedMap = desiredNode.getReservedParcels();
            Map<String, Object> result = new HashMap<>();
            List<LockerBox> reservedBoxes = new ArrayList<>();
            // The "release" set is always sent empty. "reservation" collects the ids that got a
            // box, and ticketId echoes the request.
            result.put("reservation", new HashSet<String>());
            result.put("release", new HashSet<String>());
            result.put("ticketId", ticketId);
            if (null != reservedMap) {
                reservedMap.forEach((parcelId, size) -> {
                    LockerBox box = matchBox(LockerBoxSize.parse(size), emptyBoxes);
                    if (null != box) {
                        box.setReservedParcel(parcelId);
                        box.setPendingUpdate(true);
                        ((HashSet) result.get("reservation")).add(parcelId);
                        reservedBoxes.add(box);
                        emptyBoxes.remove(box);
                    }
                });
                // Only the boxes reserved in this pass are written, with pendingUpdate set so the
                // next status sync reports them.
                lockerBoxDAO.batchUpdateBoxes(reservedBoxes);
            }
            // Runs whenever reservedParcels was present, even if no box was reserved, so the
            // shadow is always cleared and answered.
            clearShadowAndPubConfirm(result);
        }
    }

    /**
     * Deletes the device shadow, then publishes the confirmation to the locker's reservation
     * topic, each with a 30000 ms timeout. If the delete fails, the publish is skipped. Errors are
     * logged, not rethrown.
     */
    private void clearShadowAndPubConfirm(Map<String, Object> confirm) {
        try {
            device.delete(30000);
            String topic = "locker/" + stage + "/" + lockerState.getLocker().getId() + "/reservation";
            client.publish(topic, JSON.toJSONString(confirm), 30000);
            LOGGER.debug("done");
        } catch (AWSIotException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (AWSIotTimeoutException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Takes the first box in the set whose size id equals the requested one. If none fits, it
     * recurses with findBiggerSize until that returns null. Example: a request for a size with no
     * free box but a free next-bigger box returns the bigger box. Since the set comes from
     * Collectors.toSet, the order among equal-sized boxes is not defined.
     */
    private LockerBox matchBox(LockerBoxSize size, Set<LockerBox> availableBoxes) {
        LockerBox resultBox = null;
        for (LockerBox lockerBox : availableBoxes) {
            if (lockerBox.getSize().getId().equals(size.getId())) {
                resultBox = lockerBox;
                break;
            }
        }
        if (null == resultBox) {
            size = LockerBoxSize.findBiggerSize(size);
            if (null == size) {
                return null;
            }
            return matchBox(size, availableBoxes);
        }
        return resultBox;
    }
}
