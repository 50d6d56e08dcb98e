/*
 * Checks what the console's start leaves behind: box and size rows, a parcel for every occupied
 * box, credentials, log appender settings, the SDK version and the upgrade scripts' result. It
 * also checks a freed connection pool, an active locker, files under the user's home and a
 * downloaded SDK. assertStarted runs after the first start and again after Console.restart on the
 * same database, so a second start must give the same counts. count is shared with other tests.
 * The refusal test swaps the REST client's API key and restores the real one in a finally.
 */
package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenmera.elocker.console.core.rest.RestClient;
import com.fenmera.elocker.console.core.service.ILockerService;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.dbcp2.BasicDataSource;
import org.junit.Test;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The start-up against the stand-ins, and a second start on the same database.
 */
public class StartupTest {
    private static final String HOME = System.getProperty("user.home");

    /**
     * Runs any query that yields one integer, including plain values such as version_code. A fresh
     * map is passed each time because the queries take no parameters.
     */
    static int count(String sql) {
        return Console.bean(NamedParameterJdbcTemplate.class).queryForObject(sql, new HashMap<>(), Integer.class);
    }

    private static void assertStarted() throws InterruptedException {
        // Exact counts catch a second start that inserts its rows again.
        assertEquals(6, count("select count(*) from tb_locker_box"));
        assertEquals(3, count("select count(*) from tb_locker_box_size"));
        // Every parcel that a box holds has been fetched from the cloud.
        assertEquals(0, count("select count(*) from tb_locker_box b where parcel_id is not null"
                + " and not exists (select 1 from tb_parcel p where p.parcel_id = b.parcel_id)"));
        assertTrue(count("select count(*) from tb_parcel") > 0);
        // Exactly one credentials row for locker-dev-L001 carries a key.
        assertEquals(1, count("select count(*) from tb_credentials where thing_name = 'locker-dev-L001' and access_key_id is not null"));
        assertEquals(1, count("select count(*) from tb_rolling_file_appender where file_name like '%json.log' and file_pattern like '%{yyyy-MM-dd-HH-mm}%'"));
        // The sdk version row reads back as 10000.
        assertEquals(10000, count("select version_code from tb_locker_version where name = 'sdk'"));
        // the upgrade scripts of the test resources ran in version order: 0.0.9 makes the table 0.0.10 fills
        assertEquals(1, count("select count(*) from tb_upgrade_check"));
        // the schema step gave its connection back
        BasicDataSource dataSource = Console.bean(BasicDataSource.class);
        // Connections can be returned after the start completes, so the loop waits up to 50 × 100
        // ms for none to be active.
        for (int i = 0; i < 50 && dataSource.getNumActive() > 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(0, dataSource.getNumActive());
        assertTrue(Console.bean(ILockerService.class).isActiveLocker());
        assertTrue(new File(HOME, ".l2-locker.properties").isFile());
        assertTrue(new File(HOME, "printerImages/header_en.jpg").isFile());
        assertTrue(new File(HOME, "printerImages/header_zh.jpg").isFile());
        // latest/sdk names a newer version, which is downloaded into the working directory.
        File sdk = new File(System.getProperty("user.dir"), "elocker-sdk-1.0.1.txt");
        // The download can finish after the start returns, so the loop polls up to 50 × 200 ms
        // (about 10 s).
        for (int i = 0; i < 50 && !sdk.isFile(); i++) {
            Thread.sleep(200);
        }
        assertTrue(sdk.isFile());
    }

    @Test
    public void startsAndStartsAgainOnTheSameDatabase() throws Exception {
        Console.context();
        assertStarted();
        File sdk = new File(System.getProperty("user.dir"), "elocker-sdk-1.0.1.txt");
        // Deleting the file makes the second assertStarted prove that the restart downloads it
        // again. delete is false if the file was never there.
        assertTrue(sdk.delete());
        Console.restart();
        assertStarted();
    }

    @Test
    public void syncsKeepTheLocalBoxesAndParcelsWhenTheCloudRefuses() {
        ILockerService lockerService = Console.bean(ILockerService.class);
        RestClient client = Console.bean(RestClient.class);
        int parcels = count("select count(*) from tb_parcel");
        // A wrong key makes the cloud refuse both syncs. The finally puts back the key from the
        // locker state so later calls still reach the cloud.
        client.setApiKey("wrong");
        try {
            lockerService.syncServerParcel2Local();
            lockerService.syncServerBox2Local();
        } finally {
            client.setApiKey(lockerService.getLockerState().getAuthorization().getApiKey());
        }
        // The counts are unchanged, so a refused sync removes no local boxes or parcels.
        assertEquals(6, count("select count(*) from tb_locker_box"));
        assertEquals(parcels, count("select count(*) from tb_parcel"));
    }
}
