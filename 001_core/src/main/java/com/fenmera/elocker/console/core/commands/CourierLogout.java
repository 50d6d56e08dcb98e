/*
 * Logs out by posting a LOGOUT operation on the event bus and then, if a user is bound to the
 * current thread, passing that user as a Courier to the courier service's logout. It replies
 * "done" either way.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;
import com.fenmera.elocker.console.core.tcp.server.LockerServer;
import com.fenmera.elocker.console.hardware.ManagedEventBus;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Courier logout
 */
@Component("courier/logout")
public class CourierLogout extends BaseServiceCommand<String, String> {
    @Resource
    private ICourierService courierService;
    @Resource
    private ManagedEventBus eventBus;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        // The event is posted before the user check, so it goes out even when no user is bound.
        eventBus.post(new LockerServer.UserOperation(LockerServer.UserOperation.UserOperationType.LOGOUT));
        // With no bound user the service call is skipped; otherwise the user is cast to Courier,
        // which fails for a user of another type.
        if (null != userThreadLocal.get()) {
            Courier courier = (Courier) userThreadLocal.get();
            courierService.logout(courier);
        }
        return "done";
    }
}
