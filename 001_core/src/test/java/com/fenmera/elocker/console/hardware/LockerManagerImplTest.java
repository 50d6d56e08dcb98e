/*
 * Tests LockerManagerImpl against a private run of board.py started with python3 on two free
 * ports. The manager talks to one port as the locker board. control() uses the other to close
 * doors, make a door fail or set the printer status. The board starts once per class, and
 * startBoard waits until its control port answers. Each test gets a new manager, started before
 * the test and stopped after it, on that test instance's ManagedEventBus. Broadcasts from
 * LockerBoxClosedListener land in the broadcasts queue through an in-test INotificationService.
 * What the board prints is read back from receipt.txt in a temporary folder.
 */
package com.fenmera.elocker.console.hardware;

import com.fenmera.elocker.console.core.LockerBoxClosedListener;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;
import com.fenmera.elocker.console.hardware.exception.PrinterPageNotEnoughException;
import com.fenmera.elocker.console.notification.INotificationService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * LockerManagerImpl against its own stubs/board.py on free ports (the shared one on 9101 serves
 * the running console).
 */
public class LockerManagerImplTest {

    /**
     * A single python process serves every test in the class and is destroyed in stopBoard.
     */
    private static Process board;
    private static int boardPort;
    private static int controlPort;
    /**
     * board.py gets this path as its third argument and writes the printed output there.
     */
    private static File receipt;

    private final ManagedEventBus eventBus = new ManagedEventBus();
    /**
     * Collects every broadcast object. Tests either poll it with a timeout or check its size.
     */
    private final BlockingQueue<Object> broadcasts = new LinkedBlockingQueue<>();
    /**
     * Only broadcast acts, while start and stop do nothing, so notifications stay inside the test.
     */
    private final INotificationService notifications = new INotificationService() {
        public void start() {
        }

        public void stop() {
        }

        public void broadcast(String prefix, Object obj) {
            broadcasts.add(obj);
        }
    };
    private LockerManagerImpl manager;

