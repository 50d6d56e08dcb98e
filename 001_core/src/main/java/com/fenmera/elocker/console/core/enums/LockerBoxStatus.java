/*
 * Three shared box-status instances, Empty 0, Full 1 and Hold 2, with a private constructor so no
 * others exist. parse maps an integer code back to one of them.
 */
package com.fenmera.elocker.console.core.enums;

/**
 * @Project: elocker
 * @Description: LockerBox status
 */
public class LockerBoxStatus {

    public static final LockerBoxStatus Empty = new LockerBoxStatus(0);

    public static final LockerBoxStatus Full = new LockerBoxStatus(1);

    public static final LockerBoxStatus Hold = new LockerBoxStatus(2);

    public final Integer status;

    private LockerBoxStatus(Integer status) {
        this.status = status;
    }

    /**
     * Returns the constant whose status code equals the argument, otherwise null. A null or
     * unknown code such as 5 gives null, not an exception.
     */
    public static LockerBoxStatus parse(Integer status) {
        if (Empty.status == status)
            return Empty;
        else if (Full.status == status)
            return Full;
        else if (Hold.status == status)
            return Hold;
        else
            return null;
    }
}
