package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Company not matched exception
 */
public class CompanyNotMatchException extends Exception {

    /**
     * Checked exception; callers must catch or declare it, and only the message is kept.
     */
    public CompanyNotMatchException(String message) {
        super(message);
    }

}
