package com.fenmera.elocker.console.hardware.exception;

/**
 * The door board could not be reached or has not been started.
 */
public class LockerHardwareException extends Exception {

    public LockerHardwareException(String message) {
        super(message);
    }

    public LockerHardwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
