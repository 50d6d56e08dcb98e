/*
 * Drives the running console through Console: it logs in as admin over TCP 8080, sends commands,
 * and checks the replies, the database row of box 2/3, the door board's state, the receipt file
 * and the camera photo files. Tests that change shared state put it back in finally blocks, so
 * later tests see the same context unchanged. They close door 2/3, restore its row, reset the
 * printer status and restore the locker port.
 */
package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerBox;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The admin login and commands over TCP 8080, and the camera photos of CommandAOP.
 * Admin opens and updates box 2/3 only.
 */
public class AdminCommandsTest {
    private static final String HOME = System.getProperty("user.home");
    /**
     * BOX and SET read and write the same three columns of the box 2/3 row, so a map read with BOX
     * can be written back unchanged with SET.
     */
    private static final String BOX = "select box_status, parcel_id, pending_update from tb_locker_box where bay_num = 2 and box_num = 3";
    private static final String SET = "update tb_locker_box set box_status = :box_status, parcel_id = :parcel_id, pending_update = :pending_update where bay_num = 2 and box_num = 3";

    private static JSONObject user(String password) {
        return JSON.parseObject("{\"username\":\"admin\",\"password\":\"" + password + "\"}");
    }

    private static JSONObject box() {
        return JSON.parseObject("{\"bayNum\":2,\"boxNum\":3}");
    }

    /**
     * Fails the calling test at once if the login reply's data is not "done"; the caller owns the
     * returned client and must close it.
     */
    private static Console.Client login() throws IOException {
        Console.Client admin = new Console.Client(8080);
        assertEquals("done", admin.send("admin/login", user("admin123")).getString("data"));
        return admin;
    }

    private static NamedParameterJdbcTemplate db() {
        return Console.bean(NamedParameterJdbcTemplate.class);
    }

    @Test
    public void loginChecksThePasswordAndLogoutEndsIt() throws Exception {
        try (Console.Client admin = new Console.Client(8080)) {
            // 40100 is the reply to a wrong password and also to any command sent before login or
            // after logout.
            assertEquals(40100, admin.send("admin/login", user("wrong")).getIntValue("code"));
            assertEquals(40100, admin.send("admin/boxes", "").getIntValue("code"));
            assertEquals("done", admin.send("admin/login", user("admin123")).getString("data"));
            assertEquals(200, admin.send("admin/boxes", "").getIntValue("code"));
            assertEquals("done", admin.send("admin/logout", "").getString("data"));
            assertEquals(40100, admin.send("admin/boxes", "").getIntValue("code"));
        }
    }

    @Test
    public void openBoxShowsInBoxesAndLoginAndOpeningLeavePhotos() throws Exception {
        try (Console.Client admin = login()) {
            assertEquals(3, admin.send("admin/open/box", box()).getJSONObject("data").getIntValue("boxNum"));
            JSONArray boxes = admin.send("admin/boxes", "").getJSONArray("data");
            // The admin view lists six boxes, and only 2/3, which was just opened, reports
            // doorStatus 1.
            assertEquals(6, boxes.size());
            for (JSONObject box : boxes.toJavaList(JSONObject.class)) {
                boolean opened = box.getIntValue("bayNum") == 2 && box.getIntValue("boxNum") == 3;
                assertEquals(opened ? 1 : 0, box.getIntValue("doorStatus"));
            }
        } finally {
            // Closing the door through the board's control port leaves it closed for the other
            // tests, even when an assertion above failed.
            Console.board("close 2 3");
        }
        // one photo per camera (cameras 1 and 2), taken on threads of their own
        File day = new File(HOME, "camera/" + new DateTime().toString("yyyy-MM-dd"));
        List<String> prefixes = Arrays.asList("admin_admin_login_", "admin_admin_openBox_2_3_");
        // Photos are written on other threads, so this polls up to 50 times at 200 ms, about 10
        // seconds, for 2 prefixes × 2 cameras = 4 matches.
        for (int i = 0; i < 50 && count(day, prefixes) < 4; i++) {
            Thread.sleep(200);
        }
        assertEquals(4, count(day, prefixes));

        // a box opened on a thread where nobody logged in still opens, and is photographed
        LockerBox box = new LockerBox();
        box.setBayNum(2);
        box.setBoxNum(3);
        try {
            // No admin logged in on this thread, and the expected names carry null where the
            // logged-in photos above carry admin.
            Console.bean(ILockerManager.class).openBox(box, event -> { });
        } finally {
            Console.board("close 2 3");
        }
        for (int i = 0; i < 50 && count(day, Arrays.asList("admin_null_openBox_2_3_")) < 2; i++) {
            Thread.sleep(200);
        }
        assertEquals(2, count(day, Arrays.asList("admin_null_openBox_2_3_")));
    }

