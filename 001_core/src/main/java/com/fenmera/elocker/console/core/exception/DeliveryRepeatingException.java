package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Repeat to delivery exception
 */
public class DeliveryRepeatingException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public DeliveryRepeatingException(String message) {
        super(message);
    }

}
