/*
 * Reads the stored locker profile and replaces it through resetProfile.
 */
package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.model.LockerProfile;

public interface IProfileDAO {

    public void resetProfile(LockerProfile profile);

    public LockerProfile queryProfile();

}
