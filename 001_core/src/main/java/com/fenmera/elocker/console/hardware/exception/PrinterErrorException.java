package com.fenmera.elocker.console.hardware.exception;

/**
 * The printer failed or could not be reached.
 */
public class PrinterErrorException extends RuntimeException {

    public PrinterErrorException(String message) {
        super(message);
    }
}
