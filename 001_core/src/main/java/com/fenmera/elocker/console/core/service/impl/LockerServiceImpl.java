/*
 * Connects the locker to the AWS IoT device shadow over MQTT, syncs boxes and parcels between the
 * local DAOs and the cloud service, downloads newer SDK files from S3, and drives the receipt
 * printer through hardware commands. initLockerState must run first, because activateThing and
 * every sync method read lockerState, and activateThing sets thingName, stage and newVersionTopic,
 * which the connection code needs. The client, device, deviceTopics and active fields are shared
 * by the connect, resubscribe and publish paths. Status and resubscribe calls reconnect by
 * themselves when the client is DISCONNECTED.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.iot.client.AWSIotConnectionStatus;
import com.amazonaws.services.iot.client.AWSIotDevice;
import com.amazonaws.services.iot.client.AWSIotException;
import com.amazonaws.services.iot.client.AWSIotMessage;
import com.amazonaws.services.iot.client.AWSIotMqttClient;
import com.amazonaws.services.iot.client.AWSIotQos;
import com.amazonaws.services.iot.client.AWSIotTimeoutException;
import com.amazonaws.services.iot.client.AWSIotTopic;
import com.amazonaws.services.iot.client.shadow.AwsIotDeviceCommandAckListener;
import com.amazonaws.services.iot.client.shadow.AwsIotDeviceCommandManager;
import com.amazonaws.services.iot.client.shadow.AwsIotDeviceDeltaListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.util.IOUtils;
import com.fenmera.elocker.console.core.dao.ICredentialDAO;
import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.dao.IProfileDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.Locker;
import com.fenmera.elocker.console.core.model.LockerAuthorization;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerCertificate;
import com.fenmera.elocker.console.core.model.LockerCredentials;
import com.fenmera.elocker.console.core.model.LockerProfile;
import com.fenmera.elocker.console.core.model.LockerState;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.model.ParcelDTO;
import com.fenmera.elocker.console.core.model.SdkVersion;
import com.fenmera.elocker.console.core.rest.service.LockerCloudServiceWrapper;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.service.SyncLockerHandler;
import com.fenmera.elocker.console.core.util.KeyUtil;
import com.fenmera.elocker.console.core.util.SpringContextUtil;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Resource;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that owns a single MQTT client at a time; destroy() disconnects it when the
 * context shuts down.
 */
