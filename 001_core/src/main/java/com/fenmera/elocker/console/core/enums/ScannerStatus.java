/*
 * Two shared scanner-status instances, Wait 0 and Completed 1. The private constructor stops
 * callers from creating others, and there is no parse method.
 */
package com.fenmera.elocker.console.core.enums;

/**
 * @Project: elocker
 * @Description: Locker scanner's status
 */
public class ScannerStatus {

    public static final ScannerStatus Wait = new ScannerStatus(0);

    public static final ScannerStatus Completed = new ScannerStatus(1);

    public final Integer status;

    private ScannerStatus(Integer status) {
        this.status = status;
    }

}
