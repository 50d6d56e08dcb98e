package com.fenmera.elocker.console.hardware;

import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;
import com.fenmera.elocker.console.hardware.exception.PrinterCableException;
import com.fenmera.elocker.console.hardware.exception.PrinterErrorException;
import com.fenmera.elocker.console.hardware.exception.PrinterPageNotEnoughException;
import com.google.common.eventbus.Subscribe;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talks to the door board at lockerHost:lockerPort in text lines. Each request is one line on its
 * own connection and gets one line back:
 * <pre>
 *   OPEN &lt;board&gt; &lt;bay&gt; &lt;box&gt;                  OK, or ERR &lt;reason&gt;
 *   STATUS &lt;board&gt; [&lt;bay&gt; &lt;box&gt;]...          one LockerDoorStatus code per pair
 *   PRINT &lt;command&gt; &lt;arg&gt;                     OK, or ERR &lt;PrinterStatus&gt;
 *   PRINTER_STATUS                            a PrinterStatus name
 * </pre>
 * One lasting connection sends "EVENTS &lt;board&gt;", reads OK, then receives "CLOSED &lt;bay&gt; &lt;box&gt;"
 * for each door that closes; each becomes a BoxClosedEvent on the event bus.
 * Spring proxies this class with CGLIB: keep the no-arg constructor and no final methods.
 */
