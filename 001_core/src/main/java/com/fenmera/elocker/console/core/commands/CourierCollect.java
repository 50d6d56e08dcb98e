package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierCollectService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * Courier collect parcel
 */
@Component("courier/collect")
public class CourierCollect extends BaseServiceCommand<String, LockerBox> {
    @Resource
    private ICourierCollectService courierService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    /**
     * The parcel id goes unchanged to the collect service together with the current courier, and
     * the box it returns is the reply.
     */
    @Override
    public LockerBox process(String parcelId) throws Exception {
        Courier courier = (Courier) userThreadLocal.get();
        return courierService.collectParcel(courier, parcelId);
    }
}
