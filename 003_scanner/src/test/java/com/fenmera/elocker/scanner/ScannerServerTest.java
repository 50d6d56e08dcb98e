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
            BufferedReader scans = new BufferedReader(new InputStreamReader(client.getInputStream()));
            // a short scan, then one that arrives in a single read of more than eight bytes
            for (String scan : new String[]{"ABC123", "P1001ABCDEFGH"}) {
                try (Writer fifo = new FileWriter(stubDir + "/scan.fifo")) {
                    fifo.write(scan + "\n");
                }
                assertEquals(scan, scans.readLine());
            }
        }
    }
}
