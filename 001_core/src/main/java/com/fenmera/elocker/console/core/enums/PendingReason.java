/*
 * Reasons a parcel can be pending: six courier cases, most split by collection or delivery and a
 * box condition, and one customer case.
 */
package com.fenmera.elocker.console.core.enums;

/**
 * @Project: elocker
 * @Description: PendingReason
 */
public enum PendingReason {

    PENDING_BY_COURIER_COLLECTED_CAUSE_BY_OPENED,
    PENDING_BY_COURIER_COLLECTED_CAUSE_BY_CLOSED,
    PENDING_BY_COURIER_DELIVERY_CAUSE_BY_OPENED,
    PENDING_BY_COURIER_DELIVERY_CAUSE_BY_NO_BOX,
    PENDING_BY_COURIER_DELIVERY_CAUSE_BY_CLOSED,
    PENDING_BY_COURIER_CAUSE_BY_UNKNOWN,
    PENDING_BY_CUSTOMER

}
