package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Belong to an elocker exception
 */
public class BelongToLockerException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public BelongToLockerException(String message) {
        super(message);
    }

}
