/*
 * Describes one parcel held in a locker: its ids, the customer's phone and fetch code, its current
 * and next ParcelStatus, requested and actual box sizes, a pending reason, the owning company and
 * locker ids, the operator and the delivery time. It performs no validation and every field starts
 * null. Fields change only through the setters.
 */
package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.enums.PendingReason;
import org.joda.time.DateTime;

/**
 * @Project: elocker
 */
public class Parcel {

    private String id;
    private String reference;
    private String customerPhone;
    private String fetchCode;
    /**
     * status is the current state and nextStatus is a separate field, so setting one never changes
     * the other.
     */
    private ParcelStatus status;
    private ParcelStatus nextStatus;
    /**
     * size and actualSize hold LockerBoxSize objects. When they come from LockerBoxSize.parse,
     * they are the shared instances in its static list. Two parcels with the same size id then
     * hold the same object, and == can compare them.
     */
    private LockerBoxSize size;
    private LockerBoxSize actualSize;
    private PendingReason pendingReason;
    private String companyId;
    private String lockerId;
    private String operator;
    /**
     * deliverTime is a Joda DateTime, which is immutable, so a value returned by the getter cannot
     * be used to change the stored time.
     */
    private DateTime deliverTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public String getFetchCode() {
        return fetchCode;
    }

    public void setFetchCode(String fetchCode) {
        this.fetchCode = fetchCode;
    }

    public ParcelStatus getStatus() {
        return status;
    }

    public void setStatus(ParcelStatus status) {
        this.status = status;
    }

    public ParcelStatus getNextStatus() {
        return nextStatus;
    }

    public void setNextStatus(ParcelStatus nextStatus) {
        this.nextStatus = nextStatus;
    }

    public LockerBoxSize getSize() {
        return size;
    }

    public void setSize(LockerBoxSize size) {
        this.size = size;
    }

    public LockerBoxSize getActualSize() {
        return actualSize;
    }

    public void setActualSize(LockerBoxSize actualSize) {
        this.actualSize = actualSize;
    }

    public PendingReason getPendingReason() {
        return pendingReason;
    }

    public void setPendingReason(PendingReason pendingReason) {
        this.pendingReason = pendingReason;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getLockerId() {
        return lockerId;
    }

    public void setLockerId(String lockerId) {
        this.lockerId = lockerId;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public DateTime getDeliverTime() {
        return deliverTime;
    }

    public void setDeliverTime(DateTime deliverTime) {
        this.deliverTime = deliverTime;
    }
}
