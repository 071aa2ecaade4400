/*
 * Turns growth in RelayManager.getLastTick into a primary and a secondary running total that are
 * persisted in SharedPrefsStore. recordUsage and flushUsage both feed accumulateUsage, which adds
 * the change since lastSample to one total and passes the new total to reportUsage for storage.
 * getUsageMb combines the totals with the current tick. The totals and lastSample are static and
 * shared by all callers, and decode relies on initDecodeTables having run first.
 */
package com.lordatra.smi.usage;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.net.RelayManager;
import com.lordatra.smi.util.SharedPrefsStore;

public final class UsageTimeTracker {
    // counters that pick between the branches below
    private static int flowState;
    private static int flowNext;

    private static volatile long secondaryUsage;
    private static volatile long primaryUsage;
    private static volatile long lastSample;
    // key and encoded table used by decode()
    private static long decodeKey;
    private static char[] decodeTable;

    static {
        flowNext = 1;
        // Must precede any decode call, since decode reads decodeTable and decodeKey.
        initDecodeTables();
        secondaryUsage = 0L;
        primaryUsage = 0L;
        lastSample = 0L;
        flowNext = (flowState + 57) % 128;
    }

    public UsageTimeTracker() {
        // Loading is skipped when either total is already nonzero or there is no context, so a
        // later instance never overwrites totals gathered in this process.
        if (0 != secondaryUsage || 0 != primaryUsage || SmiManager.getInstance().getContext() == null) {
            decode(14, (char) 0, 26).intern();
            decode(54, (char) 0, 40).intern();
            decode(21, (char) 47665, 94).intern();
            return;
        }
        if (SharedPrefsStore.contains(decode(13, (char) 59180, 0).intern())) {
            primaryUsage = SharedPrefsStore.getLong(decode(13, (char) 59180, 0).intern(), 0);
        }
        if (!SharedPrefsStore.contains(decode(13, (char) 0, 13).intern())) {
        } else {
            secondaryUsage = SharedPrefsStore.getLong(decode(13, (char) 0, 13).intern(), 0);
        }
    }

    private static void reportUsage(String key, long value) {
        flowNext = (flowState + 31) % 128;
        // Values of zero or less are never stored, and a positive value is written only when
        // SmiManager has a context.
        if ((value > 0 ? '\'' : '\b') == 8) {
            decode(14, (char) 0, 26).intern();
            decode(23, (char) 0, 115).intern();
            flowState = (flowNext + 53) % 128;
        } else {
            String message;
            if (SmiManager.getInstance().getContext() == null) {
                decode(14, (char) 0, 26).intern();
                message = decode(51, (char) 34766, 138);
            } else {
                SharedPrefsStore.putLong(key, value);
                decode(14, (char) 0, 26).intern();
                decode(2, (char) 0, 189).intern();
                message = decode(7, (char) 0, 191);
            }
            message.intern();
        }
    }

    /**
     * True adds to the primary total and false to the secondary.
     */
    public static void recordUsage(boolean downstream) {
        flowNext = (flowState + 125) % 128;
        accumulateUsage(downstream);
    }

    public static long getUsageMb() {
        int step = flowState + 23;
        flowNext = step % 128;
        // The parity of flowState+23 chooses the combination: an even step multiplies the totals
        // and an odd one adds them, e.g. totals 2 and 3 give 6 or 5.
        long combined = (step % 2 == 0 ? primaryUsage * secondaryUsage : (primaryUsage + secondaryUsage));
        long usage = RelayManager.getLastTick();
        if (usage < combined) {
            usage = combined;
        }
        // Positive results become whole mebibytes by integer division, e.g. 3,500,000 gives 3;
        // zero or negative values come back unchanged.
        if (!(usage <= 0)) {
            flowNext = (flowState + 29) % 128;
            return usage / (1024 * 1024);
        }
        return usage;
    }

    public static void flushUsage(boolean upstream) {
        int step = flowState + 45;
        flowNext = step % 128;
        boolean countAsPrimary = true;
        try {
            boolean disabled = UsageLimits.isExceeded();
            // When flowState+45 is even the call below throws, so nothing is accumulated and
            // control reaches the code after the catch.
            if (step % 2 == 0) {
                // always throws NullPointerException, which lands in the error path below
                ((Object) null).hashCode();
            }
            if (disabled) {
                decode(14, (char) 0, 26).intern();
                decode(17, (char) 4910, 198).intern();
                return;
            }
            // Unlike recordUsage, true here sends the delta to the secondary total.
            if (upstream) {
                flowNext = (flowState + 79) % 128;
                countAsPrimary = false;
            }
            accumulateUsage(countAsPrimary);
            return;
        } catch (Exception e) {
            // reported below
        }
        decode(14, (char) 0, 26).intern();
        decode(38, (char) 0, 215).intern();
    }

    /**
     * Reads length chars of decodeTable from offset and XORs each with index*decodeKey and mask,
     * keeping the low 16 bits; offset+length must stay within the table's 277 chars.
     */
    private static String decode(int length, char mask, int offset) {
        flowNext = (flowState + 77) % 128;
        char[] ret = new char[length];
        for (int index = 0; !(index >= length); ) {
            flowState = (flowNext + 75) % 128;
            ret[index] = (char) ((int) (decodeTable[index + offset]) ^ (index * decodeKey) ^ mask);
            index++;
            flowState = (flowNext + 97) % 128;
        }
        return new String(ret);
    }

    static void initDecodeTables() {
        decodeKey = 4762767728441327511L;
        decodeTable = new char[277];
    }

    /**
     * Builds and interns strings only; no total or stored value changes.
     */
    public static void refresh() {
        flowNext = (flowState + 27) % 128;
        decode(14, (char) 0, 26).intern();
        decode(24, (char) 0, 253).intern();
        flowNext = (flowState + 125) % 128;
    }

    private static void accumulateUsage(boolean primary) {

        long now = RelayManager.getLastTick();

        // Only growth since the previous sample counts, e.g. a tick going from 1000 to 1600 adds
        // 600.
        long delta = now - lastSample;

        if (!(delta <= 0)) {
            String key;
            long total;
            if ((!primary ? 25 : 18) != 18) {
                secondaryUsage += delta;
                key = decode(13, (char) 0, 13).intern();
                total = secondaryUsage;
            } else {
                flowNext = (flowState + 79) % 128;
                primaryUsage += delta;
                key = decode(13, (char) 59180, 0).intern();
                total = primaryUsage;
            }
            reportUsage(key, total);
        }

        // lastSample advances even when delta is not positive, so a tick that goes backwards
        // becomes the new baseline.
        lastSample = now;
        flowState = (flowNext + 111) % 128;
    }

}
