/*
 * Starts the locker's collection process. It copies settings into system properties before logging
 * starts, loads the locker's location and runs one credential refresh. A background thread then
 * waits for appender rows in a local SQLite database and starts the Quartz jobs. The appender
 * list, credential and location are public static state that the jobs read on every run, so the
 * schedule is created only once appenders exist.
 */
package com.fenmera.elocker.data.collection;

import com.alibaba.fastjson.JSON;
import com.fenmera.elocker.data.collection.jobs.ImageUploadJob;
import com.fenmera.elocker.data.collection.jobs.LogCollectionJob;
import com.fenmera.elocker.data.collection.jobs.ResetCredentialJob;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingApplication {
    /**
     * Assigned only at the end of the static block, once the system properties below are in place.
     */
    private static Logger LOGGER;

    static {
        // When -Dconfig names a properties file, every entry is printed and copied into system
        // properties. A read failure only prints the stack trace, and in that case the user-home
        // defaults in the else branch are not applied.
        String configFile = System.getProperty("config");
        String userHome = System.getProperty("user.home");
        if (null != configFile) {
            Properties properties = new Properties();
            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(configFile);
                properties.load(inputStream);
                Enumeration enumeration = properties.propertyNames();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    String value = properties.getProperty(key);
                    System.out.println(key + "=" + value);
                    System.setProperty(key, value);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Without a config file, the log, camera source and uploaded-camera folders default to
            // subfolders of the user home.
            System.setProperty("log.file.path", userHome + File.separator + "logs");
            System.setProperty("camera.source.path", userHome + File.separator + "camera");
            System.setProperty("camera.dest.path", userHome + File.separator + "cameraUploaded");
        }
        LOGGER = LoggerFactory.getLogger(LoggingApplication.class);
    }

    /**
     * Read by both upload jobs on each run; main runs ResetCredentialJob once before any job is
     * scheduled.
     */
    public static LockerCredential credential;

    private static String userHome;
    /**
     * Parsed from the JSON value of the location property; its lat and lon go into the metadata of
     * every uploaded object.
     */
    public static Location location;

    public static void main(String[] args) throws JobExecutionException, IOException, InterruptedException {
        TimeUnit.SECONDS.sleep(30);
        userHome = System.getProperty("user.home");
        Properties properties = new Properties();
        // A missing properties file throws out of main, so neither the credential refresh nor the
        // scheduling happens.
        InputStream is = new FileInputStream(userHome + File.separator + ".l2-locker.properties");
        properties.load(is);
        is.close();
        location = JSON.parseObject(properties.getProperty("location"), Location.class);
        // Called directly and synchronously with a null context, before the polling thread starts.
        new ResetCredentialJob().execute(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Polls until the table yields at least one appender. If a query returns no rows,
                // the thread sleeps 30 seconds and queries again; once it gets rows, it calls
                // createSchedule and reaches the break. A scheduler error is logged and the loop
                // still breaks, so scheduling is not retried.
                while (true) {
                    if (appenders.size() < 1) {
                        Statement statement = null;
                        Connection connection = null;
                        try {
                            connection = getConnection();
                            statement = connection.createStatement();
                            statement.setQueryTimeout(30);
                            ResultSet rs = statement.executeQuery("select * from tb_rolling_file_appender");
                            while (rs.next()) {
                                RollingFileAppender rollingFileAppender = new RollingFileAppender();
                                rollingFileAppender.setFileName(rs.getString("file_name"));
                                rollingFileAppender.setFilePattern(rs.getString("file_pattern"));
                                rollingFileAppender.setStoreMax(rs.getInt("store_max"));
                                appenders.add(rollingFileAppender);
                            }
                        } catch (SQLException e) {
                            LOGGER.error(e.getMessage(), e);
                        } catch (ClassNotFoundException e) {
                            LOGGER.error(e.getMessage(), e);
                        } finally {
                            try {
                                if (connection != null) {
                                    connection.close();
                                }
                            } catch (SQLException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                        // SQL or driver errors also arrive here with an empty list, so they are
                        // retried after the same 30-second wait.
                        if (appenders.size() <= 0) {
                            try {
                                Thread.sleep(30000);
                            } catch (InterruptedException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                            continue;
                        }
                        try {
                            createSchedule();
                        } catch (SchedulerException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                    break;
                }
            }
        }).start();
    }

    /**
     * Filled once by the polling thread and iterated by LogCollectionJob on every run; 5 is only
     * the initial capacity.
     */
    public static List<RollingFileAppender> appenders = new ArrayList<>(5);

    /**
     * Relies on userHome, which main sets, and opens locker.db in the user home through the SQLite
     * JDBC driver.
     */
    public static Connection getConnection() throws SQLException, ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection("jdbc:sqlite:" + userHome + File.separator + "locker.db");
    }

    /**
     * Registers three jobs on the default Quartz scheduler using cron expressions whose first
     * field is seconds. Log collection runs at second 10 of every minute, credential refresh at
     * second 1 of every fifth minute, and image upload every 30 seconds.
     */
    public static void createSchedule() throws SchedulerException {
        SchedulerFactory sf = new StdSchedulerFactory();
        Scheduler sched = sf.getScheduler();
        // 日志上传
        sched.scheduleJob(JobBuilder.newJob(LogCollectionJob.class)
                        .build(),
                TriggerBuilder.newTrigger()
                        .withSchedule(CronScheduleBuilder.cronSchedule("10 */1 * * * ?"))
                        .build());

        // 刷新访问凭证
        sched.scheduleJob(JobBuilder.newJob(ResetCredentialJob.class)
                        .build(),
                TriggerBuilder.newTrigger()
                        .withSchedule(CronScheduleBuilder.cronSchedule("1 */5 * * * ?"))
                        .build()
        );

        // 照片上传
        sched.scheduleJob(JobBuilder.newJob(ImageUploadJob.class)
                        .build(),
                TriggerBuilder.newTrigger()
                        .withSchedule(CronScheduleBuilder.cronSchedule("*/30 * * * * ?"))
                        .build()
        );
        sched.start();
        // Shuts the scheduler down when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sched.shutdown();
                } catch (SchedulerException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }));
    }
}
