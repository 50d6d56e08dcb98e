/*
 * Record of a requested parcel status change: the parcel id, the target status, the request body
 * as text, the operator and a creation time. It is a plain bean with no checks, so every field is
 * null until set.
 */
package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.ParcelStatus;

/**
 * @Project: elocker
 * @Description: Update parcel pending entity
 */
public class UpdateParcelPending {

    private String parcelId;

    private ParcelStatus desiredStatus;

    private String requestBody;

    private String operator;

    /**
     * A boxed Long, so an unset time is null rather than zero, and callers must check before
     * unboxing.
     */
    private Long createTime;

    public String getParcelId() {
        return parcelId;
    }

    public void setParcelId(String parcelId) {
        this.parcelId = parcelId;
    }

    public ParcelStatus getDesiredStatus() {
        return desiredStatus;
    }

    public void setDesiredStatus(ParcelStatus desiredStatus) {
        this.desiredStatus = desiredStatus;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }
}
