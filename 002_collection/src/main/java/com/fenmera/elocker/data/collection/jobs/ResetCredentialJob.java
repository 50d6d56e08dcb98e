/*
 * Reloads the locker's AWS session credentials from the console's database as a Quartz job. It
 * reads the first row of tb_credentials and splits the thing name into stage and locker id. It
 * then swaps a newly built LockerCredential into the static LoggingApplication.credential, which
 * other code reads. When the table is empty or a database error occurs, the previous credential
 * stays in place.
 */
package com.fenmera.elocker.data.collection.jobs;

import com.amazonaws.auth.BasicSessionCredentials;
import com.fenmera.elocker.data.collection.LockerCredential;
import com.fenmera.elocker.data.collection.LoggingApplication;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResetCredentialJob implements Job {
    private final static transient Logger LOGGER = LoggerFactory.getLogger(ResetCredentialJob.class);

    private String thingName;
    private String stage;
    private String lockerId;
    private String identityId;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        Connection connection = null;
        String accessKeyId = null;
        String secretAccessKey = null;
        String sessionToken = null;
        try {
            connection = LoggingApplication.getConnection();
            Statement statement = connection.createStatement();
            ResultSet rs = statement.executeQuery("select * FROM tb_credentials");
            if (rs.next()) {
                thingName = rs.getString("thing_name");
                // The first group stops at the first hyphen, since \w excludes it, and the third
                // takes everything after the second hyphen: "locker-dev-L42" gives stage "dev" and
                // locker id "L42". Without a match, stage and lockerId are not reassigned.
                Pattern pattern = Pattern.compile("^(\\w+)-(\\w+)?-(.+)?$");
                Matcher matcher = pattern.matcher(thingName);
                if (matcher.find()) {
                    stage = matcher.group(2);
                    lockerId = matcher.group(3);
                }
                identityId = rs.getString("identity_id");
                accessKeyId = rs.getString("access_key_id");
                secretAccessKey = rs.getString("secret_access_key");
                sessionToken = rs.getString("session_token");
            } else {
                // no credentials stored yet: the current ones stay
                return;
            }
            LockerCredential credential = new LockerCredential();
            credential.setLockerId(lockerId);
            credential.setIdentityId(identityId);
            credential.setStage(stage);
            credential.setThingName(thingName);
            credential.setCredentials(new BasicSessionCredentials(accessKeyId, secretAccessKey, sessionToken));
            // The credential is complete before this single assignment, so readers of the static
            // field get either the old object or the fully filled new one.
            LoggingApplication.credential = credential;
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
    }
}
