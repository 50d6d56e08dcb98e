/*
 * Asks the deliver service for a bigger box for the requested parcel and the current courier,
 * using the same DeliveryParcel request as the plain delivery command. Unlike that command, it
 * returns a null box as is instead of throwing BoxNotFoundException.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierDeliverService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("courier/delivery/bigger")
public class CourierDeliveryBigger extends BaseServiceCommand<CourierDelivery.DeliveryParcel, LockerBox> {
    @Resource
    private ICourierDeliverService courierService;

    @Override
    public Class<CourierDelivery.DeliveryParcel> getParameterClass() {
        return CourierDelivery.DeliveryParcel.class;
    }

    @Override
    public LockerBox process(CourierDelivery.DeliveryParcel parameter) throws Exception {
        Courier courier = (Courier) userThreadLocal.get();
        return courierService.deliverBiggerParcel(courier, parameter.getParcelId());
    }
}
