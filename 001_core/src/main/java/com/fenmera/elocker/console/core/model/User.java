/*
 * Describes a console user: username, password, Role and login time. AdminLogin compares the
 * username and password with the configured admin credentials and copies only the username onto
 * the Admin. The password is stored exactly as given, as a plain String.
 */
package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.Role;
import org.joda.time.DateTime;

/**
 * @Project: elocker
 */
public class User {

    private String username;
    private String password;
    private Role role;
    private DateTime loginTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public DateTime getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(DateTime loginTime) {
        this.loginTime = loginTime;
    }
}
