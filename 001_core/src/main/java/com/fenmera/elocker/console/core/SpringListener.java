/*
 * Runs the console's startup sequence when the Spring context refreshes, and cleans up on
 * shutdown. onApplicationEvent installs fastjson codecs, brings the database schema up to the
 * current version, seeds box sizes and syncs locker state from the server. It then wires the
 * shared ManagedEventBus into the locker and scanner managers, configures them from the shadow
 * profile and starts them. Next it mirrors the root logger's rolling file appenders into a table,
 * writes the locker location to a properties file in the user home and downloads printer images
 * from S3 with the locker's session credentials. destroy removes that properties file, and
 * onScannerEvent relays scanner input to the notification service.
 */
package com.fenmera.elocker.console.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.iot.client.AWSIotException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.Region;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.eventbus.Subscribe;
import com.fenmera.elocker.console.core.dao.ILockerBoxSizeDAO;
import com.fenmera.elocker.console.core.dao.ILockerVersionDAO;
import com.fenmera.elocker.console.core.dao.IRollingFileAppenderDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.fastjson.DateTimeDeserializer;
import com.fenmera.elocker.console.core.fastjson.DateTimeSerializer;
import com.fenmera.elocker.console.core.fastjson.LockerBoxSizeDeserializer;
import com.fenmera.elocker.console.core.fastjson.LockerBoxSizeSerializer;
import com.fenmera.elocker.console.core.fastjson.LockerBoxStatusDeserializer;
import com.fenmera.elocker.console.core.fastjson.LockerBoxStatusSerializer;
import com.fenmera.elocker.console.core.fastjson.LockerDoorStatusDeserializer;
import com.fenmera.elocker.console.core.fastjson.LockerDoorStatusSerializer;
import com.fenmera.elocker.console.core.fastjson.ParcelStatusDeserializer;
import com.fenmera.elocker.console.core.fastjson.ParcelStatusSerializer;
import com.fenmera.elocker.console.core.model.Location;
import com.fenmera.elocker.console.core.model.LockerBoxSize;
import com.fenmera.elocker.console.core.model.LockerCredentials;
import com.fenmera.elocker.console.core.model.LockerProfile;
import com.fenmera.elocker.console.core.service.ILockerService;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.IScannerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.ManagedEventBus;
import com.fenmera.elocker.console.hardware.ScannerEvent;
import com.fenmera.elocker.console.notification.INotificationService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Resource;
import javax.sql.DataSource;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * spring 初始化以后的回调
 **/
