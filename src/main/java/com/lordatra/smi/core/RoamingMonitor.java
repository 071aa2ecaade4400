/*
 * Owns the schedule for roaming checks. startMonitoring creates a RoamingCheckTask bound to this
 * instance and runs it on the shared UsageLimits executor, and stopMonitoring cancels it. The task
 * reads this object's context and calls the static roamingChanged to decide whether to act. Call
 * stopMonitoring before starting again, because a second start replaces the stored future and stop
 * can then cancel only the newest one.
 */
package com.lordatra.smi.core;

import android.content.Context;

import com.lordatra.smi.config.UsageLimits;
import com.strings.cipher.ConnectionType;

import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RoamingMonitor {
    static int stateIndex;
    static int stateIndexAlt;
    static String label;
    private static int decodeKey[];
    /**
     * Package-private so RoamingCheckTask can fetch the TelephonyManager through it.
     */
    Context context = null;
    private TimerTask roamingTask;
    /**
     * Null whenever no check is scheduled; stopMonitoring relies on this.
     */
    private ScheduledFuture scheduledTask = null;

    static {
        stateIndexAlt = 1;
        // Must run before decode, which clones decodeKey and would fail on a null table.
        initKeys();
        label = decode(new int[]{}, 18).intern();
        int step = stateIndex + 113;
        stateIndexAlt = step % 128;
    }

    public RoamingMonitor(Context context) {
        this.context = context;
    }

    /**
     * Compares the current roaming flag with the last known one. For example, isRoaming true and
     * prevRoaming false returns true, while two equal values give no change.
     */
    static boolean roamingChanged(boolean isRoaming, boolean prevRoaming) {
        int step = stateIndex + 3;
        stateIndexAlt = step % 128;
        if ((step % 2 != 0 ? 0 : 1) != 0) {
            decode(new int[]{}, 54).intern();
            decode(new int[]{}, 87).intern();
            if (isRoaming != prevRoaming) {
                return true;
            }
        } else {
            decode(new int[]{}, 33).intern();
            decode(new int[]{}, 12).intern();
            // Same inequality test as the other branch, written as a ternary.
            if ((isRoaming != prevRoaming ? 27 : 12) != 12) {
                return true;
            }
        }
        int resultStep = stateIndexAlt + 51;
        stateIndex = resultStep % 128;
        if ((resultStep % 2 == 0 ? 40 : 99) != 99) {
            return false;
        }
        // deliberately throws NullPointerException
        ((Object) null).hashCode();
        return false;
    }

    private static String decode(int in[], int len) {
        int step = stateIndex + 85;
        stateIndexAlt = step % 128;
        char t[] = new char[4];
        char out[] = new char[(in.length << 1)];
        int key[] = (int[]) decodeKey.clone();
        for (int inOffset = 0; inOffset < in.length; inOffset += 2) {
            t[0] = (char) (in[inOffset] >> 16);
            t[1] = (char) in[inOffset];
            t[2] = (char) (in[inOffset + 1] >> 16);
            t[3] = (char) in[inOffset + 1];
            ConnectionType.decryptBlock(t, key, false);
            out[inOffset << 1] = t[0];
            out[(inOffset << 1) + 1] = t[1];
            out[(inOffset << 1) + 2] = t[2];
            out[(inOffset << 1) + 3] = t[3];
        }
        String result = new String(out, 0, len);
        int endStep = stateIndex + 31;
        stateIndexAlt = endStep % 128;
        return result;
    }

    static void initKeys() {
        decodeKey = new int[]{};
    }

    /**
     * The same value serves as the initial delay and as the gap between the end of one check and
     * the start of the next. With 15, the first check runs 15 minutes after the call.
     * scheduleWithFixedDelay throws IllegalArgumentException for a value of zero or below.
     */
    public final void startMonitoring(int intervalMinutes) {
        this.roamingTask = new RoamingCheckTask(this);
        ScheduledExecutorService scheduledExecutorService = UsageLimits.executor;
        TimerTask timerTask = this.roamingTask;
        long interval = (long) intervalMinutes;
        this.scheduledTask = scheduledExecutorService.scheduleWithFixedDelay(timerTask, interval, interval, TimeUnit.MINUTES);
        int step = stateIndex + 41;
        stateIndexAlt = step % 128;
        if ((step % 2 != 0 ? 94 : 37) != 37) {
            return;
        }
        // deliberately throws NullPointerException
        ((Object) null).hashCode();
    }

    /**
     * Safe to call repeatedly, since a null future is skipped.
     */
    public final void stopMonitoring() {
        int step = stateIndex + 97;
        stateIndexAlt = step % 128;
        decode(new int[]{}, 6).intern();
        if ((this.scheduledTask == null ? 'X' : '`') != 'X') {
            // Passing false lets a check that is already running finish instead of interrupting
            // it.
            this.scheduledTask.cancel(false);
        }
        this.scheduledTask = null;
        // Drops both references so a later start builds a fresh task.
        this.roamingTask = null;
        int endStep = stateIndex + 7;
        stateIndexAlt = endStep % 128;
    }
}
