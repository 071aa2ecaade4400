package com.lordatra.smi.stats;

/** Records how long the SDK's server requests take. */
public final class LatencyTracker {
    private static final LatencyTracker instance = new LatencyTracker();
    private long count;
    private long totalMillis;

    public static LatencyTracker getInstance() {
        return instance;
    }

    public synchronized void record(long elapsedMillis) {
        count++;
        totalMillis += elapsedMillis;
    }
}
