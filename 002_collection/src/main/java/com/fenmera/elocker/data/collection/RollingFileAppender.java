/*
 * Holds one row of the console's appender table: the live log file's path, the pattern its
 * rolled-over files are named by, and how many rollovers to keep. It has plain accessors and no
 * checks.
 */
package com.fenmera.elocker.data.collection;

/**
 * One row of the console's tb_rolling_file_appender.
 */
public class RollingFileAppender {
    private String fileName;
    private String filePattern;
    private int storeMax;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePattern() {
        return filePattern;
    }

    public void setFilePattern(String filePattern) {
        this.filePattern = filePattern;
    }

    public int getStoreMax() {
        return storeMax;
    }

    public void setStoreMax(int storeMax) {
        this.storeMax = storeMax;
    }
}
