/*
 * Runs one long courier round against the running console over TCP 8080, with a second client on
 * 8081 receiving notifications. It checks reply codes, board status, database rows, the receipt
 * file and the cloud's parcel record. The steps share state and must stay in this order, because
 * each delivery, collect and door close changes which boxes are free, open or holding a parcel.
 * Each door that is opened is closed through Console.board before a later step needs it closed.
 */
package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The courier jobs over TCP 8080, run as one round in order: the expired P3001 blocks FASTCO
 * deliveries until it is collected. The delivered P1001 is then collected by its customer.
 */
public class CourierCommandsTest {

    @Test
    public void courierRound() throws Exception {
        try (Console.Client c = new Console.Client(8080); Console.Client events = new Console.Client(8081)) {
            // 40100 is the reply to a wrong password, the same code the admin login uses.
            assertEquals(40100, login(c, "courier1", "wrong").getIntValue("code"));
            JSONObject info = login(c, "courier1", "pass1").getJSONObject("data");
            // The login lists the expired P3001 first. While it is uncollected, a delivery of
            // P1001 is refused with 40001.
            assertEquals("P3001", info.getJSONArray("parcels").getJSONObject(0).getString("id"));
            assertTrue(info.getJSONArray("openedBoxes").isEmpty());
            assertEquals(40001, deliver(c, "P1001").getIntValue("code"));

            // collect the expired parcel; closing its door reaches the front end
            Console.assertBox(c.send("courier/collect", "P3001"), 2, 1);
            // The board status lists the box it holds open, so contains("2/1") shows that the door
            // really opened.
            assertTrue(Console.board("status").contains("2/1"));
            Console.board("close 2 1");
            // Blocks until the notification line arrives, for up to the client's read timeout.
            assertTrue(events.readLine().startsWith("boxClosed"));

            // deliver, repeat, then a bigger box once the first door is closed
            Console.assertBox(deliver(c, "P1001"), 1, 1);
            assertTrue(Console.board("status").contains("1/1"));
            assertTrue(Console.parcel("P1001").get("fetch_code").toString().matches("\\d{6}"));
            // A second delivery of the same parcel gives 40603. Asking for a bigger box while 1/1
            // is still open gives 40602; once that door is closed, the bigger box 1/3 is given and
            // holds the parcel.
            assertEquals(40603, deliver(c, "P1001").getIntValue("code"));
            assertEquals(40602, c.send("courier/delivery/bigger", id("P1001")).getIntValue("code"));
            Console.board("close 1 1");
            Console.assertBox(c.send("courier/delivery/bigger", id("P1001")), 1, 3);
            assertEquals("P1001", box(1, 3).get("parcel_id"));
            Console.board("close 1 3");
            // Reopen with an empty body opens the courier's last box again, here 1/3.
            Console.assertBox(c.send("courier/reopen", new JSONObject()), 1, 3);
            assertTrue(Console.board("status").contains("1/3"));
            Console.board("close 1 3");

            // an opened error moves P1003 to another box, a closed error then makes it Pending
            Console.assertBox(deliver(c, "P1003"), 1, 1);
            // The box P1003 moves to is not known in advance, so its bay and number are read from
            // the reply and used for the row check, the courier2 check and the door close below.
            // Box 1/1 is left with door_status 2.
            JSONObject moved = c.send("courier/delivery/opened/error", new JSONObject()).getJSONObject("data");
            int bay = moved.getIntValue("bayNum"), num = moved.getIntValue("boxNum");
            assertEquals("P1003", box(bay, num).get("parcel_id"));
            assertEquals(2, box(1, 1).get("door_status"));
            try (Console.Client c2 = new Console.Client(8080)) {
                // courier2's login lists exactly one opened box, the one P1003 was moved to.
                JSONArray opened = login(c2, "courier2", "pass2").getJSONObject("data").getJSONArray("openedBoxes");
                assertEquals(1, opened.size());
                assertEquals(num, opened.getJSONObject(0).getIntValue("boxNum"));
                // SLOWCO owns no box, so its delivery goes Pending
                assertEquals(40403, deliver(c2, "P1002").getIntValue("code"));
                assertEquals("Pending", Console.parcel("P1002").get("next_status"));
                c2.send("courier/logout", "");
            }
            // The closed error on P1003 fails with 40403 and leaves the parcel Pending.
            assertEquals(40403, c.send("courier/delivery/closed/error", id("P1003")).getIntValue("code"));
            assertEquals("Pending", Console.parcel("P1003").get("next_status"));
            Console.board("close 1 1");
            Console.board("close " + bay + " " + num);

            // The collect errors act on P3001, collected at the start of the round. The opened
            // error marks it Pending, and the closed error leaves box 2/1 with box_status 0.
            assertEquals("done", c.send("courier/collect/opened/error", new JSONObject()).getString("data"));
            assertEquals("Pending", Console.parcel("P3001").get("next_status"));
            assertEquals("done", c.send("courier/collect/closed/error", new JSONObject()).getString("data"));
            assertEquals(0, box(2, 1).get("box_status"));
            assertEquals("done", c.send("courier/pending", "P1002").getString("data"));

            assertEquals("done", c.send("courier/receipt", "").getString("data"));
            String receipt = new String(Files.readAllBytes(Paths.get(Console.STUB_DIR, "receipt.txt")), StandardCharsets.UTF_8);
            // The receipt must name the courier's job and the parcel P1002 that was made pending
            // above.
            assertTrue(receipt.contains("Job ID: courier1") && receipt.contains("P1002"));
            assertEquals("done", c.send("courier/logout", "").getString("data"));
            // After logout, the cloud's record of P1001 is DeliveredToLocker with the same fetch
            // code as the console's row.
            JSONObject synced = ((JSONArray) Console.cloud("parcels?parcelIds=P1001")).getJSONObject(0);
            assertEquals("DeliveredToLocker", synced.getString("status"));
            assertEquals(Console.parcel("P1001").get("fetch_code"), synced.getString("fetchCode"));

            // the customer (phone 85291230001) collects it with that fetch code
            Console.assertBox(c.send("customer/login", user("91230001", synced.getString("fetchCode"))), 1, 3);
            Console.board("close 1 3");
            assertEquals("done", c.send("customer/receipt", "en").getString("data"));
            assertEquals("done", c.send("customer/logout", "").getString("data"));

            // a new login on this connection has no collect of the last one to report on
            assertEquals(200, login(c, "courier1", "pass1").getIntValue("code"));
            assertEquals(40403, c.send("courier/collect/opened/error", new JSONObject()).getIntValue("code"));
            // with no free box, P1004 goes Pending and leaves no box to reopen
            NamedParameterJdbcTemplate db = Console.bean(NamedParameterJdbcTemplate.class);
            // Giving every box without a parcel to the owner NOBODY leaves FASTCO no free box; the
            // finally hands those boxes back to FASTCO.
            db.update("update tb_locker_box set owner = 'NOBODY' where parcel_id is null", Collections.emptyMap());
            try {
                assertEquals(40403, deliver(c, "P1004").getIntValue("code"));
            } finally {
                db.update("update tb_locker_box set owner = 'FASTCO' where owner = 'NOBODY'", Collections.emptyMap());
            }
            // The refused delivery opened nothing, so reopen has no box and its data is null.
            assertNull(c.send("courier/reopen", new JSONObject()).get("data"));
            c.send("courier/logout", "");
        }
    }

    private static JSONObject login(Console.Client client, String username, String password) throws Exception {
        return client.send("courier/login", user(username, password));
    }

    private static JSONObject user(String username, String password) {
        JSONObject user = new JSONObject();
        user.put("username", username);
        user.put("password", password);
        return user;
    }

    private static JSONObject id(String parcelId) {
        return new JSONObject(Collections.singletonMap("parcelId", parcelId));
    }

    private static JSONObject deliver(Console.Client client, String parcelId) throws Exception {
        return client.send("courier/delivery", id(parcelId));
    }

    /**
     * The JSONObject serves as the named-parameter map, and queryForMap expects exactly one
     * matching row.
     */
    private static Map<String, Object> box(int bayNum, int boxNum) {
        JSONObject key = new JSONObject();
        key.put("bay", bayNum);
        key.put("box", boxNum);
        return Console.bean(NamedParameterJdbcTemplate.class).queryForMap(
                "select * from tb_locker_box where bay_num = :bay and box_num = :box", key);
    }
}
