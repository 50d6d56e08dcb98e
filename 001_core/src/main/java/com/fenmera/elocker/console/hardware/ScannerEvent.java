package com.fenmera.elocker.console.hardware;

/**
 * One scan read by the barcode scanner.
 */
public class ScannerEvent {
    public final String content;

    public ScannerEvent(String content) {
        this.content = content;
    }
}
