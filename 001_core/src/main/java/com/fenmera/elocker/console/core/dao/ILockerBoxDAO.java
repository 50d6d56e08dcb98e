package com.fenmera.elocker.console.core.dao;

import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.model.LockerBox;

import java.util.List;

public interface ILockerBoxDAO {

    public List<LockerBox> queryAllBoxes();

    /**
     * Takes any number of statuses as varargs to filter boxes of one company.
     */
    public List<LockerBox> queryAvailableBoxes(String companyId, LockerBoxStatus ... status);

    public void batchInsertBoxes(List<LockerBox> lockerBoxes);

    public void batchUpdateBoxes(List<LockerBox> lockerBoxes);

    public void batchDeleteBoxes(List<LockerBox> lockerBoxes);

    public void updateLocker(LockerBox lockerBox);

    public LockerBox findLockerBoxByParcelId(String parcelId);

    /**
     * A box is identified by bay number and box number together.
     */
    LockerBox findLockerBoxByPrimaryKey(Integer bayNum, Integer boxNum);
}
