package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Customer;
import com.fenmera.elocker.console.core.model.LockerBox;
import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.core.service.ICustomerService;
import com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("customer/login")
public class CustomerLogin extends BaseAuthorizationCommand<Customer, LockerBox> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerLogin.class);

    @Resource
    private ICustomerService customerService;

    /**
     * Returns the matched customer, which the handler hands to process; a null match throws
     * UserPrincipalNotFoundException carrying the username.
     */
    @Override
    public Customer authorizationUser(User user) throws UserPrincipalNotFoundException {

        Customer customer = customerService.authorization(user.getUsername(), user.getPassword());

        if (null != customer) {

            return customer;

        } else {

            throw new UserPrincipalNotFoundException(user.getUsername());

        }

    }

    /**
     * Collects the parcel for the customer that authorizationUser returned, the user argument.
     */
    @Override
    public LockerBox process(User user) throws Exception {

        return customerService.collectParcel((Customer) user);

    }

}
