package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.model.LockerCredentials;

public interface ICredentialDAO {

    public void clearCredential();

    /**
     * Stores the credentials together with their uuid and secret key.
     */
    public void insertCredential(String uuid, String secretKey, LockerCredentials credentials);

}
