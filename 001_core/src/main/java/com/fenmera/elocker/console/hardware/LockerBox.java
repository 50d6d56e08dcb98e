package com.fenmera.elocker.console.hardware;

/**
 * A door on the door board, by bay and box number, with its state.
 */
public class LockerBox {

    private Integer bayNum;

    private Integer boxNum;

    private LockerDoorStatus doorStatus;

    public Integer getBayNum() {
        return bayNum;
    }

    public void setBayNum(Integer bayNum) {
        this.bayNum = bayNum;
    }

    public Integer getBoxNum() {
        return boxNum;
    }

    public void setBoxNum(Integer boxNum) {
        this.boxNum = boxNum;
    }

    public LockerDoorStatus getDoorStatus() {
        return doorStatus;
    }

    public void setDoorStatus(LockerDoorStatus doorStatus) {
        this.doorStatus = doorStatus;
    }
}
