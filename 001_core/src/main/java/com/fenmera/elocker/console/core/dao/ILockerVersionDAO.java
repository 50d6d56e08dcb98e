/*
 * Reads the latest stored version number and inserts or updates the current one.
 */
package com.fenmera.elocker.console.core.dao;

public interface ILockerVersionDAO {

    public Integer findLatestVersion();

    public void insertCurrentVersion(Integer version);

    public void updateCurrentVersion(Integer version);

}
