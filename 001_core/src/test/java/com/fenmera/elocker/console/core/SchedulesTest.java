package com.fenmera.elocker.console.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Region;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.core.service.impl.LockerServiceImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * SpringSchedule's jobs and the SDK update, through the running context.
 */
public class SchedulesTest {

    /**
     * queryForObject expects exactly one row, so a tb_credentials with no rows or with several
     * makes this throw, not return null.
     */
    private static String credential() {
        return Console.bean(NamedParameterJdbcTemplate.class).queryForObject("select access_key_id from tb_credentials", Collections.emptyMap(), String.class);
    }

    @Test
    public void parcelSyncSendsPendingStatus() {
        Console.context();
        NamedParameterJdbcTemplate jdbc = Console.bean(NamedParameterJdbcTemplate.class);
        // P2002 is DeliveredToLocker; sending that same status again leaves the locker as it is.
        jdbc.update("update tb_parcel set next_status = 'DeliveredToLocker' where parcel_id = 'P2002'", Collections.emptyMap());
        // The count covers every parcel, so a next_status left behind by another test would fail
        // this as well.
        Console.bean(SpringSchedule.class).updateParcelStatus();
        assertEquals(0, StartupTest.count("select count(*) from tb_parcel where next_status is not null"));
    }

    @Test
    public void lockerStatusIsPublished() throws Exception {
        Console.context();
        // The subscription is made before the job runs so that the status message is not missed.
        // next waits up to 20 s for it.
        try (Mqtt mqtt = new Mqtt("locker/dev/L001/status")) {
            Console.bean(SpringSchedule.class).updateLockerStatus();
            String message = mqtt.next();
            // Each message arrives as "topic payload", so the JSON starts after the first space.
            JSONObject status = JSON.parseObject(message.substring(message.indexOf(' ') + 1));
            assertEquals(6, status.getJSONArray("boxes").size());
            assertEquals("127.0.0.1", status.getJSONObject("profile").getString("lockerHost"));
        }
    }

    @Test
    public void credentialResetStoresNewCredentials() throws Exception {
        Console.context();
        String before = credential();
        Console.bean(SpringSchedule.class).updateCredential();
        // A successful reset stores a different access key id.
        assertNotEquals(before, credential());

        // a MAC that the cloud does not authorize keeps the credentials that there are
        ILockerService lockerService = Console.bean(ILockerService.class);
        // The bean is a Spring AOP proxy, so the field is read and set on the target object behind
        // it.
        Object service = ((Advised) lockerService).getTargetSource().getTarget();
        Field mac = LockerServiceImpl.class.getDeclaredField("macAddress");
        mac.setAccessible(true);
        Object macAddress = mac.get(service);
        String kept = credential();
        mac.set(service, "00-00-00-00-00-00");
        // The finally restores the real MAC even if the job throws, so later tests send the right
        // one.
        try {
            Console.bean(SpringSchedule.class).updateCredential();
        } finally {
            mac.set(service, macAddress);
        }
        // The refused reset leaves both the stored key and the in-memory authorization in place.
        assertEquals(kept, credential());
        assertNotNull(lockerService.getLockerState().getAuthorization());
    }

    @Test
    public void newSdkVersionMessageDownloadsIt() throws Exception {
        Console.context();
        // The console subscribes to its topics first, so the message published below reaches it.
        Console.bean(SpringSchedule.class).checkTopicSubscribe();
        // The object must be in the bucket before the message names it. It goes into the Tokyo
        // region with test credentials.
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials("test", "test"));
        s3.setRegion(Region.AP_Tokyo.toAWSRegion());
        s3.putObject("locker-cloud-dev-lockers", "sdk/elocker-sdk-1.0.2.txt", "sdk 1.0.2");
        File sdk = new File(System.getProperty("user.dir"), "elocker-sdk-1.0.2.txt");
        // An Mqtt with no topics only publishes, and the try closes it once the message is sent.
        try (Mqtt mqtt = new Mqtt()) {
            mqtt.publish("sdk/dev/version", "{\"sdkVersion\":10002,\"bucketName\":\"locker-cloud-dev-lockers\",\"bucketKey\":\"sdk/elocker-sdk-1.0.2.txt\"}");
        }
        // Polls up to 100 times, 200 ms apart (about 20 s), until the file has content. A missing
        // file also has length 0.
        for (int i = 0; i < 100 && sdk.length() == 0; i++) {
            Thread.sleep(200);
        }
        // delete returns false when the file is absent, so this fails if nothing was downloaded,
        // and otherwise clears the file for the next run.
        assertTrue(sdk.delete());
    }
}
