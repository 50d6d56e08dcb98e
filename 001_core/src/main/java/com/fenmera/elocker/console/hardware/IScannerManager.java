package com.fenmera.elocker.console.hardware;

/**
 * The console's client of the scanner bridge (003_scanner's ScannerServer).
 */
public interface IScannerManager {

    void setEventBus(ManagedEventBus eventBus);

    void setScannerHost(String scannerHost);

    void setScannerPort(Integer scannerPort);

    /**
     * Connects to the bridge; scans arrive on a thread of their own until disconnect.
     */
    void connect() throws Exception;

    void disconnect();

    /**
     * While enabled, each scan is posted on the event bus as a ScannerEvent; otherwise it is dropped.
     */
    void enableScanner(boolean enable);
}