@Service
public class LockerServiceImpl implements ILockerService, DisposableBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockerServiceImpl.class);

    /**
     * locker shadow mqtt client
     */
    private AWSIotMqttClient client;

    /**
     * locker shadow mqtt device
     */
    AWSIotDevice device;

    /**
     * Shadow and version topics recorded by connectThing; reSubscribeShadowTopic walks this list
     * and subscribes again to any topic the device does not report as ready. Until a connection
     * succeeds it is empty.
     */
    private List<String> deviceTopics = new ArrayList<>(10);

    /**
     * locker shadow thing name
     */
    private String thingName;

    /**
     * locker state bean
     */
    private LockerState lockerState;

    /**
     * the locker iot shadow thing activation status
     */
    private boolean active = false;

    /**
     * new version sdk topic
     */
    private String newVersionTopic;

    /**
     * aws  sdk env stage
     */
    private String stage;

    /**
     * Maps an SDK version to the time its download started. putIfAbsent on this map stops a second
     * thread from downloading the same version, and the entry is removed when the download ends,
     * so a later message can try again.
     */
    private Map<Integer, Date> downloadingMap = new ConcurrentHashMap<>();

    @Resource
    private LockerCloudServiceWrapper lockerCloudService;

    /**
     * Sent to the cloud service to look up this locker's authorization.
     */
    @Resource(name = "macAddress")
    private String macAddress;

    /**
     * Installed SDK version; only a strictly greater version from the cloud or the version topic
     * starts a download.
     */
    @Resource(name = "version")
    private Integer currentVersion;

    @Resource
    private ILockerBoxDAO lockerBoxDAO;

    @Resource
    private IParcelDAO parcelDAO;

    @Resource
    private IProfileDAO profileDAO;

    @Resource
    private ICredentialDAO credentialDAO;

    @Resource
    private ILockerManager lockerManager;

    /**
     * spring boot userHome path
     */
    @Value("${user.home}")
    private String userHome;

    /**
     * Serializes connectThing; a second caller waits up to 5 seconds for it and then gives up
     * without connecting.
     */
    private ReentrantLock connectingLock = new ReentrantLock();

    /**
     * Returns the stored boxes with door status overlaid from the hardware. Boxes are matched on
     * both box number and bay number; a stored Error status is kept even when the hardware reports
     * something else. For example, a stored box bay 1 box 2 that is Closed, with hardware saying
     * Open, is returned as Open.
     */
    @Override
    public List<LockerBox> getBoxes() {

        List<LockerBox> boxes = this.lockerBoxDAO.queryAllBoxes();
        try {
            // Door status is read from the hardware once, before the loop, and not once per box.
            List<com.fenmera.elocker.console.hardware.LockerBox> status = lockerManager.queryAllDoorStatus();
            if (null != boxes) {
                for (LockerBox box : boxes) {
                    for (com.fenmera.elocker.console.hardware.LockerBox temp : status) {
                        if (temp.getBoxNum().equals(box.getBoxNum()) && temp.getBayNum().equals(box.getBayNum())) {
                            // If the status is error, will not change it.
                            if (box.getDoorStatus() != LockerDoorStatus.Error)
                                box.setDoorStatus(temp.getDoorStatus());
                            // Only the first hardware entry with matching numbers is applied.
                            break;
                        }
                    }
                }
            }


        } catch (LockerHardwareException e) {
            // If the hardware query fails, the boxes still come back, with their stored door
            // status untouched.
            LOGGER.error(e.getMessage(), e);
        }

        return boxes;
    }

    @Override
    public String getStage() {
        return stage;
    }

    /**
     * Copies only the bay and box numbers of each stored box into hardware-model boxes, with no
     * status filled in.
     */
    @Override
    public List<com.fenmera.elocker.console.hardware.LockerBox> getDryBoxes() {
        List<LockerBox> boxes = this.lockerBoxDAO.queryAllBoxes();
        List<com.fenmera.elocker.console.hardware.LockerBox> list = new ArrayList<>();
        boxes.forEach(lockerBox -> {
            com.fenmera.elocker.console.hardware.LockerBox box = new com.fenmera.elocker.console.hardware.LockerBox();
            box.setBayNum(lockerBox.getBayNum());
            box.setBoxNum(lockerBox.getBoxNum());
            list.add(box);
        });
        return list;
    }

    /**
     * Needs initLockerState to have stored a non-null Locker.
     */
    @Override
    public LockerProfile getShadowProfile() {
        return lockerState.getLocker().getLockerProfile();
    }

    /**
     * Reads the endpoint, thing name and certificate from lockerState and connects. The stage is
     * the second dash-separated part of the thing name: "x-dev-1" gives stage "dev" and version
     * topic "sdk/dev/version". The thing name must therefore contain a dash, and the locker,
     * authorization and certificate must all be non-null.
     */
    @Override
    public void activateThing() throws AWSIotException, InterruptedException {
        if (null == lockerState) {
            LOGGER.warn("before active iot thing, pls init LockerState");
            return;
        }

        String endpointAddress = lockerState.getLocker().getEndpointAddress();
        this.thingName = lockerState.getAuthorization().getThingName();
        this.stage = thingName.split("-")[1];
        this.newVersionTopic = "sdk/" + stage + "/version";
        LockerCertificate certificate = lockerState.getLockerCertificate();
        // Builds an in-memory key store from the PEM certificate and private key for the
        // mutual-TLS MQTT connection.
        KeyUtil.KeyStorePasswordPair pair = KeyUtil.getKeyStorePasswordPair(
                certificate.getCertificatePem(),
                certificate.getKeyPair().getPrivateKey());
        connectThing(endpointAddress, pair);
    }

    /**
     * While the connection is CONNECTING or RECONNECTING, only a warning is logged; a full
     * reconnect happens only on DISCONNECTED. When connected, each recorded topic that is not
     * ready gets a new listener of the right kind and is subscribed again.
     */
    @Override
    public void reSubscribeShadowTopic() throws AWSIotException, InterruptedException {
        AWSIotConnectionStatus connectionStatus = client.getConnectionStatus();
        if (connectionStatus != AWSIotConnectionStatus.CONNECTED) {
            LOGGER.warn("iot connection status is {}", connectionStatus);
            if (connectionStatus == AWSIotConnectionStatus.DISCONNECTED)
                activateThing();
        } else {
            try {
                List<String> list = deviceTopics;
                if (null != list) {
                    // The command manager tells which of the recorded topics is the shadow delta
                    // topic.
                    AwsIotDeviceCommandManager commandManager = device.getCommandManager();
                    for (String topic : list) {
                        if (device.isTopicReady(topic)) {
                            continue;
                        }
                        LOGGER.warn("Topic: {} in thing:{}, subscribe failed. The device will be activate again", topic, thingName);
                        AWSIotTopic topicListener;
                        // The delta listener reports its subscription result back to the device,
                        // so isTopicReady reflects it on the next pass.
                        if (commandManager.isDeltaTopic(topic)) {
                            topicListener = new AwsIotDeviceDeltaListener(topic, device.getShadowUpdateQos(), device) {
                                @Override
                                public void onSuccess() {
                                    LockerServiceImpl.this.device.onSubscriptionAck(this.topic, true);
                                }

                                @Override
                                public void onTimeout() {
                                    LOGGER.warn("Timeout when subscribing to device topic " + this.topic);
                                    LockerServiceImpl.this.device.onSubscriptionAck(this.topic, false);
                                }

                                @Override
                                public void onFailure() {
                                    LOGGER.warn("Failed to subscribe to device topic " + this.topic);
                                    LockerServiceImpl.this.device.onSubscriptionAck(this.topic, false);
                                }
                            };
                        } else if (newVersionTopic.equals(topic)) {
                            // The version topic gets the same listener as at connect time, so
                            // later SDK announcements still start downloads.
                            topicListener = newVersionTopic();
                        } else {
                            // The rest of the list holds the get, update and delete
                            // accepted/rejected topics, each handled by the SDK's command ack
                            // listener.
                            topicListener = new AwsIotDeviceCommandAckListener(topic, device.getMethodAckQos(), device);
                        }
                        // Blocks until the server acknowledges the subscription or the client's
                        // ack timeout runs out.
                        client.subscribe(topicListener, client.getServerAckTimeout());
                    }
                }
            } catch (AWSIotException e) {
                // The catch sits outside the loop, so a failed subscribe also skips the remaining
                // topics until the next call.
                LOGGER.error(e.getMessage(), e);
            }
        }

    }

    /**
     * Calls the cloud three times in a chain: authorization by MAC address, locker info by the
     * authorization's locker id, then the certificate by the locker's certificate id. A null at
     * any step leaves the later parts null, but lockerState is always replaced with a new object
     * holding whatever was obtained. Local credentials are rewritten only when an authorization
     * came back.
     */
    @Override
    public void initLockerState() {
        // get the locker authorization
        LockerAuthorization authorization = lockerCloudService.authorization(this.macAddress);
        // get the locker information
        Locker locker = null;
        // get the locker certificate
        LockerCertificate lockerCertificate = null;
        if (null != authorization) {
            locker = lockerCloudService.lockerInfo(authorization.getLockerId());
        } else {
            LOGGER.warn("WARNING!!!!! Locker Authorization is empty");
        }
        if (null != locker) {
            lockerCertificate = lockerCloudService.lockerCertificate(locker.getCertificateId());
        } else {
            LOGGER.warn("WARNING!!!!! Locker Information is empty");
        }
        if (null == lockerCertificate) {
            LOGGER.warn("WARNING!!!!! Locker Certificate is empty");
        }

        this.lockerState = new LockerState();
        this.lockerState.setLocker(locker);
        this.lockerState.setAuthorization(authorization);
        this.lockerState.setLockerCertificate(lockerCertificate);

        if (null != authorization) {
            // The old credential is cleared before the one from the new authorization is inserted.
            credentialDAO.clearCredential();
            credentialDAO.insertCredential(authorization.getIdentityId(), authorization.getThingName(), authorization.getCredentials());
        }

    }

    /**
     * For example, with currentVersion 5, a cloud version of 6 starts a download and a version of
     * 5 or lower does nothing. A null reply, which means the request failed, is ignored.
     */
    @Override
    public void checkSdkVersion() {
        SdkVersion sdkVersion = lockerCloudService.latestSdkVersion();
        if (null == sdkVersion) {
            return;
        }
        if (sdkVersion.getVersion() > currentVersion) {
            downloadLockerSDK(sdkVersion.getVersion(), sdkVersion.getBucketName(), sdkVersion.getBucketKey());
        }
    }

    @Override
    public LockerState getLockerState() {
        return lockerState;
    }

    /**
     * True only if a connection has succeeded at least once (active) and the client reports
     * CONNECTED right now.
     */
    @Override
    public boolean isActiveLocker() {
        if (this.active && null != this.client && client.getConnectionStatus() == AWSIotConnectionStatus.CONNECTED)
            return true;
        return false;
    }

    /**
     * Rebuilds the local parcel table from the cloud, using the parcel ids of boxes that hold one.
     * When no box has a parcel, no request is made and the table is just cleared. Server parcels
     * whose id matches a parcel still pending upload are not inserted. Example: boxes hold p1 and
     * p2, p2 is pending, so only p1 is inserted.
     */
    @Override
    public void syncServerParcel2Local() {
        // remove all parcels, then update all parcel information
        List<LockerBox> boxes = this.lockerBoxDAO.queryAllBoxes();
        List<String> parcelIds = new ArrayList<>();
        boxes.forEach(lockerBox -> {
            if (null != lockerBox.getParcelId())
                parcelIds.add(lockerBox.getParcelId());
        });
        // parcelsInfo returns null when the request fails; the local parcels are then kept
        List<Parcel> list = parcelIds.size() > 0 ? this.lockerCloudService.parcelsInfo(parcelIds) : new ArrayList<>();
        if (null == list) {
            return;
        }
        this.parcelDAO.clearParcels();
        // The pending list is read with a null company id, meaning no company is passed to the
        // lookup.
        List<Parcel> pendingParcels = this.parcelDAO.findPendingUpdateParcels(null);
        if (parcelIds.size() > 0) {
            List<Parcel> insertList = new ArrayList<>();
            list.forEach(parcel -> {

                boolean insert = true;

                // Linear scan against the pending parcels for each server parcel.
                for (int i = 0; i < pendingParcels.size(); i++) {
                    if (pendingParcels.get(i).getId().equals(parcel.getId())) {
                        insert = false;
                        break;
                    }
                }
                if (insert)
                    insertList.add(parcel);
            });
            this.parcelDAO.batchInsertParcels(insertList);
        }
    }

    /**
     * Three-way merge keyed on box number and bay number. A box only on the server is inserted; a
     * box in both places is updated from the server copy unless the local box is pendingUpdate; a
     * box only in the database is deleted. Example: server {1-1, 1-2}, database {1-2, 1-3} gives
     * insert 1-1, update 1-2, delete 1-3.
     */
    @Override
    public void syncServerBox2Local() {
        List<LockerBox> serverList = this.lockerCloudService.listLockerBoxes(lockerState.getLocker().getId());
        // null when the request fails: the local boxes stay as they are
        if (null == serverList) {
            return;
        }
        List<LockerBox> dbList = this.lockerBoxDAO.queryAllBoxes();
        List<LockerBox> updateList = new ArrayList<>();
        List<LockerBox> insertList = new ArrayList<>();
        List<LockerBox> deleteList = new ArrayList<>();
        serverList.forEach(serverBox -> {
            AtomicBoolean insert = new AtomicBoolean(true);
            for (LockerBox dbBox : dbList) {
                if (serverBox.getBoxNum() == dbBox.getBoxNum() && serverBox.getBayNum() == dbBox.getBayNum()) {
                    insert.set(false);
                    // A local change not yet uploaded takes priority over the server copy; that
                    // box is neither updated nor deleted.
                    if (!dbBox.isPendingUpdate()) {
                        updateList.add(serverBox);
                    }
                    break;
                }
            }
            if (insert.get()) insertList.add(serverBox);
        });

        dbList.forEach(dbBox -> {
            AtomicBoolean delete = new AtomicBoolean(true);
            for (LockerBox serverBox : serverList) {
                if (serverBox.getBoxNum() == dbBox.getBoxNum() && serverBox.getBayNum() == dbBox.getBayNum()) {
                    delete.set(false);
                    break;
                }
            }
            if (delete.get()) deleteList.add(dbBox);
        });

        // The three lists are computed in full before any write, so the writes cannot change the
        // comparison.
        this.lockerBoxDAO.batchInsertBoxes(insertList);
        this.lockerBoxDAO.batchUpdateBoxes(updateList);
        this.lockerBoxDAO.batchDeleteBoxes(deleteList);

    }

    /**
     * Uploads each parcel with a pending local change for the given company, sending its
     * nextStatus as the status. A non-null reply commits the change locally: the box status
     * follows the confirmed parcel status and the parcel's nextStatus is cleared. A null reply
     * leaves the parcel as it was, so it is sent again on the next run.
     */
    @Override
    public void syncLocalParcel2Server(String companyId) {
        LOGGER.info("start updating parcel status to locker cloud.....");
        List<Parcel> parcels = this.parcelDAO.findPendingUpdateParcels(companyId);
        String lockerId = lockerState.getLocker().getId();
        parcels.forEach(parcel -> {
            LockerBox box = lockerBoxDAO.findLockerBoxByParcelId(parcel.getId());
            LOGGER.info("parcel:{} updating, parcel next status is {}", parcel.getId(), parcel.getNextStatus());
            // Only id, fetch code, next status, customer phone and pending reason go into the DTO,
            // together with the locker id and the parcel's box, which may be null.
            Parcel temp = new Parcel();
            temp.setId(parcel.getId());
            temp.setFetchCode(parcel.getFetchCode());
            temp.setStatus(parcel.getNextStatus());
            temp.setCustomerPhone(parcel.getCustomerPhone());
            temp.setPendingReason(parcel.getPendingReason());
            temp = lockerCloudService.updateParcel(null, parcel.getId(), (new ParcelDTO(temp, lockerId, box)));
            if (null != temp) {
                // update box status
                if (ParcelStatus.DeliveredToLocker == temp.getStatus()) {
                    if (null != box)
                        box.setBoxStatus(LockerBoxStatus.Full);
                } else if ((ParcelStatus.CollectedByRecipient == temp.getStatus()
                        || ParcelStatus.InTransitBackToSortingCenter == temp.getStatus()) && null != box) {
                    box.setParcelId("");
                    box.setBoxStatus(LockerBoxStatus.Empty);
                }

                // update locker information
                if (null != box) {
                    // The box's pendingUpdate flag is cleared once the server has accepted the
                    // parcel change.
                    box.setPendingUpdate(false);
                    lockerBoxDAO.updateLocker(box);
                }
                // The local parcel takes the status the server returned, which need not equal the
                // nextStatus that was sent.
                parcel.setStatus(temp.getStatus());
                parcel.setNextStatus(null);
                parcelDAO.updateParcel(parcel);
            }
        });
        LOGGER.info("update parcel status successfully....");
    }

    /**
     * Connection handling is the same as in reSubscribeShadowTopic. When connected, it publishes
     * the shadow profile, the printer status and the live door status of every box, and then
     * clears pendingUpdate on every stored box. If the publish times out or the hardware fails,
     * the error is logged and the flags stay set.
     */
    @Override
    public void syncLockerStatus2Server() throws AWSIotException, InterruptedException {

        AWSIotConnectionStatus connectionStatus = client.getConnectionStatus();
        if (connectionStatus != AWSIotConnectionStatus.CONNECTED) {
            LOGGER.warn("iot connection status is {}", connectionStatus);
            if (connectionStatus == AWSIotConnectionStatus.DISCONNECTED)
                activateThing();
        } else {
            try {
                // locker status
                Map<String, Object> statusMap = new HashMap<>(3);

                // locker boxes status
                List<com.fenmera.elocker.console.hardware.LockerBox> boxes = null;
                List<LockerBox> dbBoxes = this.lockerBoxDAO.queryAllBoxes();
                List<LockerBox> errorBoxes = new ArrayList<>();

                boxes = lockerManager.queryAllDoorStatus();

                // A box marked Error in the database overrides what the hardware reports. Example:
                // stored bay 1 box 3 is Error and the hardware says Closed, so Closed is replaced
                // by Error in the published list. Boxes without a stored Error keep the hardware
                // value.
                for (LockerBox storeBox : dbBoxes) {
                    for (com.fenmera.elocker.console.hardware.LockerBox query : boxes) {
                        if (storeBox.getDoorStatus() == LockerDoorStatus.Error) {
                            if (query.getBayNum() == storeBox.getBayNum() && query.getBoxNum() == storeBox.getBoxNum()) {
                                query.setDoorStatus(LockerDoorStatus.Error);
                                errorBoxes.add(storeBox);
                                break;
                            }
                        }
                    }
                }

                statusMap.put("profile", getShadowProfile());
                statusMap.put("printerStatus", lockerManager.printerStatus());
                statusMap.put("boxes", boxes);
                // Topic form is locker/<stage>/<lockerId>/status, for example
                // locker/dev/L1/status.
                String topic = "locker/" + stage + "/" + lockerState.getLocker().getId() + "/status";

                // Serialized with fastjson and published at QoS 1; the call blocks for up to 30000
                // ms and throws AWSIotTimeoutException when no acknowledgement arrives in time.
                this.client.publish(topic, AWSIotQos.QOS1, JSONObject.toJSONString(statusMap), 30000);

                // Each update passes a fresh box carrying only the key numbers and
                // pendingUpdate=false.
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

    }

    /**
     * Runs on a new thread, so the caller returns at once and errors are only logged. The version
     * is checked again inside the thread because MQTT messages call this directly. Session
     * credentials from the current authorization build an S3 client for a fixed region. The object
     * is written to the working directory under the last path segment of the key.
     */
    @Override
    public void downloadLockerSDK(Integer version, String bucketName, String bucketKey) {
        new Thread(() -> {
            LOGGER.debug("Receive new version sdk...");
            if (version > currentVersion) {
                // putIfAbsent returns the earlier start time when the same version is already
                // downloading; this thread then exits.
                if (null != downloadingMap.putIfAbsent(version, new Date())) {
                    LOGGER.warn("the sdk version:{} is downloading...", version);
                    return;
                }
                LockerCredentials credentials = lockerState.getAuthorization().getCredentials();
                AWSCredentials awsCredentials = new BasicSessionCredentials(credentials.getAccessKeyId(),
                        credentials.getSecretAccessKey(), credentials.getSessionToken());
                AmazonS3Client s3Client = new AmazonS3Client(awsCredentials);
                s3Client.setRegion(Region.AP_Tokyo.toAWSRegion());
                S3ObjectInputStream inputStream = null;
                OutputStream outputStream = null;
                try {
                    LOGGER.debug("start download new version...");
                    S3Object s3Object = s3Client.getObject(bucketName, bucketKey);
                    String filename = null;
                    // For example, key "sdk/v7/app.jar" is saved as "app.jar", and a key with no
                    // slash is used unchanged.
                    if (bucketKey.lastIndexOf("/") != -1) {
                        filename = bucketKey.substring(bucketKey.lastIndexOf("/") + 1);
                    } else {
                        filename = bucketKey;
                    }
                    inputStream = s3Object.getObjectContent();
                    // FileOutputStream truncates any existing file with the same name.
                    outputStream = new FileOutputStream(new File(System.getProperty("user.dir") + File.separator + filename));
                    IOUtils.copy(inputStream, outputStream);
                    LOGGER.debug("end download new version...");
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                } finally {
                    // Removed on success and on failure alike, so a later announcement of the same
                    // version can download again.
                    downloadingMap.remove(version);
                    if (null != inputStream) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                    if (null != outputStream) {
                        // The output is flushed before it is closed; a failure here is logged and
                        // does not reach the caller.
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }

            }
        }).start();

    }

    /**
     * Replaces only the authorization and the stored credentials; the locker, the certificate and
     * the open MQTT connection stay as they are. Later S3 downloads take the new session
     * credentials from the authorization.
     */
    @Override
    public void resetLockerCredential() {
        LockerAuthorization authorization = lockerCloudService.authorization(this.macAddress);
        // without an answer from the cloud the current authorization and credentials stay
        if (null == authorization) {
            return;
        }
        this.lockerState.setAuthorization(authorization);
        this.credentialDAO.clearCredential();
        this.credentialDAO.insertCredential(authorization.getIdentityId(), authorization.getThingName(), authorization.getCredentials());
    }

    /**
     * Any language other than "en" (case-insensitive), null included, prints the zh layout. The
     * header image is read from <user.home>/printerImages/header_<lang>.jpg. The waybill line is
     * printed only when the customer has a reference, and the time is the current local time as
     * dd/MM/yyyy HH:mm:ss.
     */
    @Override
    public void printReceipt(Customer customer, String language) throws InterruptedException {

        if ("en".equalsIgnoreCase(language)) {
            language = "en";
        } else {
            language = "zh";
        }

        // init
        this.lockerManager.sendCommand("printer_init", "");

        // print center
        this.lockerManager.sendCommand("printer_center", "");

        // print image
        this.lockerManager.sendCommand("printer_image", userHome + File.separator + "printerImages" + File.separator + "header_" + language + ".jpg");

        // Waits 200 ms after the image command before the next command is sent.
        Thread.sleep(200);

        this.lockerManager.sendCommand("printer_linefeed", "1");

        if ("zh".equals(language)) {
            if (null != customer.getReference())
                this.lockerManager.sendCommand("printer_text", "運單號碼:" + customer.getReference());
            this.lockerManager.sendCommand("printer_text", "包裹編號:" + customer.getParcelId());
            this.lockerManager.sendCommand("printer_text", "取件日期:" + (new DateTime()).toString(DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")));
        } else {
            if (null != customer.getReference())
                this.lockerManager.sendCommand("printer_text", "Waybill Number:" + customer.getReference());
            this.lockerManager.sendCommand("printer_text", "Parcel Number:" + customer.getParcelId());
            this.lockerManager.sendCommand("printer_text", "Pickup Time:" + (new DateTime()).toString(DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")));
        }

        // Feeds five lines, cuts, and then releases the printer, closing the sequence that
        // printer_init started.
        this.lockerManager.sendCommand("printer_linefeed", "5");

        this.lockerManager.sendCommand("printer_cut", "");

        this.lockerManager.sendCommand("printer_release", "");

    }

    /**
     * Prints a header, the courier username as job id and the current time, then up to three
     * sections (expired, pending, deliveries). Each section appears only when its map is non-empty
     * and shows its count and one line per entry: the map key and the parcel reference. END, a
     * four-line feed, the cut and the release always follow.
     */
    @Override
    public void printReceipt(Courier courier) {

        this.lockerManager.sendCommand("printer_init", "");

        this.lockerManager.sendCommand("printer_center", "");

        this.lockerManager.sendCommand("printer_bold", "");

        this.lockerManager.sendCommand("printer_text", "投遞清單");

        this.lockerManager.sendCommand("printer_unbold", "");

        this.lockerManager.sendCommand("printer_left", "");

        this.lockerManager.sendCommand("printer_linefeed", "2");

        this.lockerManager.sendCommand("printer_text", "Job ID: " + courier.getUsername());

        this.lockerManager.sendCommand("printer_text", "操作時間: " + (new DateTime()).toString(DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss")));

        if (courier.getExpired().size() > 0) {
            this.lockerManager.sendCommand("printer_linefeed", "2");

            this.lockerManager.sendCommand("printer_center", "");

            this.lockerManager.sendCommand("printer_bold", "");

            this.lockerManager.sendCommand("printer_text", "過期件             總數:" + courier.getExpired().size());

            this.lockerManager.sendCommand("printer_unbold", "");

            this.lockerManager.sendCommand("printer_left", "");

            // Lines come out in the iteration order of the map that getExpired returns.
            courier.getExpired().forEach((key, parcel) -> {
                this.lockerManager.sendCommand("printer_text", key + "       運單號碼:" + parcel.getReference());
            });
        }

        if (courier.getPendencies().size() > 0) {
            this.lockerManager.sendCommand("printer_linefeed", "2");

            this.lockerManager.sendCommand("printer_center", "");

            this.lockerManager.sendCommand("printer_bold", "");

            this.lockerManager.sendCommand("printer_text", "pending件        總數:" + courier.getPendencies().size());

            this.lockerManager.sendCommand("printer_unbold", "");

            this.lockerManager.sendCommand("printer_left", "");

            courier.getPendencies().forEach((key, parcel) -> {
                this.lockerManager.sendCommand("printer_text", key + "       運單號碼:" + parcel.getReference());
            });
        }

        if (courier.getDeliveries().size() > 0) {
            this.lockerManager.sendCommand("printer_linefeed", "2");

            this.lockerManager.sendCommand("printer_center", "");

            this.lockerManager.sendCommand("printer_bold", "");

            this.lockerManager.sendCommand("printer_text", "寄件              總數:" + courier.getDeliveries().size());

            this.lockerManager.sendCommand("printer_unbold", "");

            this.lockerManager.sendCommand("printer_left", "");

            courier.getDeliveries().forEach((key, parcel) -> {
                this.lockerManager.sendCommand("printer_text", key + "       運單號碼:" + parcel.getReference());
            });
        }

        this.lockerManager.sendCommand("printer_center", "");

        this.lockerManager.sendCommand("printer_bold", "");

        this.lockerManager.sendCommand("printer_text", "END");

        this.lockerManager.sendCommand("printer_linefeed", "4");

        this.lockerManager.sendCommand("printer_cut", "");

        this.lockerManager.sendCommand("printer_release", "");

    }

    /**
     * Called by Spring on shutdown; nothing happens if no connection was ever attempted.
     */
    @Override
    public void destroy() throws Exception {
        if (null != this.client) {
            this.client.disconnect();
        }
    }

    /**
     * Under connectingLock, it creates a new MQTT client with a random client id, connects,
     * attaches and activates the shadow device, subscribes to the version topic and records the
     * topics used for retries. active is set only when every step succeeds. Exceptions propagate
     * to the caller, and the lock is released in every case.
     */
    private void connectThing(String endpointAddress, KeyUtil.KeyStorePasswordPair pair)
            throws AWSIotException, InterruptedException {
        if (!this.connectingLock.tryLock(5, TimeUnit.SECONDS)) {
            LOGGER.warn("the iot thing is connecting, the connection client status is {}", this.client.getConnectionStatus());
            return;
        }
        // A random UUID client id is generated on each connect.
        this.client =
                new AWSIotMqttClient(endpointAddress, UUID.randomUUID().toString(), pair.keyStore, pair.keyPassword);
        try {
            LOGGER.info("start connecting......");
            client.connect();

            // For each shadow update, the Spring context is asked for a SyncLockerHandler built
            // with this device, the current lockerState and stage.
            device = new AWSIotDevice(thingName) {
                @Override
                public void onShadowUpdate(String jsonState) {
                    // The SDK makes every callback on one thread, which handlerShadow's blocking delete and publish would hang.
                    new Thread(() -> SpringContextUtil.getApplicationContext().getBean(SyncLockerHandler.class, this, lockerState, stage).handlerShadow(jsonState)).start();
                }
            };
            // The device is attached to the connected client before it is activated and before the
            // version subscription.
            client.attach(device);
            device.activate();
            client.subscribe(newVersionTopic(), client.getServerAckTimeout());

            if (null != this.device) {
                // remember the shadow topics so that failed subscriptions can be retried
                AwsIotDeviceCommandManager commandManager = device.getCommandManager();
                // A new list replaces the old one on each connect: the delta topic, accepted and
                // rejected for get, update and delete, and the version topic, eight entries in
                // all.
                deviceTopics = new ArrayList<>();
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.DELTA, null));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.GET, AwsIotDeviceCommandManager.CommandAck.ACCEPTED));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.GET, AwsIotDeviceCommandManager.CommandAck.REJECTED));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.UPDATE, AwsIotDeviceCommandManager.CommandAck.ACCEPTED));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.UPDATE, AwsIotDeviceCommandManager.CommandAck.REJECTED));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.DELETE, AwsIotDeviceCommandManager.CommandAck.ACCEPTED));
                deviceTopics.add(commandManager.getTopic(AwsIotDeviceCommandManager.Command.DELETE, AwsIotDeviceCommandManager.CommandAck.REJECTED));
                deviceTopics.add(newVersionTopic);
            }

            // Set only after connect, attach, activate and subscribe have all succeeded.
            this.active = true;
            LOGGER.info("connect iot successfully.....");
        } catch (AWSIotException e) {
            throw e;
        } finally {
            this.connectingLock.unlock();
        }

    }

    /**
     * Builds the QoS 0 listener for SDK version announcements. A message with the fields
     * sdkVersion, bucketName and bucketKey, for example
     * {"sdkVersion":7,"bucketName":"b","bucketKey":"sdk/app.jar"}, starts downloadLockerSDK, which
     * itself skips versions that are not newer.
     */
    private AWSIotTopic newVersionTopic() {
        return new AWSIotTopic(newVersionTopic, AWSIotQos.QOS0) {
            @Override
            public void onMessage(AWSIotMessage message) {
                // The payload must be a JSON object; a payload that does not parse throws from
                // this callback before any download starts.
                JSONObject jsonObject = (JSONObject) JSONObject.parse(message.getStringPayload());
                downloadLockerSDK(jsonObject.getInteger("sdkVersion"), jsonObject.getString("bucketName"), jsonObject.getString("bucketKey"));
                super.onMessage(message);
            }

            @Override
            public void onSuccess() {
                // Reports the subscription ack to the device, so isTopicReady counts the version
                // topic as ready.
                device.onSubscriptionAck(topic, true);
            }
        };
    }

}
