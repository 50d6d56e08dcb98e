package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.model.LockerCredentials;

public interface ICredentialDAO {

    public void clearCredential();

    /**
     * Stores the credentials together with their identity id and thing name.
     */
    public void insertCredential(String identityId, String thingName, LockerCredentials credentials);

}
