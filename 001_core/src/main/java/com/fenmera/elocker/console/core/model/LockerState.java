/*
 * Container tying together what an initialized locker needs: its authorization, the Locker record
 * and its certificate. It only holds references and does no checks, so any part may be null until
 * set.
 */
package com.fenmera.elocker.console.core.model;

/**
 * @Project: elocker
 * @Description: Locker initialized state, including authorization, locker and lockerCert
 */
public class LockerState {

    private LockerAuthorization authorization;

    private Locker locker;

    private LockerCertificate lockerCertificate;

    public LockerAuthorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(LockerAuthorization authorization) {
        this.authorization = authorization;
    }

    public Locker getLocker() {
        return locker;
    }

    public void setLocker(Locker locker) {
        this.locker = locker;
    }

    public LockerCertificate getLockerCertificate() {
        return lockerCertificate;
    }

    public void setLockerCertificate(LockerCertificate lockerCertificate) {
        this.lockerCertificate = lockerCertificate;
    }
}
