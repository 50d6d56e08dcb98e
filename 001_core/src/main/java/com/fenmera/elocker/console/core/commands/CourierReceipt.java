/*
 * Prints a receipt for the courier bound to the current thread through the courier service and
 * replies "done". The String parameter is never read, so the service decides what the receipt
 * contains from the courier alone.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Courier print receipt
 */
@Component("courier/receipt")
public class CourierReceipt extends BaseServiceCommand<String, String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CourierReceipt.class);

    @Resource
    private ICourierService courierService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {
        // Casting a null thread-bound user yields null, and that null is passed on to
        // printReceipt.
        Courier courier = (Courier) userThreadLocal.get();
        courierService.printReceipt(courier);
        return "done";
    }
}
