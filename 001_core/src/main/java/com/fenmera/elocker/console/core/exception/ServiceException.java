package com.fenmera.elocker.console.core.exception;

/**
 * @Project: elocker
 * @Description: Service rule broken; the reply carries code 40001 and the message
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
