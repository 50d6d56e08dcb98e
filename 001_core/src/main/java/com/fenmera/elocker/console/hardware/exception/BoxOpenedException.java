package com.fenmera.elocker.console.hardware.exception;

import com.fenmera.elocker.console.hardware.LockerBox;

/**
 * The door board did not open the box. Not a LockerHardwareException, so that it reaches
 * BaseJsonProcess.handleError (code 50001 with the box).
 */
public class BoxOpenedException extends Exception {

    private LockerBox box;

    public BoxOpenedException(LockerBox box, String message) {
        super(message);
        this.box = box;
    }

    public LockerBox getBox() {
        return box;
    }
}
