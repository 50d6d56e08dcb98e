/*
 * Data access contract whose only operation inserts a list of box sizes.
 */
package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.model.LockerBoxSize;

import java.util.List;

public interface ILockerBoxSizeDAO {

    void batchInsertBoxSizes(List<LockerBoxSize> lockerBoxSizes);

}