    /** Photos named prefix + millis + _cameraN.jpg, for each prefix and camera 1 and 2, counted once each. */
    private static int count(File day, List<String> prefixes) {
        // list returns null while the day's directory does not exist yet, which gives a count of
        // 0.
        String[] names = day.list();
        int count = 0;
        for (String prefix : prefixes) {
            for (String camera : Arrays.asList("1", "2")) {
                // Each prefix and camera pair adds at most 1, however many files match, so the
                // result runs from 0 to 2 × the number of prefixes. Photos left from earlier runs
                // on the same day also match. The prefixes hold only letters, digits and
                // underscores, so they match literally inside the pattern.
                if (null != names && Arrays.stream(names).anyMatch(n -> n.matches(prefix + "\\d+_camera" + camera + "\\.jpg"))) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void updateBoxRecomputesItsStatus() throws Exception {
        // The row is saved first so that finally can write it back. The values put in its place,
        // status 2 and pending_update 1, are ones the update command must overwrite.
        Map<String, Object> before = db().queryForMap(BOX, new HashMap<>());
        Map<String, Object> wrong = new HashMap<>(before);
        wrong.put("box_status", 2);
        wrong.put("pending_update", 1);
        try (Console.Client admin = login()) {
            db().update(SET, wrong);
            assertEquals("done", admin.send("admin/update/box", box()).getString("data"));
            Map<String, Object> after = db().queryForMap(BOX, new HashMap<>());
            // a box with no parcel is Empty (0), one holding a parcel that is not pending Full (1)
            assertEquals(null == before.get("parcel_id") ? 0 : 1, ((Number) after.get("box_status")).intValue());
            assertEquals(0, ((Number) after.get("pending_update")).intValue());
        } finally {
            db().update(SET, before);
        }
    }

    @Test
    public void printerSampleAndStatus() throws Exception {
        File receipt = new File(Console.STUB_DIR, "receipt.txt");
        // Only text added after this point is checked: printed is the file's length in characters
        // before the sample, or 0 if the file does not exist yet.
        int printed = receipt.isFile() ? Files.readString(receipt.toPath()).length() : 0;
        try (Console.Client admin = login()) {
            assertEquals("done", admin.send("admin/printer/sample", "").getString("data"));
            String sample = Files.readString(receipt.toPath()).substring(printed);
            // The new text must be exactly the sample image line and a dashed cut line, after any
            // leading whitespace.
            assertTrue(sample, sample.matches("(?s)\\s*\\[image sample.png]\n-+ cut -+\n"));
            assertEquals("Normal", admin.send("admin/printer/status", "").getString("data"));
            // The door board reports the printer state, so setting it there changes what
            // admin/printer/status returns.
            Console.board("printer PageNotEnough");
            assertEquals("PageNotEnough", admin.send("admin/printer/status", "").getString("data"));
            // a door board that does not answer gives an error reply to that request
            ILockerManager manager = Console.bean(ILockerManager.class);
            // With the manager pointed at port 1, the status request gets no board answer. The
            // reply carries code 50000 and still echoes a request id.
            manager.setLockerPort(1);
            try {
                JSONObject reply = admin.send("admin/printer/status", "");
                assertEquals(50000, reply.getIntValue("code"));
                assertTrue(reply.getString("requestId").length() > 0);
            } finally {
                // Restores the port from the shadow profile, which is the value the other tests
                // rely on.
                manager.setLockerPort(Console.bean(ILockerService.class).getShadowProfile().getLockerPort());
            }
        } finally {
            Console.board("printer Normal");
        }
    }

    /** A door close reaches a connected notification client. */
    @Test
    public void resetDoorListenerSendsClosedDoorsToTheFrontEnd() throws Exception {
        // The 8081 client connects before the door closes, so it is already in the notification
        // group when boxClosed is broadcast.
        try (Console.Client front = new Console.Client(8081); Console.Client admin = login()) {
            assertEquals("done", admin.send("admin/reset/door/listener", "").getString("data"));
            assertEquals(200, admin.send("admin/open/box", box()).getIntValue("code"));
            Console.board("close 2 3");
            // Blocks for up to the client's 20-second read timeout. The text after "boxClosed " is
            // a JSON array whose first entry is the closed box.
            String line = front.readLine();
            assertTrue(line, line.startsWith("boxClosed ["));
            JSONObject closed = JSON.parseArray(line.substring("boxClosed ".length())).getJSONObject(0);
            assertEquals(2, closed.getIntValue("bayNum"));
            assertEquals(3, closed.getIntValue("boxNum"));
        } finally {
            Console.board("close 2 3");
        }
    }

    @Test
    public void checkCamerasSavesOneSnapshotPerCamera() throws Exception {
        try (Console.Client admin = login()) {
            List<String> files = admin.send("admin/check/cameras", "").getJSONArray("data").toJavaList(String.class);
            // Both files must come back in camera order, as absolute paths in the user's home
            // directory, and each must be non-empty.
            assertEquals(Arrays.asList(new File(HOME, "camera_1.jpg").getAbsolutePath(), new File(HOME, "camera_2.jpg").getAbsolutePath()), files);
            for (String file : files) {
                assertTrue(file, new File(file).length() > 0);
            }
        }
    }
}
