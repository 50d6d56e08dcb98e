/*
 * Rewrites one box record, keyed by bay and box number, from an admin request. The box's status
 * and parcel link come from the parcel stored against the box, not from the request. A new
 * LockerBox holding only the fields to change goes to updateLocker.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.dao.ILockerBoxDAO;
import com.fenmera.elocker.console.core.dao.IParcelDAO;
import com.fenmera.elocker.console.core.enums.LockerBoxStatus;
import com.fenmera.elocker.console.core.enums.ParcelStatus;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.Parcel;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("admin/update/box")
public class AdminUpdateBox extends BaseServiceCommand<LockerBox, String> {
    @Resource
    private ILockerBoxDAO lockerBoxDAO;
    @Resource
    private IParcelDAO parcelDAO;

    @Override
    public Class<LockerBox> getParameterClass() {
        return LockerBox.class;
    }

    @Override
    public String process(LockerBox parameter) throws Exception {
        // temp receives the key, the door status when one is given, the pending flag, the box
        // status and the parcel id; no other request field is copied.
        LockerBox temp = new LockerBox();
        temp.setBoxNum(parameter.getBoxNum());
        temp.setBayNum(parameter.getBayNum());
        // A null door status in the request leaves temp's door status unset.
        if (null != parameter.getDoorStatus()) {
            temp.setDoorStatus(parameter.getDoorStatus());
        }
        // The pending-update flag is cleared on every path.
        temp.setPendingUpdate(false);
        // The stored record decides the branch. Its parcel id is used, and any status or parcel id
        // sent in the request is ignored.
        LockerBox lockerBox = lockerBoxDAO.findLockerBoxByPrimaryKey(parameter.getBayNum(), parameter.getBoxNum());
        //if this box holds a parcel, we need to check the parcel status
        if (null != lockerBox.getParcelId()) {
            Parcel parcel = parcelDAO.findParcel(lockerBox.getParcelId());
            //if parcel is pending, keep its next status Pending, and reset this box status Empty
            if (parcel.getStatus() == ParcelStatus.Pending) {
                // The parcel record is saved with next status Pending before the box is emptied,
                // so the parcel update is written ahead of the box update.
                parcel.setNextStatus(ParcelStatus.Pending);
                parcelDAO.updateParcel(parcel);
                temp.setBoxStatus(LockerBoxStatus.Empty);
                // An empty string, not null, marks the box as holding no parcel; the no-parcel
                // branch below does the same.
                temp.setParcelId("");
            } else {
                //if not pending, just set full
                temp.setBoxStatus(LockerBoxStatus.Full);
                // A parcel in any status other than Pending stays linked, and the box is written
                // as Full with that parcel's id.
                temp.setParcelId(parcel.getId());
            }
        } else {
            //no parcel set empty
            temp.setBoxStatus(LockerBoxStatus.Empty);
            temp.setParcelId("");
        }
        lockerBoxDAO.updateLocker(temp);
        return "done";
    }
}
