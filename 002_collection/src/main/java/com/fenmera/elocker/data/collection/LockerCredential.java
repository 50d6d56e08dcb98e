/*
 * Mutable holder for one locker's identity and AWS credentials, shared through a static field of
 * LoggingApplication. The upload jobs pass its credentials to their AWS clients, build bucket and
 * table names from the stage, prefix object keys with the locker id and tag log uploads with the
 * thing name.
 */
package com.fenmera.elocker.data.collection;

import com.amazonaws.auth.AWSCredentials;

public class LockerCredential {
    private String thingName;
    private String stage;
    private String lockerId;
    private String identityId;
    private AWSCredentials credentials;

    public String getThingName() {
        return thingName;
    }

    public void setThingName(String thingName) {
        this.thingName = thingName;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getLockerId() {
        return lockerId;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public void setIdentityId(String identityId) {
        this.identityId = identityId;
    }

    public AWSCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AWSCredentials credentials) {
        this.credentials = credentials;
    }
}
