/*
 * Handles "customer/receipt" by passing the string parameter, together with the customer held in
 * userThreadLocal, to the customer service's printReceipt. It replies "done" once that call
 * returns.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.service.ICustomerService;
import com.fenmera.elocker.console.core.tcp.server.BaseServiceCommand;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "customer/receipt")
public class CustomerReceipt extends BaseServiceCommand<String,String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerReceipt.class);

    @Resource
    private ICustomerService customerService;

    @Override
    public Class<String> getParameterClass() {
        return String.class;
    }

    @Override
    public String process(String parameter) throws Exception {

        // Throws ClassCastException if the thread's user is not a Customer. A null user passes the
        // cast unchanged.
        Customer customer = (Customer) userThreadLocal.get();
        customerService.printReceipt(customer, parameter);

        return "done";

    }
}
