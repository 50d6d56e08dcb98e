package com.fenmera.elocker.scanner;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.Socket;

import org.junit.Test;

// Needs the serial scanner stand-in (stubs/scanner.sh) and the scanner program running, as stubs/stubs.sh starts them.
public class ScannerServerTest {

    @Test(timeout = 10000)
    public void theBridgeServesAScan() throws Exception {
        String stubDir = System.getenv().getOrDefault("STUB_DIR", "/tmp/locker-stubs");
        try (Socket client = new Socket("127.0.0.1", 9201)) {
            client.setSoTimeout(5000);
            try (Writer fifo = new FileWriter(stubDir + "/scan.fifo")) {
                fifo.write("ABC123\n");
            }
            assertEquals("ABC123", new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
        }
    }
}
