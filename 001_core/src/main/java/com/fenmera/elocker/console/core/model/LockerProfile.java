/*
 * Connection settings for a locker, filled by LockerShadow from the reported lockerProfile entry
 * through a fastjson round trip. It holds the locker structure and board, the locker and scanner
 * hosts and ports, and a camera host with a camera list and camera login. It is a plain bean that
 * does no validation, so any property may be null.
 */
package com.fenmera.elocker.console.core.model;

import java.util.List;

/**
 * @Project: elocker
 * @Description: LockerProfile description
 */
public class LockerProfile {

    private String lockerStructure;
    /**
     * Board and the two ports use Integer wrappers rather than int. A key missing from the JSON
     * therefore leaves the value null instead of zero, and callers must check before unboxing.
     */
    private Integer lockerBoard;
    private String lockerHost;
    private Integer lockerPort;
    private String scannerHost;
    private Integer scannerPort;
    private String cameraHost;
    /**
     * Null when the setter was never called. Otherwise it is the exact list that was passed in.
     */
    private List<String> cameras;
    private String cameraUsername;
    private String cameraPassword;

    public String getLockerStructure() {
        return lockerStructure;
    }

    public void setLockerStructure(String lockerStructure) {
        this.lockerStructure = lockerStructure;
    }

    public Integer getLockerBoard() {
        return lockerBoard;
    }

    public void setLockerBoard(Integer lockerBoard) {
        this.lockerBoard = lockerBoard;
    }

    public String getLockerHost() {
        return lockerHost;
    }

    public void setLockerHost(String lockerHost) {
        this.lockerHost = lockerHost;
    }

    public Integer getLockerPort() {
        return lockerPort;
    }

    public void setLockerPort(Integer lockerPort) {
        this.lockerPort = lockerPort;
    }

    public String getScannerHost() {
        return scannerHost;
    }

    public void setScannerHost(String scannerHost) {
        this.scannerHost = scannerHost;
    }

    public Integer getScannerPort() {
        return scannerPort;
    }

    public void setScannerPort(Integer scannerPort) {
        this.scannerPort = scannerPort;
    }

    public String getCameraHost() {
        return cameraHost;
    }

    public void setCameraHost(String cameraHost) {
        this.cameraHost = cameraHost;
    }

    public List<String> getCameras() {
        return cameras;
    }

    /**
     * Keeps the caller's list by reference, not a copy, so later changes to that list show up
     * here.
     */
    public void setCameras(List<String> cameras) {
        this.cameras = cameras;
    }

    public String getCameraUsername() {
        return cameraUsername;
    }

    public void setCameraUsername(String cameraUsername) {
        this.cameraUsername = cameraUsername;
    }

    public String getCameraPassword() {
        return cameraPassword;
    }

    public void setCameraPassword(String cameraPassword) {
        this.cameraPassword = cameraPassword;
    }
}
