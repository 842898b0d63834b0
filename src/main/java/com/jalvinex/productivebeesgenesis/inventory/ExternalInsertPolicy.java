package com.jalvinex.productivebeesgenesis.inventory;

/**
 * Whether automation from outside the machine may insert into a slot.
 */
public enum ExternalInsertPolicy {
    /** The slot's own rules decide. */
    ALLOW,
    /** Only the machine itself inserts. */
    DENY
}
