package com.lordatra.smi.config;

/** Default settings of the SDK's config. */
public enum SmiDefaults {
    PORT(8080);

    public final int value;

    SmiDefaults(int value) {
        this.value = value;
    }
}
