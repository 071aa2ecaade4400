package com.lordatra.smi.internal;

/**
 * How the SDK tells the user of sponsored-data changes.
 */
public enum MessagingType {
    POPUP,
    NOTIFICATION,
    BOTH,
    NONE
}
