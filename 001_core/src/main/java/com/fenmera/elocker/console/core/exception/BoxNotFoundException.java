package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: LockerBox not found exception
 */
public class BoxNotFoundException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public BoxNotFoundException(String message) {
        super(message);
    }
}
