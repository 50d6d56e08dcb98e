/*
 * Checked exception that carries the missing parcel's id apart from its message, so a handler can
 * read it through getParcelId without parsing text.
 */
package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Parcel not found exception
 */
public class ParcelNotFoundException extends Exception {

    private String parcelId;

    public ParcelNotFoundException(String parcelId, String message) {
        super(message);
        this.parcelId = parcelId;
    }

    public String getParcelId() {
        return parcelId;
    }
}
