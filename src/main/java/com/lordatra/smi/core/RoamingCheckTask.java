/*
 * Runs one roaming check on each timer tick. It reads the device's network-roaming flag through
 * the monitor's Android context and asks RoamingMonitor.roamingChanged whether it differs from the
 * flag kept in DeviceReporter. It returns early when nothing changed. On a change it stores the
 * new flag, and when reporting is off it applies the UsageLimits roaming limits while roaming and
 * removes them otherwise.
 */
package com.lordatra.smi.core;

import android.telephony.TelephonyManager;

import com.lordatra.smi.config.UsageLimits;
import com.strings.cipher.ConnectionType;

import java.util.TimerTask;

/**
 * Scheduled with a fixed delay by RoamingMonitor.startMonitoring, which passes itself in so run
 * can reach its context.
 */
final class RoamingCheckTask extends TimerTask {
    private static int stepCounter = 1;
    private static int stepCounterAlt;
    /**
     * Key table for decode; each call copies it rather than using it in place.
     */
    private static int[] decodeTable = {};
    private RoamingMonitor monitor;

    RoamingCheckTask(RoamingMonitor roamingMonitor) {
        this.monitor = roamingMonitor;
    }

    /**
     * Every two ints of input become four chars: the high 16 bits of each int give one char and
     * the low 16 bits the next. For example, input of 4 ints fills out[0..3] from the pair at i=0
     * and out[4..7] from the pair at i=2. The input length must be even, since input[i + 1] is
     * read, and outputLength must not exceed twice the input length or the String constructor
     * throws.
     */
    private static String decode(int[] input, int outputLength) {
        char[] block = new char[4];
        char[] out = new char[input.length << 1];
        // Works on a copy so the shared table is unchanged even if decryptBlock writes to its key
        // argument.
        int[] keyCopy = (int[]) decodeTable.clone();
        int i = 0;
        while (i < input.length) {
            int blockStep = stepCounterAlt + 33;
            stepCounter = blockStep % 128;
            block[0] = (char) (input[i] >> 16);
            block[1] = (char) input[i];
            block[2] = (char) (input[i + 1] >> 16);
            block[3] = (char) input[i + 1];
            ConnectionType.decryptBlock(block, keyCopy, false);
            out[i << 1] = block[0];
            out[(i << 1) + 1] = block[1];
            out[(i << 1) + 2] = block[2];
            out[(i << 1) + 3] = block[3];
            i += 2;
            int nextStep = stepCounter + 89;
            stepCounterAlt = nextStep % 128;
        }
        return new String(out, 0, outputLength);
    }

    @Override
    public final void run() {
        boolean isRoamingNow;
        int step = stepCounterAlt + 121;
        stepCounter = step % 128;
        // Both branches do the same roaming read and comparison; only the decoded length differs.
        if ((step % 2 != 0 ? 'N' : 17) != 17) {
            decode(new int[]{}, 29).intern();
            // isNetworkRoaming reports whether the current network registration is roaming, so
            // this reflects the moment of the tick.
            isRoamingNow = ((TelephonyManager) this.monitor.context.getSystemService(decode(new int[]{}, 5).intern())).isNetworkRoaming();
            if (!RoamingMonitor.roamingChanged(isRoamingNow, DeviceReporter.isEnabled())) {
                return;
            }
        } else {
            decode(new int[]{}, 40).intern();
            isRoamingNow = ((TelephonyManager) this.monitor.context.getSystemService(decode(new int[]{}, 5).intern())).isNetworkRoaming();
            if (!RoamingMonitor.roamingChanged(isRoamingNow, DeviceReporter.isEnabled())) {
                return;
            }
        }
        // Stores the new value so the next tick compares against it and acts only on the following
        // change.
        DeviceReporter.setEnabled(isRoamingNow);
        // Limits are touched only while DeviceReporter reports that reporting is disabled.
        if ((DeviceReporter.isReportingEnabled() ? 36 : 15) == 15) {
            int reportStep = stepCounterAlt + 83;
            stepCounter = reportStep % 128;
            // A roaming device gets limits applied; a device back on its home network has them
            // removed.
            if ((!isRoamingNow ? 91 : 27) == 27) {
                int limitStep = stepCounterAlt + 63;
                stepCounter = limitStep % 128;
                try {
                    if (limitStep % 2 == 0) {
                        UsageLimits.applyRoamingLimits();
                        return;
                    }
                    UsageLimits.applyRoamingLimits();
                    return;
                } catch (Exception e) {
                    // falls through to the failure path below
                }
            } else {
                try {
                    UsageLimits.removeRoamingLimits();
                    return;
                } catch (Exception e) {
                    // falls through to the failure path below
                }
            }
            // Reached only when applying or removing the limits threw.
            decode(new int[]{}, 28).intern();
        }
    }
}