public class LockerManagerImpl implements ILockerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockerManagerImpl.class);

    private ManagedEventBus eventBus;

    private String lockerHost;

    private Integer lockerPort;

    private Integer lockerBoard;

    private List<? extends LockerBox> lockerBoxes = new ArrayList<>();

    private volatile boolean started;

    private volatile Socket eventSocket;

    @Override
    public void setEventBus(ManagedEventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void setLockerHost(String lockerHost) {
        this.lockerHost = lockerHost;
    }

    @Override
    public void setLockerPort(Integer lockerPort) {
        this.lockerPort = lockerPort;
    }

    @Override
    public void setLockerBoard(Integer lockerBoard) {
        this.lockerBoard = lockerBoard;
    }

    @Override
    public void setLockerBoxes(List<? extends LockerBox> lockerBoxes) {
        this.lockerBoxes = lockerBoxes;
    }

    /**
     * Subscribes to the close events before returning, so no close is missed after start. An
     * unreachable board is retried by the event thread; a missing port throws and leaves the
     * manager stopped.
     */
    @Override
    public void start() {
        BufferedReader reader = null;
        try {
            reader = subscribe();
        } catch (IOException e) {
            LOGGER.error("the door board {}:{} is not reachable: {}", lockerHost, lockerPort, e.getMessage());
        }
        started = true;
        BufferedReader first = reader;
        Thread thread = new Thread(() -> listenClosedDoors(first), "door-board-events");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
        started = false;
        closeEventSocket();
    }

    @Override
    public void openBox(LockerBox box, BoxClosedListener listener) throws BoxOpenedException, LockerHardwareException {
        String reply = request("OPEN " + lockerBoard + " " + box.getBayNum() + " " + box.getBoxNum());
        if (!"OK".equals(reply)) {
            throw new BoxOpenedException(box, "the door board did not open bay " + box.getBayNum() + " box "
                    + box.getBoxNum() + ": " + reply);
        }
        if (null != listener) {
            eventBus.register(listener);
        }
    }

    /**
     * The bus keeps one subscription per listener, so registering it again adds nothing.
     */
    @Override
    public void onBoxClosedEvent(BoxClosedListener listener) {
        eventBus.register(listener);
    }

    @Override
    public List<LockerBox> queryAllDoorStatus() throws LockerHardwareException {
        return queryDoorStatus(lockerBoxes);
    }

    @Override
    public LockerDoorStatus queryBoxDoorStatus(LockerBox box) throws LockerHardwareException {
        return queryDoorStatus(Collections.singletonList(box)).get(0).getDoorStatus();
    }

    @Override
    public void sendCommand(String name, String arg) {
        String reply;
        try {
            reply = request("PRINT " + name + " " + arg);
        } catch (LockerHardwareException e) {
            throw new PrinterErrorException(e.getMessage());
        }
        if (reply.equals("ERR " + PrinterStatus.CableError)) {
            throw new PrinterCableException("printer " + name + ": " + reply);
        }
        if (reply.equals("ERR " + PrinterStatus.PageNotEnough)) {
            throw new PrinterPageNotEnoughException("printer " + name + ": " + reply);
        }
        if (!"OK".equals(reply)) {
            throw new PrinterErrorException("printer " + name + ": " + reply);
        }
    }

    @Override
    public PrinterStatus printerStatus() throws LockerHardwareException {
        return PrinterStatus.valueOf(request("PRINTER_STATUS"));
    }

    /**
     * Asks for all the boxes in one STATUS line; the answer's codes come in the same order.
     */
    private List<LockerBox> queryDoorStatus(List<? extends LockerBox> boxes) throws LockerHardwareException {
        StringBuilder line = new StringBuilder("STATUS ").append(lockerBoard);
        boxes.forEach(box -> line.append(' ').append(box.getBayNum()).append(' ').append(box.getBoxNum()));
        String[] codes = request(line.toString()).split(" ");
        List<LockerBox> list = new ArrayList<>(boxes.size());
        for (int i = 0; i < boxes.size(); i++) {
            LockerBox box = new LockerBox();
            box.setBayNum(boxes.get(i).getBayNum());
            box.setBoxNum(boxes.get(i).getBoxNum());
            box.setDoorStatus(LockerDoorStatus.parse(Integer.valueOf(codes[i])));
            list.add(box);
        }
        return list;
    }

    private String request(String line) throws LockerHardwareException {
        if (!started) {
            throw new LockerHardwareException("the locker manager is not started");
        }
        try (Socket socket = new Socket(lockerHost, lockerPort)) {
            socket.setSoTimeout(10000);
            socket.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (null == reply) {
                throw new IOException("no reply");
            }
            return reply;
        } catch (IOException e) {
            throw new LockerHardwareException("door board " + lockerHost + ":" + lockerPort + " " + line + ": " + e.getMessage(), e);
        }
    }

    private BufferedReader subscribe() throws IOException {
        eventSocket = new Socket(lockerHost, lockerPort);
        BufferedReader reader = new BufferedReader(new InputStreamReader(eventSocket.getInputStream(), StandardCharsets.UTF_8));
        eventSocket.getOutputStream().write(("EVENTS " + lockerBoard + "\n").getBytes(StandardCharsets.UTF_8));
        if (!"OK".equals(reader.readLine())) {
            throw new IOException("the door board refused the events subscription");
        }
        return reader;
    }

    /**
     * Posts each CLOSED line as a BoxClosedEvent; a lost connection is made again every 3 seconds
     * until stop.
     */
    private void listenClosedDoors(BufferedReader reader) {
        while (started) {
            try {
                if (null == reader) {
                    reader = subscribe();
                    // stop may have closed the previous socket while this one was being opened
                    if (!started) {
                        break;
                    }
                }
                String line;
                while (null != (line = reader.readLine())) {
                    String[] words = line.split(" ");
                    if ("CLOSED".equals(words[0])) {
                        LockerBox box = new LockerBox();
                        box.setBayNum(Integer.valueOf(words[1]));
                        box.setBoxNum(Integer.valueOf(words[2]));
                        box.setDoorStatus(LockerDoorStatus.Closed);
                        eventBus.post(new BoxClosedEvent(Collections.singletonList(box)));
                    }
                }
            } catch (IOException e) {
                if (started) {
                    LOGGER.warn("door board events {}:{}: {}", lockerHost, lockerPort, e.getMessage());
                }
            }
            closeEventSocket();
            reader = null;
            try {
                if (started) {
                    Thread.sleep(3000);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
        closeEventSocket();
    }

    private void closeEventSocket() {
        try {
            if (null != eventSocket) {
                eventSocket.close();
            }
        } catch (IOException e) {
            LOGGER.debug(e.getMessage(), e);
        }
    }

    /**
     * Receives BoxClosedEvents once registered, and unregisters itself when processEvent returns
     * true.
     */
    public static class DefaultBoxClosedListener implements ILockerManager.BoxClosedListener {

        private ManagedEventBus eventBus;

        public DefaultBoxClosedListener(ManagedEventBus eventBus) {
            this.eventBus = eventBus;
        }

        @Override
        @Subscribe
        public void onBoxClosedOnceEvent(BoxClosedEvent event) {
            if (processEvent(event)) {
                eventBus.unregister(this);
            }
        }

        /**
         * Returns true when this listener is done with the events.
         */
        public boolean processEvent(BoxClosedEvent event) {
            return false;
        }
    }
}
