/*
 * Holds one process-wide roaming flag behind a lazily created singleton. getInstance is
 * synchronized, so only one instance is ever built. The flag itself is read and written without
 * locking.
 */
package com.lordatra.smi.core;

public class RoamingState {
    private static RoamingState instance = null;
    private boolean roaming = false;

    private RoamingState() {
    }

    public static synchronized RoamingState getInstance() {
        if (instance == null) {
            synchronized (RoamingState.class) {
                instance = new RoamingState();
            }
        }
        return instance;
    }

    public final boolean isRoaming() {
        return roaming;
    }

    public final void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }
}
