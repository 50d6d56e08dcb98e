/*
 * Exercises the collection program end to end. A static setup builds a temporary home holding the
 * SQLite file locker.db with credential and appender rows, plus the location properties file, and
 * points user.home at it. It then starts LoggingApplication and puts its Quartz scheduler on
 * standby. Each test runs a job directly with a null context and checks LoggingApplication's
 * static state, files under the home, and objects read back from S3. Tests share that home, the
 * static credential and the bucket.
 */
package com.fenmera.elocker.data.collection;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fenmera.elocker.data.collection.jobs.ImageUploadJob;
import com.fenmera.elocker.data.collection.jobs.LogCollectionJob;
import com.fenmera.elocker.data.collection.jobs.ResetCredentialJob;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import static org.junit.Assert.*;

/**
 * Runs the collection program against a temp home (the console's database and location file, made
 * here) and the S3/DynamoDB stand-in (stubs/s3.py, reached through the JVM args of stubs.sh).
 * All in one class: LoggingApplication and LogAnalysisUtil bind user.home when first used.
 */
public class LoggingApplicationTest {
    private static File home;
    /**
     * A per-run locker id keeps this run's S3 keys apart from keys that earlier runs left in the
     * bucket, since the tests list objects by this prefix.
     */
    private static String lockerId = "L" + System.currentTimeMillis();
    private static String bucket = "locker-cloud-dev-lockers";
    private static Scheduler scheduler;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("collection").toFile();
        // This is set before LoggingApplication.main runs, so the program finds the database and
        // properties file in the temporary home.
        System.setProperty("user.home", home.getPath());
        sql("create table tb_credentials (identity_id varchar, thing_name varchar, access_key_id varchar, secret_access_key varchar, session_token varchar)");
        sql("create table tb_rolling_file_appender (file_name varchar, file_pattern varchar, store_max integer)");
        // The thing name has the stage-then-id shape the credential job splits, so stage parses as
        // "dev" and the locker id as lockerId.
        sql("insert into tb_credentials values (?, ?, ?, ?, ?)", "identity-1", "locker-dev-" + lockerId, "key1", "secret1", "token1");
        // With store_max 2, the log test can check that only the two newest rollovers survive; the
        // %d part encodes the minute that ends up in each upload key.
        sql("insert into tb_rolling_file_appender values (?, ?, ?)", home + "/logs/console.json.log",
                home + "/logs/console-%d{yyyy-MM-dd-HH-mm}.json.log.gz", 2);
        Properties properties = new Properties();
        properties.put("location", "{\"lat\":35.5,\"lon\":139.25}");
        properties.store(Files.newOutputStream(new File(home, ".l2-locker.properties").toPath()), null);

