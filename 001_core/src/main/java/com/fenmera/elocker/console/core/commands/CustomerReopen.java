/*
 * Handles "customer/reopen" by asking the customer service to reopen for the customer held in
 * userThreadLocal. It returns the resulting LockerBox and never reads the string parameter.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.service.ICustomerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

@Component("customer/reopen")
public class CustomerReopen extends BaseServiceCommand<String,LockerBox> {

    @Resource
    private ICustomerService customerService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public LockerBox process(String parameter) throws Exception {

        // Throws ClassCastException if the thread's user is not a Customer.
        return customerService.reopen((Customer) userThreadLocal.get());

    }
}
