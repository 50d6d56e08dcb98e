package com.fenmera.elocker.console.core.model;

import com.fenmera.elocker.console.core.enums.Role;

/**
 * @Project: elocker
 * @Description: Admin extend from {@link User}
 */
public class Admin extends User {

    /**
     * Every Admin is created with the Admin role already set.
     */
    public Admin() {
        setRole(Role.Admin);
    }
}
