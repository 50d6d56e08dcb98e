/*
 * Handles "customer/opened/error" by reporting an open-door error for the customer held in
 * userThreadLocal, then replying with the fixed string "done".
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.service.ICustomerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("customer/opened/error")
public class CustomerOpenedError extends BaseServiceCommand<String,String> {

    @Resource
    private ICustomerService customerService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {

        // The string parameter is ignored. The cast throws ClassCastException when the thread's
        // user is not a Customer.
        customerService.reportOpenDoorError((Customer) userThreadLocal.get());

        return "done";

    }
}
