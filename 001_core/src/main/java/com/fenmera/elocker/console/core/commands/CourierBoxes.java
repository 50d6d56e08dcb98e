/*
 * Lists the boxes the courier service offers to the courier bound to the current thread. The reply
 * holds copies that carry only bay number, box number and size.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Query available boxes
 */
@Component("courier/boxes")
public class CourierBoxes extends BaseServiceCommand<String, List<LockerBox>> {
    @Resource
    private ICourierService courierService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public List<LockerBox> process(String parameter) throws Exception {
        // The thread-bound user is cast to Courier; a bound user of another type fails here with
        // ClassCastException.
        Courier courier = (Courier) userThreadLocal.get();
        List<LockerBox> boxes = courierService.availableBoxes(courier);
        List<LockerBox> result = new ArrayList<>(boxes.size());
        boxes.forEach(lockerBox -> {
            // Fresh copies keep the stored boxes' other fields, such as status and parcel id, out
            // of the reply. The copies keep the service's order and count.
            LockerBox temp = new LockerBox();
            temp.setBayNum(lockerBox.getBayNum());
            temp.setBoxNum(lockerBox.getBoxNum());
            temp.setSize(lockerBox.getSize());
            result.add(temp);
        });
        return result;
    }
}
