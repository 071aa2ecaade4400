package com.lordatra.smi.config;

/** The kind of network the device is on. */
public enum ConnectionType {
    DEFAULT,
    CELLULAR,
    ROAMING,
    WIFI
}
