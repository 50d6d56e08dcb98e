/*
 * Reports a door-open error during collection for the courier bound to the current thread, through
 * the collect service, and replies "done". The LockerBox request is parsed as the declared type
 * but never passed on; the service receives only the courier.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierCollectService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("courier/collect/opened/error")
public class CourierCollectOpenedError extends BaseServiceCommand<LockerBox, String> {
    @Resource
    private ICourierCollectService courierService;

    @Override
    public Class<LockerBox> getParameterClass() {
        return LockerBox.class;
    }

    @Override
    public String process(LockerBox parameter) throws Exception {
        courierService.reportCollectOpenDoorError((Courier) userThreadLocal.get());
        return "done";
    }
}
