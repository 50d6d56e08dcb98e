package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Bigger box not found exception
 */
public class BiggerBoxNotFoundException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public BiggerBoxNotFoundException(String message) {
        super(message);
    }
}
