package com.fenmera.elocker.console.hardware.exception;

/**
 * The printer cable is not connected.
 */
public class PrinterCableException extends RuntimeException {

    public PrinterCableException(String message) {
        super(message);
    }
}
