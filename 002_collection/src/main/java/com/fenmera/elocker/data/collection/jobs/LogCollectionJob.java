/*
 * Prunes each appender's rolled log files to its storeMax newest, then uploads the JSON ones to S3
 * unless DynamoDB already lists them. For each appender it takes the timestamped files from
 * LogAnalysisUtil and deletes the oldest beyond the limit. It then asks the stage's lockerLog
 * table which of the remaining names are already recorded for this locker and sends only the rest,
 * each named by its timestamp.
 */
package com.fenmera.elocker.data.collection.jobs;

import com.alibaba.fastjson.JSON;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.KeysAndAttributes;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.fenmera.elocker.data.collection.LockerCredential;
import com.fenmera.elocker.data.collection.LogAnalysisUtil;
import com.fenmera.elocker.data.collection.LoggingApplication;
import com.fenmera.elocker.data.collection.RollingFileAppender;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCollectionJob implements Job {
    private final static transient Logger LOGGER = LoggerFactory.getLogger(LogCollectionJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Read once per run, so every appender in a run uses the same credential.
        LockerCredential credential = LoggingApplication.credential;
        for (RollingFileAppender appender : LoggingApplication.appenders) {
            Map<DateTime, File> fileMap = LogAnalysisUtil.getRollingFiles(appender);
            List<DateTime> fileTimes = new ArrayList<>(fileMap.keySet());
            Collections.sort(fileTimes, new Comparator<DateTime>() {
                @Override
                public int compare(DateTime o1, DateTime o2) {
                    // Negating the natural order sorts the newest first.
                    return 0 - o1.compareTo(o2);
                }
            });
            // Keeps the storeMax newest: with storeMax 3 and five files, indexes 3 and 4, the two
            // oldest, are deleted from disk and dropped from the map.
            if (fileTimes.size() > appender.getStoreMax()) {
                for (int i = appender.getStoreMax(); i < fileTimes.size(); i++) {
                    fileMap.get(fileTimes.get(i)).delete();
                    fileMap.remove(fileTimes.get(i));
                }
            }

            // DynamoDB refuses a batch without keys: an appender with no rolled files has nothing to upload
            if (!appender.getFileName().endsWith("json.log") || fileMap.isEmpty()) {
                // Only appenders whose file name ends in json.log go on to upload; the pruning
                // above applies to every appender.
                continue;
            }

            AmazonDynamoDBClient client = new AmazonDynamoDBClient(credential.getCredentials());
            client.setRegion(Region.AP_Tokyo.toAWSRegion());
            String tableName = "locker_cloud_lockerLog-" + credential.getStage();
            Map<String, KeysAndAttributes> requestItems = new HashMap<>();
            KeysAndAttributes keysAndAttributes = new KeysAndAttributes();
            requestItems.put(tableName, keysAndAttributes);
            List<Map<String, AttributeValue>> keys = new ArrayList<>();
            // One key per remaining file, pairing this locker's id with the name the file would be
            // uploaded under.
            for (DateTime dateTime : fileMap.keySet()) {
                Map<String, AttributeValue> map = new HashMap<>();
                map.put("lockerId", new AttributeValue(credential.getLockerId()));
                map.put("filename", new AttributeValue(getFileName(dateTime)));
                keys.add(map);
            }
            keysAndAttributes.setKeys(keys);
            LOGGER.info(JSON.toJSONString(requestItems));
            BatchGetItemResult itemResult = client.batchGetItem(requestItems);
            client.shutdown();
            LOGGER.info(JSON.toJSONString(itemResult.getResponses()));
            // Each returned filename removes its matching entry, and the break right after the
            // removal stops the key-set loop over the changed map. With files for 10:00 and 10:01
            // and only 10:00 in the table, just 10:01 is uploaded.
            List<Map<String, AttributeValue>> responseList = itemResult.getResponses().get(tableName);
            responseList.forEach(stringAttributeValueMap -> {
                String filename = stringAttributeValueMap.get("filename").getS();
                for (DateTime fileTime : fileMap.keySet()) {
                    if (getFileName(fileTime).equals(filename)) {
                        fileMap.remove(fileTime);
                        break;
                    }
                }
            });
            // Upload failures are logged inside putObject2S3 and do not stop the other files.
            fileMap.forEach((fileTime, file) -> putObject2S3(credential.getCredentials(), fileTime, file));
        }
    }

    /**
     * Takes the credentials as a parameter but reads stage, locker id, thing name and location
     * from the shared static fields. The object goes to <lockerId>/logs/<timestamp name>, with the
     * file time in milliseconds as createTime metadata.
     */
    private void putObject2S3(AWSCredentials credentials, DateTime dateTime, File file) {
        LockerCredential credential = LoggingApplication.credential;
        AmazonS3Client s3 = new AmazonS3Client(credentials);
        s3.setRegion(Region.AP_Tokyo.toAWSRegion());
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.addUserMetadata("createTime", dateTime.getMillis() + "");
            metadata.addUserMetadata("thingName", credential.getThingName());
            metadata.addUserMetadata("elasticSearchIndex", "locker-console");
            metadata.addUserMetadata("elasticSearchType", "sdk");
            metadata.addUserMetadata("lat", Float.toString(LoggingApplication.location.getLat()));
            metadata.addUserMetadata("lon", Float.toString(LoggingApplication.location.getLon()));
            PutObjectRequest request = new PutObjectRequest("locker-cloud-" + credential.getStage() + "-lockers",
                    credential.getLockerId() + "/logs/" + getFileName(dateTime), file);
            s3.putObject(request.withMetadata(metadata));
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            s3.shutdown();
        }
    }

    /**
     * ISO date, hour and minute in the time's own zone, which getRollingFiles set to UTC+8, plus
     * .json.log.gz. A file rolled at 14:05 gets a name ending in T14:05.json.log.gz, and two files
     * from the same minute share one name.
     */
    private String getFileName(DateTime dateTime) {
        return ISODateTimeFormat.dateHourMinute().print(dateTime) + ".json.log.gz";
    }
}
