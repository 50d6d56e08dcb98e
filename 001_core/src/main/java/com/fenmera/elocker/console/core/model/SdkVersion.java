/*
 * Describes an SDK release by an integer version, a bucket name and a bucket key. Every field
 * starts null, and the class only stores and returns the values.
 */
package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 */
public class SdkVersion {

    private Integer version;
    private String bucketName;
    private String bucketKey;

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketKey() {
        return bucketKey;
    }

    public void setBucketKey(String bucketKey) {
        this.bucketKey = bucketKey;
    }
}
