/*
 * Declares the locker-wide operations: the box lists, the stage and the shadow profile. It covers
 * activating the AWS IoT thing and resubscribing to its shadow topic, and state and SDK checks. It
 * also lists syncing parcels, boxes and status between local storage and the cloud, SDK download,
 * credential reset and receipt printing. getBoxes returns model boxes, while getDryBoxes returns
 * the hardware package's LockerBox type.
 */
package com.fenmera.elocker.console.core.service;

import com.amazonaws.services.iot.client.AWSIotException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.LockerProfile;
import com.fenmera.elocker.console.core.model.LockerState;

import java.util.List;

public interface ILockerService {
    List<LockerBox> getBoxes();

    String getStage();

    List<com.fenmera.elocker.console.hardware.LockerBox> getDryBoxes();

    LockerProfile getShadowProfile();

    void activateThing() throws AWSIotException, InterruptedException;

    void reSubscribeShadowTopic() throws AWSIotException , InterruptedException;

    void initLockerState();

    void checkSdkVersion();

    LockerState getLockerState();

    boolean isActiveLocker();

    void syncServerParcel2Local();

    void syncServerBox2Local();

    void syncLocalParcel2Server(String companyId);

    void syncLockerStatus2Server() throws AWSIotException,InterruptedException;

    /**
     * Takes the SDK version number together with the storage bucket name and key that locate the
     * download.
     */
    void downloadLockerSDK(Integer version, String bucketName, String bucketKey);

    void resetLockerCredential();

    void printReceipt(Customer customer, String language) throws InterruptedException;

    void printReceipt(Courier courier);
}
