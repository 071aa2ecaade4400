package com.lordatra.freezone.record;

/**
 * An entry waiting in ExpiringRecordStore's pending list until the store is cleared.
 */
public final class PendingEntry {

    private final byte state;

    public PendingEntry(byte state) {
        this.state = state;
    }
}
