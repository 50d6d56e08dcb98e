/*
 * Checks the reply codes that every command on port 8080 obeys: a command that needs a login, an
 * unknown command, broken JSON, a bad data field, and a command meant for another role. It also
 * checks the anonymous locker/info. idleUserIsLoggedOut moves the Joda clock so that a login is
 * dated in the past, then waits for the minute-based idle check. The last test takes
 * LoginAndSyncInterceptor's private syncParcelLock by reflection and holds it while a login runs.
 * All logins go through login with courier2/pass2.
 */
package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The rules every command rests on, and the anonymous locker/info.
 */
public class ProtocolRulesTest {

    @Test
    public void lockerInfo() throws Exception {
        try (Console.Client c = new Console.Client(8080)) {
            // locker/info needs no login, and its data carries both boxes and profile.
            JSONObject data = c.send("locker/info", "").getJSONObject("data");
            assertEquals(6, data.getJSONArray("boxes").size());
            // Two bays of three boxes each match the six boxes counted above.
            assertEquals("[[1,2,3],[1,2,3]]", data.getJSONObject("profile").getString("lockerStructure"));
        }
    }

    @Test
    public void refusedCommands() throws Exception {
        try (Console.Client c = new Console.Client(8080)) {
            assertEquals(40100, c.send("courier/boxes", "").getIntValue("code"));
            assertEquals(40401, c.send("no/such/command", "").getIntValue("code"));
            // c.line sends a raw line made of the command, a space and a JSON body. Broken JSON
            // gets 40002, while well-formed JSON with data "" gets a plain 400.
            assertEquals(40002, code(c.line("locker/info {not json")));
            assertEquals(400, code(c.line("locker/info {\"data\":\"\"}")));
            assertEquals(200, login(c).getIntValue("code"));
            // A courier session calling a customer command gets 40300, not 40100.
            assertEquals(40300, c.send("customer/reopen", "").getIntValue("code"));
            // Logging out keeps the courier session from carrying over into later commands.
            c.send("courier/logout", "");
        }
    }

    /**
     * The idle check runs a minute after the connection opens and every minute after; the login
     * is dated 61 s back so that the first check already finds it idle.
     */
    @Test
    public void idleUserIsLoggedOut() throws Exception {
        try (Console.Client c = new Console.Client(8080)) {
            // The time is taken before the login because the idle checks are timed from the moment
            // the connection opened.
            long opened = System.currentTimeMillis();
            // A -61000 offset dates the login 61 s back. The finally puts back the system clock
            // even if the login fails, since the whole JVM reads the same Joda clock.
            DateTimeUtils.setCurrentMillisOffset(-61000);
            try {
                assertEquals(200, login(c).getIntValue("code"));
            } finally {
                DateTimeUtils.setCurrentMillisSystem();
            }
            // Sleeps until 62 s after opening. The check at 60 s then sees a login dated over a
            // minute back, and the extra 2 s give the check time to finish.
            Thread.sleep(opened + 62000 - System.currentTimeMillis());
            assertEquals(40100, c.send("courier/boxes", "").getIntValue("code"));
        }
    }

    /**
     * A login that gives up after waiting about 10 s for a running sync leaves the syncs free to
     * run again, though its connection stays open.
     */
    @Test
    public void loginThatGaveUpOnASyncDoesNotBlockLaterSyncs() throws Exception {
        // Reflection reaches the private lock on the Spring bean, and holding it makes the login
        // find a sync already running.
        Field field = LoginAndSyncInterceptor.class.getDeclaredField("syncParcelLock");
        field.setAccessible(true);
        ReentrantLock sync = (ReentrantLock) field.get(Console.bean(LoginAndSyncInterceptor.class));
        try (Console.Client c = new Console.Client(8080)) {
            sync.lock();
            try {
                // With the lock held, the login waits and then gives up with 50000. The unlock
                // sits in a finally so a failed assert never leaves the lock held.
                assertEquals(50000, login(c).getIntValue("code"));
            } finally {
                sync.unlock();
            }
            // Setting next_status to the current status gives the job one pending parcel, and the
            // 1 confirms exactly one row changed.
            assertEquals(1, Console.bean(NamedParameterJdbcTemplate.class).update(
                    "update tb_parcel set next_status = status where parcel_id = 'P2002'", new HashMap<>()));
            // If the failed login still blocked syncs, the job would leave next_status set. A
            // count of 0 shows that the job ran.
            Console.bean(SpringSchedule.class).updateParcelStatus();
            assertEquals(0, StartupTest.count("select count(*) from tb_parcel where parcel_id = 'P2002' and next_status is not null"));
        }
    }

    private static JSONObject login(Console.Client client) throws Exception {
        JSONObject user = new JSONObject();
        user.put("username", "courier2");
        user.put("password", "pass2");
        return client.send("courier/login", user);
    }

    /**
     * Reads the code from a raw reply line, for commands sent without Client.send.
     */
    private static int code(String reply) {
        return JSON.parseObject(reply).getIntValue("code");
    }
}
