package com.lordatra.freezone.ui;

/**
 * Whether FreeZone's status UI is on: while FreeZone is active, the SDK's network listener starts
 * its status service only when this is enabled. Off until the host turns it on.
 */
public final class UiSettings {

    private static boolean enabled;

    private UiSettings() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        UiSettings.enabled = enabled;
    }
}
