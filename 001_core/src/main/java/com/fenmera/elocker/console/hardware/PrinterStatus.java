package com.fenmera.elocker.console.hardware;

/**
 * The receipt printer's state, as the door board reports it.
 */
public enum PrinterStatus {
    Normal, CableError, PageNotEnough, Error
}
