/*
 * Handles a courier login in two methods of the authorization base class. authorizationUser looks
 * up a Courier by username and password, and process builds the login info for a user.
 * authorizationUser never returns null; when no courier matches, it throws
 * UserPrincipalNotFoundException carrying the username. process casts its User to Courier, so it
 * works only on a Courier instance, such as the one authorizationUser returns.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Courier;
import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.core.service.ICourierService;
import com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("courier/login")
public class CourierLogin extends BaseAuthorizationCommand<Courier, ICourierService.CourierLoginInfo> {
    private static final Logger LOGGER = LoggerFactory.getLogger(CourierLogin.class);

    @Resource
    private ICourierService courierService;

    @Override
    public Courier authorizationUser(User user) throws UserPrincipalNotFoundException {
        Courier courier = courierService.courier(user.getUsername(), user.getPassword());
        if (null != courier) {
            return courier;
        }
        // The exception message holds only the username, never the password.
        throw new UserPrincipalNotFoundException(user.getUsername());
    }

    @Override
    public ICourierService.CourierLoginInfo process(User user) throws Exception {
        return courierService.courierLoginInfo((Courier) user);
    }
}
