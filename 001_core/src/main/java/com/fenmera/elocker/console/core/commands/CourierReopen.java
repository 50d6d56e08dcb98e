/*
 * Handles the "courier/reopen" command. It asks the courier delivery service to reopen a box for
 * the courier held in the inherited userThreadLocal and returns the LockerBox that the service
 * gives back.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierDeliverService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("courier/reopen")
public class CourierReopen extends BaseServiceCommand<LockerBox, LockerBox> {

    @Resource
    private ICourierDeliverService courierService;

    @Override
    public Class<LockerBox> getParameterClass() {
        return LockerBox.class;
    }

    @Override
    public LockerBox process(LockerBox parameter) throws Exception {
        // The LockerBox parameter is not read. The cast needs the current thread's user to be a
        // Courier, otherwise it throws ClassCastException.
        return courierService.reopenBox((Courier) userThreadLocal.get());
    }

}
