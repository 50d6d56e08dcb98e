package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.model.LockerBox;

import java.util.List;

public interface ILockerBoxDAO {

    public List<LockerBox> queryAllBoxes();

    /**
     * Takes any number of statuses as varargs to filter boxes of one locker.
     */
    public List<LockerBox> queryAvailableBoxes(String lockerId, LockerBoxStatus ... status);

    public void batchInsertBoxes(List<LockerBox> lockerBoxes);

    public void batchUpdateBoxes(List<LockerBox> lockerBoxes);

    public void batchDeleteBoxes(List<LockerBox> lockerBoxes);

    public void updateLocker(LockerBox lockerBox);

    public LockerBox findLockerBoxByParcelId(String parcelId);

    /**
     * A box is identified by box id and location id together.
     */
    LockerBox findLockerBoxByPrimaryKey(Integer boxId, Integer locationId);
}
