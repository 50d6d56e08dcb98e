package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * scanner/enable and scanner/disable; a scan given to the serial scanner stand-in reaches
 * the front end through 003_scanner's bridge and the console's scanner manager.
 */
public class ScannerCommandsTest {

    private static void scan(String code) throws Exception {
        Files.write(Paths.get(Console.STUB_DIR, "scan.fifo"), (code + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    @Test
    public void scansReachTheFrontEndOnlyWhileEnabled() throws Exception {
        try (Console.Client front = new Console.Client(8081); Console.Client kiosk = new Console.Client(8080)) {
            assertEquals("done", kiosk.send("scanner/enable", "").getString("data"));
            scan("ABC123");
            assertEquals("scanner \"ABC123\"", front.readLine());
            assertEquals("done", kiosk.send("scanner/disable", "").getString("data"));
            scan("DROPPED1");
            // time for the dropped scan to cross the serial line and the bridge
            Thread.sleep(1500);
            kiosk.send("scanner/enable", "");
            scan("XYZ789");
            assertEquals("scanner \"XYZ789\"", front.readLine());
        } finally {
            try (Console.Client kiosk = new Console.Client(8080)) {
                kiosk.send("scanner/disable", "");
            }
        }
    }
}
