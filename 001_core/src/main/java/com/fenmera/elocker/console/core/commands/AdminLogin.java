/*
 * Handles the admin/login command. authorizationUser compares the request's username and password
 * with the admin.username and admin.password settings, and returns an Admin that carries only the
 * username, or throws UserPrincipalNotFoundException naming the user. process takes no further
 * step and answers done.
 */
package com.fenmera.elocker.console.core.commands;

import com.fenmera.elocker.console.core.model.Admin;
import com.fenmera.elocker.console.core.model.User;
import com.fenmera.elocker.console.core.tcp.server.BaseAuthorizationCommand;

import java.nio.file.attribute.UserPrincipalNotFoundException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Command "admin/login" logs in the Admin whose username and password match the settings
 * admin.username and admin.password.
 */
@Component("admin/login")
public class AdminLogin extends BaseAuthorizationCommand<Admin, String> {
    @Value("${admin.username}")
    private String username;

    @Value("${admin.password}")
    private String password;

    @Override
    public Admin authorizationUser(User user) throws UserPrincipalNotFoundException {
        // Calling equals on the configured values means a null username or password in the request
        // fails the match instead of throwing.
        if (username.equals(user.getUsername()) && password.equals(user.getPassword())) {
            Admin admin = new Admin();
            // Only the username is copied; the password is not kept on the Admin.
            admin.setUsername(user.getUsername());
            return admin;
        }
        throw new UserPrincipalNotFoundException(user.getUsername());
    }

    @Override
    public String process(User user) throws Exception {
        return "done";
    }
}
