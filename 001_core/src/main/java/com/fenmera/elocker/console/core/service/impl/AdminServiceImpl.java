/*
 * Lists every stored locker box with its live door status from the hardware manager, and opens a
 * single box on request. listAllBoxes reads the stored boxes and the hardware door states, then
 * copies each door status onto the stored box with the same bay and box number.
 */
package com.fenmera.elocker.console.core.service.impl;

import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.IAdminService;
import com.fenmera.elocker.console.hardware.ILockerManager;
import com.fenmera.elocker.console.hardware.LockerDoorStatus;
import com.fenmera.elocker.console.hardware.exception.BoxOpenedException;
import com.fenmera.elocker.console.hardware.exception.LockerHardwareException;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class AdminServiceImpl implements IAdminService
{

    @Resource
    private ILockerManager lockerManager;

    @Resource
    private ILockerBoxDAO  lockerBoxDAO;

    @Override
    public List<LockerBox> listAllBoxes() throws LockerHardwareException
    {
        List<LockerBox> list = lockerBoxDAO.queryAllBoxes();
        List<com.fenmera.elocker.console.hardware.LockerBox> query = lockerManager.queryAllDoorStatus();
        // Each stored box is matched by a linear scan over the hardware list on bay and box
        // number. For example, stored box (2,5) takes the door status of hardware entry (2,5), and
        // a stored box with no hardware match is reported with door status Error.
        for (LockerBox box : list)
        {
            com.fenmera.elocker.console.hardware.LockerBox filterResult = null;
            for (com.fenmera.elocker.console.hardware.LockerBox temp : query)
            {
                if (temp.getBayNum() == box.getBayNum() && temp.getBoxNum() == box.getBoxNum())
                {
                    filterResult = temp;
                    break;
                }
            }
            // The returned boxes never carry a parcel id, whatever the stored record holds.
            box.setParcelId(null);
            if (null != filterResult)
            {
                box.setDoorStatus(filterResult.getDoorStatus());
            } else
            {
                box.setDoorStatus(LockerDoorStatus.Error);
            }
        }
        return list;
    }


    @Override
    public void openBox(LockerBox box) throws BoxOpenedException, LockerHardwareException
    {
        // No close listener is passed here, unlike the courier flows, which pass a
        // LockerBoxClosedListener.
        lockerManager.openBox(box, null);
    }
}
