/*
 * Finds an appender's rolled-over log files and recovers each file's timestamp from its path by
 * turning the appender's date pattern into a regular expression. getRollingFiles scans the folder
 * of the active log file and uses rollingFileCreateTime to match each path, keeping only the files
 * that yield a time.
 */
package com.fenmera.elocker.data.collection;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogAnalysisUtil {
    private final static transient Logger LOGGER = LoggerFactory.getLogger(LogAnalysisUtil.class);

    private static String userHome = System.getProperty("user.home");

    public static Map<DateTime, File> getRollingFiles(RollingFileAppender appender) {
        Map<DateTime, File> map = new HashMap<>();
        File file = new File(appender.getFileName());
        if (!file.exists()) {
            return map;
        }
        file = file.getParentFile();
        for (File temp : file.listFiles()) {
            // Backslashes become forward slashes so that Windows paths can match a pattern written
            // with '/'.
            String filepath = temp.getAbsolutePath().replaceAll("\\\\", "/");
            DateTime dateTime = rollingFileCreateTime(filepath, appender.getFilePattern());
            if (null != dateTime) {
                // The parsed time is moved to a UTC+8 offset, and files whose times are equal
                // replace each other in the map.
                dateTime = dateTime.toDateTime(DateTimeZone.forOffsetHours(8));
                map.put(dateTime, temp);
            }
        }
        return map;
    }

    public static DateTime rollingFileCreateTime(String filePath, String filePattern) {
        // Drops as many leading characters as the user home path has, so the pattern must be at
        // least that long.
        filePattern = filePattern.substring(userHome.length());
        int startIndex = filePattern.indexOf("%d{");
        if (startIndex == -1) {
            return null;
        }
        String dateFormat = null;
        int endIndex;
        for (endIndex = startIndex; endIndex < filePattern.length(); endIndex++) {
            if (filePattern.charAt(endIndex) == '}') {
                dateFormat = filePattern.substring(startIndex + 3, endIndex);
                break;
            }
        }
        if (null == dateFormat) {
            return null;
        }
        // Each letter becomes \d, so the format yyyy-MM-dd turns into the group
        // (\d\d\d\d-\d\d-\d\d), which then replaces the whole %d{...} token in the pattern.
        String dateFormatRegex = "(" +dateFormat.replaceAll("[a-zA-Z]", "\\\\d") + ")";
        Pattern pattern = Pattern.compile(filePattern.replace(filePattern.substring(
                startIndex, endIndex + 1), dateFormatRegex));
        Matcher matcher = pattern.matcher(filePath);
        if (matcher.find()) {
            return DateTime.parse(matcher.group(1), DateTimeFormat.forPattern(dateFormat));
        }
        return null;
    }
}
