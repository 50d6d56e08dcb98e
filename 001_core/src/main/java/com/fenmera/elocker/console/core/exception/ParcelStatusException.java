package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Parcel status is not expected exception
 */
public class ParcelStatusException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public ParcelStatusException(String message) {
        super(message);
    }

}
