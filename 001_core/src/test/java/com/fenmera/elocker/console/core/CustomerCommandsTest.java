/*
 * Drives the console's customer commands over port 8080 with Console.Client, then checks the
 * results on the board (Console.board), in the database (NamedParameterJdbcTemplate) and in the
 * cloud (Console.cloud). Port 8081 carries the events the console pushes. collectPrintAndLogout
 * logs in for P2001, closes and reopens its box, and prints receipts in two languages. It also
 * checks that the collected status reaches the cloud only after logout. doorErrors reports both
 * door errors for P2002. Both tests close the box they opened and log out before they end.
 */
package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fenmera.elocker.console.core.service.ILockerService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The customer jobs over TCP 8080: P2001 (box 1/2) is collected, P2002 (box 2/2) reports errors.
 */
public class CustomerCommandsTest {

    @Test
    public void collectPrintAndLogout() throws Exception {
        // The two rows take negative rowids so that one later delete with rowid < 0 removes them
        // both.
        NamedParameterJdbcTemplate db = Console.bean(NamedParameterJdbcTemplate.class);
        // parcels listed before P2001 whose phone does not parse, or is shorter than eight digits
        db.update("insert into tb_parcel (rowid, parcel_id, customer_phone, fetch_code, status) values"
                + " (-2, 'P0002', 'no phone', '123456', 'DeliveredToLocker'), (-1, 'P0001', '8521234', '123456', 'DeliveredToLocker')", Collections.emptyMap());
        // c sends the customer commands, and events reads the lines the console pushes, here the
        // boxClosed line.
        try (Console.Client c = new Console.Client(8080); Console.Client events = new Console.Client(8081)) {
            // A wrong fetch code gets 40100, the same code that courier/boxes gets without a login
            // in ProtocolRulesTest.
            assertEquals(40100, login(c, "61234567", "000000").getIntValue("code"));
            // The right fetch code opens bay 1 box 2, the box of P2001, even with the two unusable
            // parcels listed ahead of it.
            Console.assertBox(login(c, "61234567", "123456"), 1, 2);
            // The extra rows go as soon as the login has passed them, so they play no part in the
            // later syncs.
            db.update("delete from tb_parcel where rowid < 0", Collections.emptyMap());
            assertTrue(Console.board("status").contains("1/2"));
            assertEquals("CollectedByRecipient", Console.parcel("P2001").get("next_status"));
            // A receipt asked for while the door is still open gets 40602. The same call succeeds
            // further down once the door has closed.
            assertEquals(40602, c.send("customer/receipt", "en").getIntValue("code"));
            // Closing through the board makes the console push a line starting with boxClosed on
            // port 8081.
            Console.board("close 1 2");
            assertTrue(events.readLine().startsWith("boxClosed"));
            // customer/reopen opens the same box again for the customer who is still logged in.
            Console.assertBox(c.send("customer/reopen", ""), 1, 2);
            assertTrue(Console.board("status").contains("1/2"));
            Console.board("close 1 2");

            // Each language prints one receipt into receipt.txt under the stub directory, so the
            // file read back holds the English and the Chinese parcel lines.
            assertEquals("done", c.send("customer/receipt", "en").getString("data"));
            assertEquals("done", c.send("customer/receipt", "zh").getString("data"));
            String receipt = new String(Files.readAllBytes(Paths.get(Console.STUB_DIR, "receipt.txt")), StandardCharsets.UTF_8);
            assertTrue(receipt.contains("Parcel Number:P2001") && receipt.contains("包裹編號:P2001"));

            // no parcel sync while a user is logged in
            Console.bean(ILockerService.class).syncLocalParcel2Server(null);
            // The sync ran while the customer was logged in, so the cloud still shows the old
            // status.
            assertEquals("DeliveredToLocker", cloudStatus("P2001"));
            assertEquals("done", c.send("customer/logout", "").getString("data"));
            // After logout the status reaches the cloud in the background. The loop polls up to 50
            // times, 200 ms apart (about 10 s), before the final assert.
            for (int i = 0; i < 50 && !"CollectedByRecipient".equals(cloudStatus("P2001")); i++) {
                Thread.sleep(200);
            }
            assertEquals("CollectedByRecipient", cloudStatus("P2001"));
        }
    }

    @Test
    public void doorErrors() throws Exception {
        try (Console.Client c = new Console.Client(8080)) {
            // Phone 13800138 with fetch code 246810 opens bay 2 box 2, the box of P2002.
            Console.assertBox(login(c, "13800138", "246810"), 2, 2);
            // An opened-door error leaves next_status at Pending instead of CollectedByRecipient.
            assertEquals("done", c.send("customer/opened/error", "").getString("data"));
            assertEquals("Pending", Console.parcel("P2002").get("next_status"));
            // A closed-door error is recorded on the box row, which the next query reads back as
            // door_status 2.
            assertEquals("done", c.send("customer/closed/error", "").getString("data"));
            Map<String, Object> box = Console.bean(NamedParameterJdbcTemplate.class).queryForMap(
                    "select * from tb_locker_box where parcel_id = :id", Collections.singletonMap("id", "P2002"));
            assertEquals(2, box.get("door_status"));
            // The door is closed on the board and the user logged out, so later tests find box 2/2
            // shut and no session.
            Console.board("close 2 2");
            c.send("customer/logout", "");
        }
    }

    /**
     * Sends the phone as username and the fetch code as password, and returns the whole reply so
     * that callers can read either code or data.
     */
    private static JSONObject login(Console.Client client, String phone, String fetchCode) throws Exception {
        JSONObject user = new JSONObject();
        user.put("username", phone);
        user.put("password", fetchCode);
        return client.send("customer/login", user);
    }

    /**
     * Reads the status of the first parcel the cloud returns for the id. An empty array makes
     * getJSONObject(0) throw, not return null.
     */
    private static String cloudStatus(String id) throws Exception {
        return ((JSONArray) Console.cloud("parcels?parcelIds=" + id)).getJSONObject(0).getString("status");
    }
}
