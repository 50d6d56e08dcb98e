package com.fenmera.elocker.console.hardware.exception;

/**
 * The printer is running out of paper.
 */
public class PrinterPageNotEnoughException extends RuntimeException {

    public PrinterPageNotEnoughException(String message) {
        super(message);
    }
}