        LoggingApplication.main(new String[0]);
        // Polls every 100 ms until the scheduler under Quartz's default name is both registered
        // and started, so the standby below is not undone by a later start.
        while ((scheduler = SchedulerRepository.getInstance().lookup("DefaultQuartzScheduler")) == null || !scheduler.isStarted()) {
            Thread.sleep(100);
        }
        // the tests run the jobs themselves
        scheduler.standby();
    }

    @AfterClass
    public static void stop() throws Exception {
        // shutdown(true) waits for running jobs to finish before returning.
        scheduler.shutdown(true);
    }

    @Test
    public void startReadsLocationCredentialsAndAppenders() throws Exception {
        assertEquals(35.5f, LoggingApplication.location.getLat(), 0);
        assertEquals(139.25f, LoggingApplication.location.getLon(), 0);
        assertEquals("dev", LoggingApplication.credential.getStage());
        assertEquals(lockerId, LoggingApplication.credential.getLockerId());
        assertEquals(1, LoggingApplication.appenders.size());
        assertEquals(2, LoggingApplication.appenders.get(0).getStoreMax());
        assertEquals(3, scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size());
    }

    @Test
    public void credentialReload() throws Exception {
        sql("update tb_credentials set access_key_id = ?, session_token = ?", "key2", "token2");
        // The job does not use its context, so null is enough; the run rereads the updated row and
        // replaces the static credential.
        new ResetCredentialJob().execute(null);
        assertEquals("key2", LoggingApplication.credential.getCredentials().getAWSAccessKeyId());
        // The locker id is parsed again from the unchanged thing name rather than carried over.
        assertEquals(lockerId, LoggingApplication.credential.getLockerId());
    }

    @Test
    public void logCollection() throws Exception {
        File logs = new File(home, "logs");
        logs.mkdirs();
        // The live file sits beside three rollovers one minute apart; with store_max 2, only the
        // minute-2 and minute-3 rollovers should remain.
        Files.write(new File(logs, "console.json.log").toPath(), "{}\n".getBytes());
        for (int minute = 1; minute <= 3; minute++) {
            Files.write(new File(logs, "console-2024-01-01-10-0" + minute + ".json.log.gz").toPath(), ("log" + minute).getBytes());
        }
        new LogCollectionJob().execute(null);

        // store_max is 2: the oldest rollover is deleted, the two others are uploaded
        assertFalse(new File(logs, "console-2024-01-01-10-01.json.log.gz").exists());
        Set<String> expected = new TreeSet<>();
        for (int minute = 2; minute <= 3; minute++) {
            // Each expected key is the rollover time taken in the JVM's zone and shown at UTC+8,
            // so 10:02 under a UTC default becomes 18:02.
            expected.add(lockerId + "/logs/" + new DateTime(2024, 1, 1, 10, minute).withZone(DateTimeZone.forOffsetHours(8))
                    .toString("yyyy-MM-dd'T'HH:mm") + ".json.log.gz");
        }
        assertEquals(expected, keys(lockerId + "/logs/"));
        // The TreeSet's first key, the minute-2 rollover, is the one checked for thing name and
        // latitude metadata.
        ObjectMetadata metadata = s3().getObjectMetadata(bucket, expected.iterator().next());
        assertEquals("locker-dev-" + lockerId, metadata.getUserMetaDataOf("thingName"));
        assertEquals("35.5", metadata.getUserMetaDataOf("lat"));

        // DynamoDB now lists both: a second run uploads nothing, though a file changed
        Files.write(new File(logs, "console-2024-01-01-10-02.json.log.gz").toPath(), "changed".getBytes());
        new LogCollectionJob().execute(null);
        for (String key : expected) {
            // Length 4 is "log2" or "log3"; a re-upload of the changed file would give length 7.
            assertEquals(4, s3().getObjectMetadata(bucket, key).getContentLength());
        }
    }

    @Test
    public void photoUpload() throws Exception {
        File dir = new File(home, "camera/2024-01-02");
        dir.mkdirs();
        Files.write(new File(dir, "photo.jpg").toPath(), new byte[]{1, 2, 3});
        new ImageUploadJob().execute(null);

        // The key mirrors the folder under camera, prefixed with the locker id.
        String key = lockerId + "/cameras/2024-01-02/photo.jpg";
        ObjectMetadata metadata = s3().getObjectMetadata(bucket, key);
        assertEquals("35.5", metadata.getUserMetaDataOf("lat"));
        assertEquals("139.25", metadata.getUserMetaDataOf("lon"));
        // the stand-in keeps the ACL in a side file under $STUB_DIR, the folder of the trust store
        File stubDir = new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile();
        File side = new File(stubDir, "s3/.meta/" + bucket + "/" + key + ".json");
        assertTrue(new String(Files.readAllBytes(side.toPath())).contains("\"acl\": \"private\""));
        // The photo is moved, not copied: it is gone from camera and present under cameraUploaded
        // with the same dated folder.
        assertFalse(new File(dir, "photo.jpg").exists());
        assertTrue(new File(home, "cameraUploaded/2024-01-02/photo.jpg").exists());
    }

    @Test
    public void photoUploadGoesOnAfterARunThatFailed() throws Exception {
        File dir = new File(home, "camera/2024-01-03");
        dir.mkdirs();
        Files.write(new File(dir, "photo.jpg").toPath(), new byte[]{4, 5, 6});
        LockerCredential credential = LoggingApplication.credential;
        // Clearing the shared credential makes this run throw; the finally block restores it so
        // later tests still have credentials.
        LoggingApplication.credential = null;
        try {
            new ImageUploadJob().execute(null);
        } catch (RuntimeException expected) {
            // the run fails without credentials
        } finally {
            LoggingApplication.credential = credential;
        }
        // the next run, on the scheduler's other thread, uploads the photo
        Thread next = new Thread(() -> {
            try {
                new ImageUploadJob().execute(null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        next.start();
        next.join();
        assertTrue(new File(home, "cameraUploaded/2024-01-03/photo.jpg").exists());
    }

    @Test
    public void rollingFileCreateTimeWithoutDate() {
        // A pattern with only %i and no %d yields no create time.
        assertNull(LogAnalysisUtil.rollingFileCreateTime(home + "/logs/console-1.log.gz", home + "/logs/console-%i.log.gz"));
    }

    @Test
    public void rollingFileCreateTimeDateNotMatching() {
        // The pattern has a date, but "latest" cannot be read as one, so the result is null too.
        assertNull(LogAnalysisUtil.rollingFileCreateTime(home + "/logs/console-latest.log.gz",
                home + "/logs/console-%d{yyyy-MM-dd}.log.gz"));
    }

    private static AmazonS3Client s3() {
        // The client is built on each call from the current static credential, so calls made after
        // a reload use the new keys.
        AmazonS3Client s3 = new AmazonS3Client(LoggingApplication.credential.getCredentials());
        s3.setRegion(Region.AP_Tokyo.toAWSRegion());
        return s3;
    }

    private static Set<String> keys(String prefix) {
        Set<String> keys = new TreeSet<>();
        for (S3ObjectSummary summary : s3().listObjects(bucket, prefix).getObjectSummaries()) {
            keys.add(summary.getKey());
        }
        return keys;
    }

    private static void sql(String sql, Object... values) throws Exception {
        // Opens a fresh connection per statement to the same locker.db the program reads, and
        // binds values to 1-based parameters. Try-with-resources closes both, so each change is in
        // the file before the next job run.
        try (Connection connection = java.sql.DriverManager.getConnection("jdbc:sqlite:" + home + "/locker.db");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