@Configuration
public class SpringListener implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(SpringListener.class);

    @Resource
    private ILockerService lockerService;

    @Resource
    private IRollingFileAppenderDAO rollingFileAppenderDAO;

    @Resource
    private ILockerManager lockerManager;

    @Resource
    private IScannerManager scannerManager;

    @Resource
    private ManagedEventBus eventBus;

    @Resource
    private INotificationService notificationService;

    /**
     * Injected list of every LockerBoxSize bean; startup publishes it to the static
     * LockerBoxSize.lockerBoxSizes and also inserts it into the database.
     */
    @Resource
    private List<LockerBoxSize> lockerBoxSizes;

    /**
     * Resolved from the JVM's user.home property; the properties file and the printerImages folder
     * both live under it.
     */
    @Value("${user.home}")
    private String userHome;

    /**
     * Pattern, without the .sql suffix, that a script's file name must match to be treated as an
     * upgrade script.
     */
    @Value("${version.regex}")
    private String lockerVersionRegex;

    @Resource
    private DataSource dataSource;

    /**
     * Current version as an integer. updateDatabaseStructure compares it with the stored version,
     * and the stored version with script versions encoded as major*10000+minor*100+patch, so it
     * must use that same encoding for the comparisons to mean anything.
     */
    @Resource(name = "version")
    private Integer lockerCurrentVersion;

    @Resource
    private ILockerVersionDAO lockerVersionDAO;

    @Resource
    private ILockerBoxSizeDAO lockerBoxSizeDAO;

    /**
     * Set during startup from the locker state and read by writeProperties2File, which writes
     * nothing while it is null.
     */
    private Location location;

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Published to the static field before any other startup step runs.
        LockerBoxSize.lockerBoxSizes = lockerBoxSizes;
        initFastJsonConfig();
        // Schema creation and upgrades run before the box sizes are inserted and before the
        // services touch local data, so the tables already exist for them.
        updateDatabaseStructure(event.getApplicationContext());

        lockerBoxSizeDAO.batchInsertBoxSizes(lockerBoxSizes);

        //register eventBus
        eventBus.register(this);

        //init locker state
        lockerService.initLockerState();

        //sync locker box and parcel
        lockerService.syncServerBox2Local();

        lockerService.syncServerParcel2Local();

        lockerService.checkSdkVersion();

        //init locker manager
        lockerManager.setEventBus(eventBus);

        //init scanner manager
        scannerManager.setEventBus(eventBus);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Prepare create table if table not exists");
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Create table complete!");
        }

        // profile stays null if activation or the shadow read throws; the managers are then left
        // unconfigured, but the start and connect steps below are still attempted.
        LockerProfile profile = null;
        try {
            //check locker profile
            lockerService.activateThing();

            profile = lockerService.getShadowProfile();
            lockerManager.setLockerHost(profile.getLockerHost());
            lockerManager.setLockerPort(profile.getLockerPort());
            lockerManager.setLockerBoard(profile.getLockerBoard());
            lockerManager.setLockerBoxes(lockerService.getBoxes());

            scannerManager.setScannerHost(profile.getScannerHost());
            scannerManager.setScannerPort(profile.getScannerPort());
        }
        catch (AWSIotException e) {
            LOGGER.error(e.getMessage(), e);
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // Each start step has its own try, so a failing locker connection does not stop the
        // scanner connection or the steps after it.
        try {
            //start locker manager
            lockerManager.start();
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        try {
            //start scanner manager
            scannerManager.connect();
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }

        // The cast requires log4j-core as the logging implementation; getAppenders returns the
        // root logger's appenders keyed by name.
        Map<String, Appender> appenderMap = ((org.apache.logging.log4j.core.Logger) LogManager.getRootLogger()).getAppenders();
        //清空日志appender表
        rollingFileAppenderDAO.clearRollingFileAppender();
        // The table is emptied first so it holds only this run's rolling file appenders; appenders
        // of any other type are skipped.
        appenderMap.forEach((s, appender) -> {
            //保存appender状态到数据库表
            if (appender instanceof RollingFileAppender) {
                rollingFileAppenderDAO.insertRollingFileAppender((RollingFileAppender) appender);
            }
        });

        // A locker whose location is null leaves this field null, so no properties file is
        // written.
        location = lockerService.getLockerState().getLocker().getLocation();
        writeProperties2File();

        LockerCredentials credentials = lockerService.getLockerState().getAuthorization().getCredentials();
        // Images go to <user.home>/printerImages. With stage "dev", for example, the bucket is
        // locker-cloud-dev-lockers and only keys under printer_images/ are fetched.
        downloadPrinterImages(userHome + File.separator + "printerImages",
                "locker-cloud-" + lockerService.getStage() + "-lockers", "printer_images/",
                credentials.getAccessKeyId(), credentials.getSecretAccessKey(), credentials.getSessionToken());
    }

    /**
     * Called for ScannerEvent posts on the bus because this bean registered itself during startup;
     * the event content is broadcast under the "scanner" prefix.
     */
    @Subscribe
    public void onScannerEvent(ScannerEvent event) {
        notificationService.broadcast("scanner", event.content);
    }

    /**
     * Deletes the properties file written at startup, so the file exists only while the
     * application is running.
     */
    @Override
    public void destroy() throws Exception {
        System.out.println("shut down");
        File file = new File(userHome + File.separator + ".l2-locker.properties");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Registers serializer and deserializer pairs for five types on fastjson's global configs.
     * This affects every later JSON.toJSONString and parse call in the process that uses the
     * global instances.
     */
    private void initFastJsonConfig() {
        ParserConfig.getGlobalInstance().putDeserializer(DateTime.class, new DateTimeDeserializer());
        ParserConfig.getGlobalInstance().putDeserializer(LockerBoxSize.class, new LockerBoxSizeDeserializer());
        ParserConfig.getGlobalInstance().putDeserializer(LockerBoxStatus.class, new LockerBoxStatusDeserializer());
        ParserConfig.getGlobalInstance().putDeserializer(ParcelStatus.class, new ParcelStatusDeserializer());
        ParserConfig.getGlobalInstance().putDeserializer(LockerDoorStatus.class, new LockerDoorStatusDeserializer());

        SerializeConfig.getGlobalInstance().put(DateTime.class, new DateTimeSerializer());
        SerializeConfig.getGlobalInstance().put(LockerBoxSize.class, new LockerBoxSizeSerializer());
        SerializeConfig.getGlobalInstance().put(LockerBoxStatus.class, new LockerBoxStatusSerializer());
        SerializeConfig.getGlobalInstance().put(ParcelStatus.class, new ParcelStatusSerializer());
        SerializeConfig.getGlobalInstance().put(LockerDoorStatus.class, new LockerDoorStatusSerializer());
    }

    /**
     * Stores the location as a JSON string under the key "location". With null comments, store
     * writes only its timestamp header line before the entry, and an existing file is overwritten.
     */
    private void writeProperties2File() {
        if (null == location) {
            return;
        }
        Properties props = new Properties();
        props.put("location", JSON.toJSONString(location));
        try
        {
            OutputStream out = new FileOutputStream(new File(userHome + File.separator + ".l2-locker.properties"));
            props.store(out, null);
            out.flush();
            out.close();
        }
        catch (FileNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
        }
        catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Lists the objects under the prefix and writes each one into parentPath under its base name.
     * A failed file copy is logged and the loop moves on, but a failed listing or getObject call
     * propagates to the caller.
     */
    private void downloadPrinterImages(String parentPath, String bucketName, String bucketPrefix, String accessKeyId, String secretAccessKey, String sessionToken) {
        BasicSessionCredentials credentials = new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken);
        AmazonS3Client s3 = new AmazonS3Client(credentials);
        // Region.AP_Tokyo maps to the ap-northeast-1 AWS region.
        s3.setRegion(Region.AP_Tokyo.toAWSRegion());
        ListObjectsV2Result result = s3.listObjectsV2(bucketName, bucketPrefix);
        List<S3ObjectSummary> list = result.getObjectSummaries();
        list.forEach(s3ObjectSummary -> {
            // Skips the key equal to the prefix itself, the folder placeholder, which has no file
            // name to write.
            if (bucketPrefix.equals(s3ObjectSummary.getKey())) {
                return;
            }
            S3Object s3Object = s3.getObject(bucketName, s3ObjectSummary.getKey());
            // For example, the key printer_images/logo.png gives logo.png. Keys with the same base
            // name in different subfolders land on the same file.
            String filename = s3ObjectSummary.getKey().substring(s3ObjectSummary.getKey().lastIndexOf("/") + 1);
            try {
                // FileUtils creates missing parent directories and closes the object's content
                // stream after copying.
                FileUtils.copyInputStreamToFile(s3Object.getObjectContent(), new File(parentPath, filename));
            }
            catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
        // Releases the client's connection pool once every object has been processed.
        s3.shutdown();
    }

    /**
     * Runs tables.sql on every start, then brings the schema up to lockerCurrentVersion with the
     * version-named scripts from sql/. All of this uses one connection, which try-with-resources
     * closes afterwards.
     */
    private void updateDatabaseStructure(ApplicationContext context) {
        try (Connection connection = dataSource.getConnection()) {
            //create table
            ScriptUtils.executeSqlScript(connection, context.getResource("sql/tables.sql"));
            LOGGER.info("create table complete...");
            // Null when findLatestVersion finds no stored version.
            Integer latestVersion = lockerVersionDAO.findLatestVersion();
            // When the stored version already matches, every upgrade is skipped. tables.sql has
            // still run above, so it has to be safe to rerun on an existing schema.
            if (null != latestVersion && latestVersion.equals(lockerCurrentVersion)) {
                LOGGER.info("it is the latest version");
                return;
            }
            // On a fresh database the current version is recorded first, and then every matching
            // script runs whatever its version.
            if (null == latestVersion) {
                lockerVersionDAO.insertCurrentVersion(lockerCurrentVersion);
            }
            org.springframework.core.io.Resource[] resources = context.getResources("sql/*.sql");
            // Upgrade scripts run in version order, e.g. 1.9.0 before 1.10.0, whatever the listing's order.
            Arrays.sort(resources, Comparator.comparing((org.springframework.core.io.Resource resource) -> Arrays.stream(resource.getFilename().split("\\."))
                    .filter(part -> part.matches("\\d+")).mapToInt(Integer::parseInt).toArray(), Arrays::compare));
            for (org.springframework.core.io.Resource resource : resources) {
                //不是upgrde sql script
                if (!resource.getFilename().matches(lockerVersionRegex + "\\.sql")) {
                    LOGGER.debug("sql script file {} don't match", resource.getFilename());
                    continue;
                }
                //当表的版本为空，即刚创建的表，那么就将所有的sql文件执行依次
                if (null == latestVersion) {
                    LOGGER.debug("execute sql script file {}", resource.getFilename());
                    ScriptUtils.executeSqlScript(connection, resource);
                }
                else {
                    String scriptVersionCode = resource.getFilename().replaceAll("\\.sql", "");
                    String[] temp = scriptVersionCode.split("\\.");
                    // For example, 1.9.0.sql becomes 1.9.0 and then 1*10000 + 9*100 + 0 = 10900.
                    // Fewer than three parts, or a non-numeric part, throws and ends the whole
                    // upgrade in the catch below.
                    Integer version = Integer.parseInt(temp[0]) * 10000 + Integer.parseInt(temp[1]) * 100 + Integer.parseInt(temp[2]);
                    //比最新版本还大
                    if (version > latestVersion) {
                        LOGGER.debug("sql script file {} is match", resource.getFilename());
                        ScriptUtils.executeSqlScript(connection, resource);
                    }
                }
            }
            // Reached only when every script succeeded; any exception goes to the catch, which
            // logs it and skips this update.
            lockerVersionDAO.updateCurrentVersion(lockerCurrentVersion);
        }
        catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
