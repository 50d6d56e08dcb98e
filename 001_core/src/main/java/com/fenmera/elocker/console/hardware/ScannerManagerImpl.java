/*
 * Connects to the scanner bridge over TCP and turns the characters it sends into ScannerEvents on
 * the event bus, one per non-empty line. The setters must run before connect, which opens the
 * socket and starts a reader thread. enableScanner gates posting while reading goes on, and
 * disconnect closes the socket, which ends that thread.
 */
package com.fenmera.elocker.console.hardware;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the scans that the scanner bridge sends, each ending in '\r' or a line break, from one
 * connection to scannerHost:scannerPort.
 */
public class ScannerManagerImpl implements IScannerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScannerManagerImpl.class);

    private ManagedEventBus eventBus;

    private String scannerHost;

    private Integer scannerPort;

    /**
     * Volatile because enableScanner runs on a different thread from the reader that checks it.
     */
    private volatile boolean enabled;

    private volatile Socket socket;

    @Override
    public void setEventBus(ManagedEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void setScannerHost(String scannerHost) {
        this.scannerHost = scannerHost;
    }

    @Override
    public void setScannerPort(Integer scannerPort) {
        this.scannerPort = scannerPort;
    }

    @Override
    public void connect() throws IOException {
        socket = new Socket(scannerHost, scannerPort);
        // The reader uses this local copy, so a later connect that replaces socket does not change
        // the stream an earlier reader is reading.
        Socket current = socket;
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(current.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder scan = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    if (c != '\r' && c != '\n') {
                        scan.append((char) c);
                        continue;
                    }
                    // A CR LF pair ends a scan only once, because the second terminator finds the
                    // buffer empty and posts nothing. Scans read while disabled are dropped, not
                    // kept for later.
                    if (scan.length() > 0 && enabled) {
                        eventBus.post(new ScannerEvent(scan.toString()));
                    }
                    scan.setLength(0);
                }
            } catch (IOException e) {
                // Closing the socket in disconnect makes the blocked read throw here, so the
                // thread ends after this warning; a close from the bridge ends the loop with -1
                // instead.
                LOGGER.warn("scanner connection closed: {}", e.getMessage());
            }
        }, "scanner-reader");
        // Daemon, so a reader still blocked on the socket does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public void disconnect() {
        try {
            if (null != socket) {
                socket.close();
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void enableScanner(boolean enable) {
        this.enabled = enable;
    }
}
