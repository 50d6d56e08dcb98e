/*
 * Finds the serial port named by the scanner.com setting, detects the scanner's baud rate, then
 * relays every scan it reads to a ScannerServer. A static initializer reads the setting once, from
 * the properties file named by the config system property, before main runs. main hands the port
 * to initComPort, which opens it at each rate in turn, sends a query framed by commandToBytes and
 * waits for a reply, returning the port closed and set to 19200 baud. main then reopens the port
 * and attaches a listener that joins incoming bytes and broadcasts each completed scan.
 */
package com.fenmera.elocker.scanner;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Properties;

public class Application {

    /**
     * COM port number without its prefix; main matches it against port names as "com" plus this
     * value, ignoring case, so "3" selects COM3.
     */
    private static String scannerCom;
    private static final int NUM_DATA_BITS = 8;
    static {
        // With no config property, or when the file can't be read or lacks scanner.com, the number
        // falls back to 1 below.
        String configFile = System.getProperty("config");
        if (null != configFile) {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(configFile);
                properties.load(inputStream);
                scannerCom = properties.getProperty("scanner.com");
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if(scannerCom == null) {
            scannerCom = "1";
        }

    }

    /**
     * Candidate rates in ascending order; initComPort walks values() by index, so declaration
     * order is the probe order.
     */
    private enum BaudRate {

        rate1200(1200),
        rate2400(2400),
        rate4800(4800),
        rate9600(9600),
        rate14400(14400),
        rate19200(19200),
        rate38400(38400),
        rate57600(57600),
        rate115200(115200);

        public int rate;

        BaudRate(int rate) {
            this.rate = rate;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {

        SerialPort[] comPorts = SerialPort.getCommPorts();
        SerialPort comPort = null;

        for (SerialPort port : comPorts) {
            // Only the first matching port is used; if none matches, main returns without opening
            // anything.
            if (port.getSystemPortName().equalsIgnoreCase("com" + scannerCom)) {
                comPort = port;
                break;
            }
        }

        if (null == comPort) {
            return;
        }

        comPort.setNumDataBits(NUM_DATA_BITS);
        comPort.setNumStopBits(1);
        comPort = initComPort(comPort);
        comPort.openPort();
        System.out.println("open com port....");
        // The effectively final copy lets the anonymous listener and the shutdown hook reach the
        // port.
        final SerialPort scannerPort = comPort;
        ScannerServer scannerServer = new ScannerServer(scannerPort);
        scannerServer.init();
        scannerPort.addDataListener(new SerialPortDataListener() {
            // Holds bytes of the scan in progress across events; it is replaced, not cleared,
            // after each broadcast.
            private StringBuffer sb = new StringBuffer(200);

            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {

                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                // Sizes the read to what is waiting now, so one scan can arrive over several
                // events and is joined in sb.
                byte[] newData = new byte[scannerPort.bytesAvailable()];

                int numRead = scannerPort.readBytes(newData, newData.length);

                if (numRead == 0) {
                    return;
                }
                sb.append(new String(newData));
                // a short read or the scan's closing '\r' marks the end of a scan; send the collected data
                if (numRead < NUM_DATA_BITS || sb.charAt(sb.length() - 1) == '\r') {
                    scannerServer.broadcast(sb.toString().getBytes());
                    sb = new StringBuffer(200);
                }
            }
        });

        // The port stays open after main returns and is closed only by this hook at JVM shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> scannerPort.closePort()));
    }

    // Probes baud rates until the scanner answers, then switches it to 19200.
    private static SerialPort initComPort(SerialPort comPort) throws IOException, InterruptedException {
        int index = -1;
        // Collects any reply to a probe; it is not emptied between attempts, so bytes from earlier
        // rates also count toward the check below.
        final StringBuffer sb = new StringBuffer(10);
        comPort.addDataListener(new SerialPortDataListener() {

            @Override
            public int getListeningEvents() {

                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {

                if (event.getEventType() != SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                    return;
                }

                byte[] newData = new byte[comPort.bytesAvailable()];

                int numRead = comPort.readBytes(newData, newData.length);

                if (numRead == 0) {
                    return;
                }

                sb.append(new String(newData));
            }
        });

        // Rates are tried from 1200 upward. If none answers, the probe starts again at 1200.
        while (true) {
            // With nine rates, index runs 0 to 8 and wraps back to 0 after 115200.
            index = (index + 1) % BaudRate.values().length;
            comPort.setBaudRate(BaudRate.values()[index].rate);
            comPort.openPort();
            comPort.getOutputStream().write(commandToBytes("30"));
            comPort.getOutputStream().flush();
            // The half-second pause gives a reply time to reach the listener before sb is checked.
            Thread.sleep(500);

            // Two or more collected bytes mean the scanner answered at the current rate.
            if (sb.toString().getBytes().length > 1) {
                if (comPort.getBaudRate() != BaudRate.rate19200.rate) {

                    comPort.getOutputStream().write(commandToBytes("10000500300"));
                    comPort.getOutputStream().flush();

                    comPort.setBaudRate(BaudRate.rate19200.rate);

                }
                // Closing and removing the probe listener lets main reopen the port and attach its
                // own listener.
                comPort.closePort();
                comPort.removeDataListener();
                return comPort;
            }

            comPort.closePort();
        }
    }

    // Frame: 0x7e 0x00, two length bytes, the command, then an XOR checksum seeded with 0xff.
    private static byte[] commandToBytes(String command) {

        // Big-endian int, so bytes 2 and 3 hold the command length high then low; bytes 0 and 1
        // are overwritten with the header.
        byte[] bytes = ByteBuffer.allocate(4).putInt(command.length()).array();

        bytes[0] = 0x7e;
        bytes[1] = 0x00;

        bytes = (new String(bytes) + command).getBytes();

        int result = 0xff;

        // The checksum skips the two header bytes. For "30": 0xff ^ 0x00 ^ 0x02 ^ 0x33 ^ 0x30 =
        // 0xfe, giving the frame 7e 00 00 02 33 30 fe.
        for (int i = 2; i < bytes.length; i++) {
            result ^= bytes[i];
        }

        byte[] frame = new byte[bytes.length + 1];

        // Copies header, length and command unchanged, then stores the checksum's low byte in the
        // last slot; the cast drops the sign-extension bits the byte XORs can add.
        for (int i = 0; i < frame.length; i++) {
            if (i + 1 < frame.length) {
                frame[i] = bytes[i];
            } else {
                frame[i] = (byte) result;
            }
        }

        return frame;
    }


}
