/*
 * Uploads camera photos to S3 and moves each uploaded photo out of the source tree. Each run walks
 * the date-named folders under camera.source.path and sends every .jpg to the locker's bucket with
 * the shared credential and location. On success, the photo moves to the same-named folder under
 * camera.dest.path, so a photo that fails to upload stays put and is tried again on the next run.
 */
package com.fenmera.elocker.data.collection.jobs;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.Region;
import com.fenmera.elocker.data.collection.LockerCredential;
import com.fenmera.elocker.data.collection.LoggingApplication;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageUploadJob implements Job {
    private final static transient Logger LOGGER = LoggerFactory.getLogger(ImageUploadJob.class);
    /**
     * Quartz builds a new job instance for each firing, so this folder check runs every time.
     */
    private File cameraUploaded = new File(System.getProperty("camera.dest.path"));

    public ImageUploadJob() {
        if (!cameraUploaded.exists()) {
            cameraUploaded.mkdirs();
        }
    }

    /**
     * Static so that it is shared across those instances: a run that cannot take it within 5
     * seconds is skipped, which keeps runs from overlapping.
     */
    private static ReentrantLock lock = new ReentrantLock();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            if (!lock.tryLock(5, TimeUnit.SECONDS)) {
                LOGGER.info("task is running. skip it");
                return;
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
            return;
        }
        try {
            File file = new File(System.getProperty("camera.source.path"));
            // Only subfolders named as four digits, dash, two digits, dash, two digits are
            // scanned.
            File[] dirs = file.listFiles((pathname, name) -> new File(pathname, name).isDirectory() && name.matches("^\\d{4}-\\d{2}-\\d{2}$"));
            // listFiles gives null when the source path is missing or is not a folder.
            if (null == dirs) {
                return;
            }
            for (File dir : dirs) {
                for (File photo : dir.listFiles()) {
                    if (photo.isFile() && photo.getName().endsWith(".jpg")) {
                        if (putObject2S3(photo, dir.getName())) {
                            try {
                                // A failed move is only logged, which leaves the photo in place to
                                // be uploaded again.
                                FileUtils.moveFileToDirectory(photo, new File(cameraUploaded, dir.getName()), true);
                            } catch (IOException e) {
                                LOGGER.error(e.getMessage(), e);
                            }
                        }
                    }
                }
            }
        } finally {
            // Reached on every path once the lock was taken, including the early return for a
            // missing source folder.
            lock.unlock();
        }
    }

    private boolean putObject2S3(File file, String parent) {
        LockerCredential credential = LoggingApplication.credential;
        AmazonS3Client s3 = new AmazonS3Client(credential.getCredentials());
        s3.setRegion(Region.AP_Tokyo.toAWSRegion());
        boolean result = false;
        try {
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.addUserMetadata("elasticSearchIndex", "locker-camera");
            metadata.addUserMetadata("elasticSearchType", "camera");
            metadata.addUserMetadata("lat", Float.toString(LoggingApplication.location.getLat()));
            metadata.addUserMetadata("lon", Float.toString(LoggingApplication.location.getLon()));
            metadata.setCacheControl("no-cache, no-store, must-revalidate");
            PutObjectRequest request = new PutObjectRequest("locker-cloud-" + credential.getStage() + "-lockers",
                    credential.getLockerId() + "/cameras/" + parent + "/" + file.getName(), file);
            s3.putObject(request.withMetadata(metadata)
                    .withCannedAcl(CannedAccessControlList.Private));
            result = true;
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            s3.shutdown();
        }
        return result;
    }
}
