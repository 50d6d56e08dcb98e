/*
 * Reports a door-open error during delivery for the courier bound to the current thread, and
 * replies with the box the deliver service returns, or throws BoxNotFoundException when that box
 * is null.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierDeliverService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Notify if courier door open error
 */
@Component("courier/delivery/opened/error")
public class CourierDeliveryOpenedError extends BaseServiceCommand<LockerBox, LockerBox> {
    @Resource
    private ICourierDeliverService courierService;

    @Override
    public Class<LockerBox> getParameterClass() {
        return LockerBox.class;
    }

    @Override
    public LockerBox process(LockerBox parameter) throws Exception {
        // Only the courier is passed to the service; the requested box is not.
        LockerBox box = courierService.reportDeliveryOpenDoorError((Courier) userThreadLocal.get());
        if (null == box) {
            // The request's parcel id appears only in this message. A request without one gives a
            // message that starts with "null".
            throw new BoxNotFoundException(parameter.getParcelId() + " can't find any available box");
        }
        return box;
    }
}