    @BeforeClass
    public static void startBoard() throws Exception {
        // Both ports come from freePort, which binds port 0 and lets the OS choose.
        boardPort = freePort();
        controlPort = freePort();
        File dir = Files.createTempDirectory("board").toFile();
        receipt = new File(dir, "receipt.txt");
        // surefire runs in target/ and gives the module folder as basedir
        String script = System.getProperty("basedir", ".") + "/../stubs/board.py";
        // The arguments are the board port, the control port and the receipt path. Output and
        // errors both go to board.log in the temporary folder.
        board = new ProcessBuilder("python3", script, "" + boardPort, "" + controlPort, receipt.getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "board.log")).start();
        // Sends "status" on the control port up to 51 times, 100 ms apart (about 5 s). After the
        // last try it rethrows the error, so the class fails if the board never comes up.
        for (int i = 0; ; i++) {
            try {
                control("status");
                return;
            } catch (Exception e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopBoard() {
        board.destroy();
    }

    @Before
    public void startManager() {
        // The manager gets host, board port and board number 1, and then start.
        // queriesFailBeforeStart shows that queries need the start.
        manager = new LockerManagerImpl();
        manager.setEventBus(eventBus);
        manager.setLockerHost("127.0.0.1");
        manager.setLockerPort(boardPort);
        manager.setLockerBoard(1);
        manager.start();
    }

    @After
    public void stopManager() {
        manager.stop();
    }

    @Test
    public void openedDoorClosesAndReachesItsListener() throws Exception {
        LockerBox box = box(1, 2);
        // The door reads Opened right after openBox returns, before any close arrives.
        manager.openBox(box, new LockerBoxClosedListener(eventBus, notifications, box));
        assertEquals(LockerDoorStatus.Opened, manager.queryBoxDoorStatus(box));

        // The close makes the listener broadcast a List of closed boxes. Its first entry must be
        // bay 1 box 2, and a null after 5 s fails on get.
        control("close 1 2");
        List<LockerBox> closed = (List<LockerBox>) broadcasts.poll(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(1, 2), Arrays.asList(closed.get(0).getBayNum(), closed.get(0).getBoxNum()));
        assertEquals(LockerDoorStatus.Closed, manager.queryBoxDoorStatus(box));
    }

    @Test
    public void listenerStopsAfterItsBoxAndRegistersOnce() throws Exception {
        BlockingQueue<BoxClosedEvent> seen = new LinkedBlockingQueue<>();
        // An anonymous DefaultBoxClosedListener that records each event it handles.
        ILockerManager.BoxClosedListener probe = new LockerManagerImpl.DefaultBoxClosedListener(eventBus) {
            @Override
            public void onBoxClosedOnceEvent(BoxClosedEvent event) {
                seen.add(event);
            }
        };
        // Registering the same probe twice must count once. Otherwise each close would arrive
        // twice and break the 1, 2, 3 order checked below.
        manager.onBoxClosedEvent(probe);
        manager.onBoxClosedEvent(probe);
        // Only box 4/1 gets a LockerBoxClosedListener, while boxes 4/2 and 4/3 open with null.
        manager.openBox(box(4, 1), new LockerBoxClosedListener(eventBus, notifications, box(4, 1)));
        manager.openBox(box(4, 2), null);
        manager.openBox(box(4, 3), null);
        control("close 4 1");
        control("close 4 2");
        control("close 4 3");

        // events are dispatched one after another, so once the third arrives the others are done
        for (int boxNum = 1; boxNum <= 3; boxNum++) {
            assertEquals(boxNum, (int) seen.poll(5, TimeUnit.SECONDS).list.get(0).getBoxNum());
        }
        // A single broadcast shows that the listener for 4/1 acted on its own close and not on the
        // closes of 4/2 and 4/3.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void queriesTheHandedInBoxes() throws Exception {
        // queryAllDoorStatus reports on the boxes handed in here, in the same order: 2/1 never
        // opened, 2/2 opened.
        manager.setLockerBoxes(Arrays.asList(box(2, 1), box(2, 2)));
        manager.openBox(box(2, 2), null);

        List<LockerBox> boxes = manager.queryAllDoorStatus();
        assertEquals(LockerDoorStatus.Closed, boxes.get(0).getDoorStatus());
        assertEquals(LockerDoorStatus.Opened, boxes.get(1).getDoorStatus());
    }

    @Test(expected = LockerHardwareException.class)
    public void queriesFailBeforeStart() throws Exception {
        // A manager that was never started throws LockerHardwareException instead of returning a
        // list.
        new LockerManagerImpl().queryAllDoorStatus();
    }

    @Test
    public void doorThatWillNotOpen() throws Exception {
        LockerBox box = box(3, 1);
        // "fail 3 1" makes the board refuse to open that door. openBox then throws a
        // BoxOpenedException that carries the same box object, and the door stays Closed.
        control("fail 3 1");
        try {
            manager.openBox(box, null);
            fail();
        } catch (BoxOpenedException e) {
            assertSame(box, e.getBox());
        }
        assertEquals(LockerDoorStatus.Closed, manager.queryBoxDoorStatus(box));
    }

    @Test
    public void printsTheReceiptOnTheBoard() throws Exception {
        // Each printer command becomes a line in the receipt file. The image becomes [image name],
        // bold text is wrapped in **, a linefeed of 1 adds an empty line, and cut adds a dashed
        // line.
        manager.sendCommand("printer_init", "");
        manager.sendCommand("printer_image", "/home/printerImages/header_en.jpg");
        manager.sendCommand("printer_bold", "");
        manager.sendCommand("printer_text", "投遞清單");
        manager.sendCommand("printer_unbold", "");
        manager.sendCommand("printer_text", "Job ID: c1");
        manager.sendCommand("printer_linefeed", "1");
        manager.sendCommand("printer_cut", "");
        manager.sendCommand("printer_release", "");

        String printed = new String(Files.readAllBytes(receipt.toPath()), StandardCharsets.UTF_8);
        // endsWith is used because the shared receipt file may already hold output from earlier
        // tests in the class.
        assertTrue(printed, printed.endsWith("[image header_en.jpg]\n**投遞清單**\nJob ID: c1\n\n"
                + "--------------------- cut ----------------------\n"));
        assertEquals(PrinterStatus.Normal, manager.printerStatus());
    }

    @Test
    public void printerOutOfPaper() throws Exception {
        // Sets the board's printer to PageNotEnough. The finally resets it to Normal so the
        // receipt test passes whatever order the tests run in.
        control("printer PageNotEnough");
        try {
            assertEquals(PrinterStatus.PageNotEnough, manager.printerStatus());
            // Printing while out of paper must throw PrinterPageNotEnoughException, whose message
            // names the status. Reaching fail() means it did not throw.
            manager.sendCommand("printer_text", "lost");
            fail();
        } catch (PrinterPageNotEnoughException e) {
            assertTrue(e.getMessage().contains("PageNotEnough"));
        } finally {
            control("printer Normal");
        }
    }

    /**
     * Builds a box with only bay and box number set, which is all the manager needs to address a
     * door.
     */
    private static LockerBox box(int bayNum, int boxNum) {
        LockerBox box = new LockerBox();
        box.setBayNum(bayNum);
        box.setBoxNum(boxNum);
        return box;
    }

    /**
     * Opens a new connection for each line, sends it with an auto-flushing println and returns the
     * single reply line. The reply is null if the board closes without answering.
     */
    private static String control(String line) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", controlPort)) {
            new PrintWriter(socket.getOutputStream(), true).println(line);
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        }
    }

    /**
     * Binds port 0 so the OS picks a free port, then closes the socket and returns that port
     * number.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
