/*
 * Marks a parcel as pending. The raw String parameter and the courier bound to the thread go to
 * pendingParcel, and the reply is "done" once that call returns without throwing.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Courier pending parcel
 */
@Component("courier/pending")
public class CourierPending extends BaseServiceCommand<String, String> {
    @Resource
    private ICourierService courierService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        courierService.pendingParcel((Courier) userThreadLocal.get(), parameter);
        return "done";
    }
}
