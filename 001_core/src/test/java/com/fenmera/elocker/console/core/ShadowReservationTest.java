package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/**
 * Job 12: a shadow delta with reservedParcels reserves boxes, deletes the shadow and confirms.
 */
public class ShadowReservationTest {

    @Test
    public void deltaReservesBoxesAndIsConfirmed() throws Exception {
        Console.context();
        try (Mqtt mqtt = new Mqtt("$aws/things/locker-dev-L001/shadow/delete", "locker/dev/L001/reservation")) {
            // The locker has two L boxes, one of them holding P2002, so three L parcels never all fit.
            mqtt.publish("$aws/things/locker-dev-L001/shadow/update/delta",
                    "{\"state\":{\"reservedParcels\":{\"P9\":\"1\",\"PL1\":\"3\",\"PL2\":\"3\",\"PL3\":\"3\"},\"ticketId\":\"T1\"}}");
            assertTrue(mqtt.next().startsWith("$aws/things/locker-dev-L001/shadow/delete "));
            String message = mqtt.next();
            assertTrue(message.startsWith("locker/dev/L001/reservation "));
            JSONObject confirm = JSON.parseObject(message.substring(message.indexOf(' ') + 1));
            assertEquals("T1", confirm.getString("ticketId"));
            assertTrue(confirm.getJSONArray("reservation").contains("P9"));
            assertFalse(confirm.getJSONArray("reservation").containsAll(java.util.Arrays.asList("PL1", "PL2", "PL3")));
        }
    }
}
