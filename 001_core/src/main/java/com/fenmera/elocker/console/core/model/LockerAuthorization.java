/*
 * Bean grouping the values that identify and authorize a locker: its id, thing name, identity id,
 * API key and a LockerCredentials object, all plain properties.
 */
package com.fenmera.elocker.console.core.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * @Project: elocker
 */
public class LockerAuthorization {

    private String lockerId;

    private String thingName;

    private String identityId;

    private String apiKey;

    private LockerCredentials credentials;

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

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public LockerCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(LockerCredentials credentials) {
        this.credentials = credentials;
    }

    public String getThingName() {
        return thingName;
    }

    public void setThingName(String thingName) {
        this.thingName = thingName;
    }

    @Override
    public String toString() {
        // Serializes the bean with fastjson in indented form. The text includes every property
        // exposed by a getter, apiKey and credentials among them.
        return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
    }

}
