package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Permission denied exception
 */
public class PermissionDeniedException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public PermissionDeniedException(String msg) {
        super(msg);
    }
}
