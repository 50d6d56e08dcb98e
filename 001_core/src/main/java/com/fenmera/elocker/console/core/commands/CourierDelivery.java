/*
 * Assigns a box for a delivery. The parcel id from the request and the courier bound to the thread
 * go to the deliver service, and the box it picks becomes the reply. A null box is turned into
 * BoxNotFoundException, so a successful reply always carries a box.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.exception.BoxNotFoundException;
import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICourierDeliverService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Courier deliver parcel
 */
@Component("courier/delivery")
public class CourierDelivery extends BaseServiceCommand<CourierDelivery.DeliveryParcel, LockerBox> {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(CourierDelivery.class);

    @Resource
    private ICourierDeliverService courierService;

    @Override
    public Class<DeliveryParcel> getParameterClass() {
        return DeliveryParcel.class;
    }

    @Override
    public LockerBox process(DeliveryParcel parameter) throws Exception {
        Courier courier = (Courier) userThreadLocal.get();
        // The private field is read directly, which Java allows because DeliveryParcel is nested
        // in this class.
        LockerBox box = courierService.deliverParcel(courier, parameter.parcelId);
        if (null == box) {
            // For parcel id "P1" the message reads "P1 can't find any available box".
            throw new BoxNotFoundException(parameter.getParcelId() + " can't find any available box");
        }
        return box;
    }

    /**
     * Request body carrying only the parcel id. The bigger-box delivery command uses it as well.
     */
    public static class DeliveryParcel {
        private String parcelId;

        public String getParcelId() {
            return parcelId;
        }

        public void setParcelId(String parcelId) {
            this.parcelId = parcelId;
        }
    }
}
