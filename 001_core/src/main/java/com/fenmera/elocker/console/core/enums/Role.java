package com.fenmera.elocker.console.core.enums;

/**
 * @Project: elocker
 * @Description: User's roles
 */
public enum  Role {
    /**
     * Set by the Customer, Courier and Admin constructors in the model.
     */
    Customer,
    Courier,
    Admin
}
