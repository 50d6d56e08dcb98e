package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: LockerBox not closed exception
 */
public class BoxNotClosedException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public BoxNotClosedException(String message) {
        super(message);
    }

}
