package com.fenmera.elocker.console.core.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;

/**
 * @Project: elocker
 * @Description: LockerBox description
 */
public class LockerBox extends com.fenmera.elocker.console.hardware.LockerBox {

    /**
     * Read and written under the JSON key "status" rather than the field name.
     */
    @JSONField(name = "status")
    private LockerBoxStatus boxStatus;

    private LockerBoxSize size;

    private String parcelId;

    // Which courier will use this box (optional)
    private String owner;

    // Set while a change of this box waits to be sent to the cloud, e.g. when the network is disconnected
    private boolean pendingUpdate;

    // Parcel that a shadow reservation holds this box for
    private String reservedParcel;

    public LockerBoxStatus getBoxStatus() {
        return boxStatus;
    }

    public void setBoxStatus(LockerBoxStatus boxStatus) {
        this.boxStatus = boxStatus;
    }

    public LockerBoxSize getSize() {
        return size;
    }

    public void setSize(LockerBoxSize size) {
        this.size = size;
    }

    public String getParcelId() {
        return parcelId;
    }

    public void setParcelId(String parcelId) {
        this.parcelId = parcelId;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Upper-cases the value; a null owner throws NullPointerException.
     */
    public void setOwner(String owner) {
        this.owner = owner.toUpperCase();
    }

    public boolean isPendingUpdate() {
        return pendingUpdate;
    }

    public void setPendingUpdate(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public String getReservedParcel() {
        return reservedParcel;
    }

    public void setReservedParcel(String reservedParcel) {
        this.reservedParcel = reservedParcel;
    }
}
