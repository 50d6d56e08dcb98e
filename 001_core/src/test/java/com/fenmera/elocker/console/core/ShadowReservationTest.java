package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * A shadow delta with reservedParcels reserves boxes, deletes the shadow and confirms.
 */
public class ShadowReservationTest {

    @Test
    public void deltaReservesBoxesAndIsConfirmed() throws Exception {
        Console.context();
        try (Mqtt mqtt = new Mqtt("$aws/things/locker-dev-L001/shadow/delete", "locker/dev/L001/reservation")) {
            // Only the free L boxes can take L parcels; the locker has two L boxes, so one parcel at least is left out.
            int freeLargeBoxes = StartupTest.count("select count(*) from tb_locker_box where box_size = 3"
                    + " and box_status = 0 and (door_status is null or door_status != 2)");
            mqtt.publish("$aws/things/locker-dev-L001/shadow/update/delta",
                    "{\"state\":{\"reservedParcels\":{\"PL1\":\"3\",\"PL2\":\"3\",\"PL3\":\"3\"},\"ticketId\":\"T1\"}}");
            assertTrue(mqtt.next().startsWith("$aws/things/locker-dev-L001/shadow/delete "));
            String message = mqtt.next();
            assertTrue(message.startsWith("locker/dev/L001/reservation "));
            JSONObject confirm = JSON.parseObject(message.substring(message.indexOf(' ') + 1));
            assertEquals("T1", confirm.getString("ticketId"));
            assertEquals(freeLargeBoxes, confirm.getJSONArray("reservation").size());
        }
    }
}
