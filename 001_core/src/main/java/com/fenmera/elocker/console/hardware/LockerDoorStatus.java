package com.fenmera.elocker.console.hardware;

/**
 * A door's state. status is the code the door board answers with, the database stores and the
 * JSON carries.
 */
public enum LockerDoorStatus {
    Closed(0), Opened(1), Error(2);

    public final int status;

    LockerDoorStatus(int status) {
        this.status = status;
    }

    /**
     * Returns null for a null or unknown code.
     */
    public static LockerDoorStatus parse(Integer status) {
        for (LockerDoorStatus value : values()) {
            if (null != status && value.status == status) {
                return value;
            }
        }
        return null;
    }
}
