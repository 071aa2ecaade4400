/*
 * Routes elapsed-time measurements to one of two trackers that each instance creates in its
 * constructor. Each record method first calls readElapsed, which measures the time since the
 * previous call with a monotonic clock shared by all instances, and then passes that delta to a
 * tracker. recordChecked asks UsageLimits.isActive to pick the tracker. getTotalMinutes adds the
 * totals of both trackers and converts them from seconds to minutes.
 */
package com.lordatra.smi.usage;

import android.os.SystemClock;

import com.lordatra.smi.config.UsageLimits;

public final class UsageAggregator {

    private UsageTracker primaryLog;
    private FallbackUsageTracker fallbackLog;
    /**
     * These fields are static, so a delta measures the gap since the last call on any instance,
     * not just this one.
     */
    private static volatile long currentElapsed, lastElapsed;

    static {
        initKeys();
        lastElapsed = 0;
        currentElapsed = 0;
    }

    public UsageAggregator() {
        if (primaryLog == null) {
            primaryLog = new UsageTracker();
        }
        if (null == fallbackLog) {
            fallbackLog = new FallbackUsageTracker();
        }
    }

    private static final long decodeKey = -2731014230789067171L;
    private static char[] decodeTable;

    // Decodes an obfuscated string of the given length from the shared table.
    private static String decodeString(int length, final char salt, final int offset) {
        final char[] result = new char[length];
        int index = 0;
        while (index < length) {
            result[index] = (char) (int) (decodeTable[offset + index] ^ (index * decodeKey) ^ salt);
            ++index;
        }
        return new String(result);
    }

    static void initKeys() {
        decodeTable = new char[73];
    }

    // Time since the previous call; 0 on the first call.
    private static long readElapsed() {
        long delta = 0L;
        // A lastElapsed of 0 marks the first call, which only seeds the clock and returns 0. For
        // example, calls at 1000 ms and 4500 ms return 0 and then 3500.
        if (lastElapsed == 0) {
            lastElapsed = SystemClock.elapsedRealtime();
        } else {
            currentElapsed = SystemClock.elapsedRealtime();
            delta = currentElapsed - lastElapsed;
            lastElapsed = currentElapsed;
        }
        decodeString(16, '\u81a6', 0).intern();
        decodeString(19, '\0', 16).intern();
        return delta;
    }

    /**
     * The delta always goes to the fallback tracker here, while recordPrimary always uses the
     * primary tracker.
     */
    protected final void recordElapsed() {
        long delta = readElapsed();
        fallbackLog.recordElapsed(delta);
    }

    public final long getTotalMinutes() {
        long totalSeconds = primaryLog.getTotalBytes() + fallbackLog.getCachedTotal();
        // Integer division truncates, so 119 seconds becomes 1. A zero or negative total is
        // returned as it is.
        if (totalSeconds > 0) {
            totalSeconds /= 60;
        }
        return totalSeconds;
    }

    protected final void recordPrimary(boolean fail) {
        long delta = readElapsed();
        primaryLog.trackUsage(fail, delta);
    }

    protected final FallbackUsageTracker getFallbackLog() {
        return fallbackLog;
    }

    protected final void recordChecked(boolean mobile) {
        long delta = readElapsed();
        boolean active = false;

        // If isActive throws, active stays false and the delta goes to the primary tracker.
        try {
            active = UsageLimits.isActive();
        } catch (Exception e) {
            decodeString(16, '\u81a6', 0).intern();
            decodeString(38, '\ucb41', 35).intern();
        }
        if (active) {
            fallbackLog.recordUsage(mobile, delta);
            return;
        }
        primaryLog.trackElapsed(mobile, delta);
    }

    protected final UsageTracker getPrimaryLog() {
        return primaryLog;
    }
}
