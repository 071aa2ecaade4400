/*
 * Keeps four usage counters and two three-part usage logs, each mirrored under its own key in
 * SharedPrefsStore. The constructor loads whatever the store already holds. trackElapsed and
 * trackUsage divide an elapsed value by 1000 and route it, by the mobile flag, UsageLimits,
 * SmiManager and RoamingState, to one of four add methods or to the call and session counters;
 * each of those writes the new value back at once. Log entries are only added while RoamingState
 * reports roaming, and reset likewise acts only while roaming. Store keys are rebuilt on each use
 * by decodeString from a static character table filled at class load.
 */
package com.lordatra.smi.usage;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.RoamingState;
import com.lordatra.smi.util.SharedPrefsStore;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Keeps usage counters and usage logs, persisted through {@link SharedPrefsStore}.
 */
public final class UsageTracker {

    // Branch counters, advanced along each path; they never change a result.
    private static int flowCounter = 0;
    private static int flowIndex = 1;

    /**
     * Counted by trackElapsed on the short, roaming, under-limit path and saved under its own key;
     * reset sets it back to zero.
     */
    private volatile int callCount;
    /**
     * Running sum fed by addRoamingBytes and addPrimaryRoamingBytes; reset leaves it and its
     * stored key alone.
     */
    private volatile long roamingBytes;
    /**
     * Running sum fed by addTotalBytes and addPrimaryBytes, both gated by
     * UsageReporter.isWithinOneDay; reset does not clear it.
     */
    private volatile long totalBytes;

    /**
     * Counted by incrementSessions and saved under its own key; reset sets it back to zero.
     */
    private volatile int sessionCount;
    /**
     * Its timestamps, durations and hours are each saved under a separate key; the constructor and
     * reset always assign both logs.
     */
    private UsageLog primaryUsage;
    private UsageLog secondaryUsage;

    /**
     * A counter is taken from the store only when its key exists, so a first run keeps the zero
     * defaults; the zero tests pass here because the fields have just been set or still hold their
     * defaults.
     */
    public UsageTracker() {
        this.callCount = 0;
        this.sessionCount = 0;

        if (! (0 == this.totalBytes)) {
        } else if (! SharedPrefsStore.contains(decodeString(32, (char)0, 0).intern())) {
        } else {
            this.totalBytes = SharedPrefsStore.getLong(decodeString(32, (char)0, 0).intern(), 0L);
        }
        if (! (0 == this.roamingBytes)) {
        } else if (! SharedPrefsStore.contains(decodeString(32, (char)30249, 32).intern())) {
        } else {
            this.roamingBytes = SharedPrefsStore.getLong(decodeString(32, (char)30249, 32).intern(), 0L);
        }
        if (! (0 == this.sessionCount)) {
        } else if (! SharedPrefsStore.contains(decodeString(42, (char)0, 64).intern())) {
        } else {
            this.sessionCount = SharedPrefsStore.getInt(decodeString(42, (char)0, 64).intern(), 0);
        }
        if (! (0 == this.callCount)) {
        } else if (! SharedPrefsStore.contains(decodeString(43, (char)52681, 106).intern())) {
        } else {
            this.callCount = SharedPrefsStore.getInt(decodeString(43, (char)52681, 106).intern(), 0);
        }

        // primaryUsage is still null in a new instance, so the else branch runs; a missing key
        // passes null for that part to UsageLog.
        if (! (null == primaryUsage)) {

            decodeString(20, (char)0, 230).intern();
            decodeString(44, (char)0, 250).intern();
        } else {
            String timestamps = null;
            if (SharedPrefsStore.contains(decodeString(28, (char) 0, 149).intern())) {
                timestamps = SharedPrefsStore.getString(decodeString(28, (char) 0, 149).intern(), null);
            }
            String durations = null;
            if (SharedPrefsStore.contains(decodeString(28, (char) 0, 177).intern())) {
                durations = SharedPrefsStore.getString(decodeString(28, (char) 0, 177).intern(), null);
            }
            String hours = null;
            if (SharedPrefsStore.contains(decodeString(25, (char) 31879, 205).intern())) {
                hours = SharedPrefsStore.getString(decodeString(25, (char) 31879, 205).intern(), null);
            }
            primaryUsage = new UsageLog(timestamps, durations, hours);
        }
        // Same loading as the primary log, using the secondary log's three keys.
        if (! (null == secondaryUsage)) {
            decodeString(20, (char)0, 230).intern();
            decodeString(48, (char)0, 378).intern();
        } else {
            String timestamps = null;
            if (SharedPrefsStore.contains(decodeString(29, (char)39882, 294).intern())) {
                timestamps = SharedPrefsStore.getString(decodeString(29, (char)39882, 294).intern(), null);
            }
            String durations = null;
            if (SharedPrefsStore.contains(decodeString(29, (char)0, 323).intern())) {
                durations = SharedPrefsStore.getString(decodeString(29, (char)0, 323).intern(), null);
            }
            String hours = null;
            if (SharedPrefsStore.contains(decodeString(26, (char)0, 352).intern())) {
                hours = SharedPrefsStore.getString(decodeString(26, (char)0, 352).intern(), null);
            }

            this.secondaryUsage = new UsageLog(timestamps, durations, hours);
        }
    }

    /**
     * Does nothing unless roaming. Removes the six log keys plus the session and call count keys
     * in one removeAll, then replaces both logs with empty ones and zeroes the two counts;
     * totalBytes, roamingBytes and their keys are kept.
     */
    protected final void reset() {
        flowIndex = ((flowCounter + 91) % 128);

        if (! RoamingState.getInstance().isRoaming()) {
            return;
        }
        List<String> keys = new ArrayList<>();

        keys.add(decodeString(28, (char)0, 149).intern());
        keys.add(decodeString(28, (char)0, 177).intern());
        keys.add(decodeString(29, (char)39882, 294).intern());
        keys.add(decodeString(29, (char)0, 323).intern());
        keys.add(decodeString(25, (char)31879, 205).intern());
        keys.add(decodeString(26, (char)0, 352).intern());
        keys.add(decodeString(42, (char)0, 64).intern());
        keys.add(decodeString(43, (char)52681, 106).intern());

        SharedPrefsStore.removeAll(keys);
        this.primaryUsage = new UsageLog();
        this.secondaryUsage = new UsageLog();

        callCount = 0;
        sessionCount = 0;

        flowIndex = ((flowCounter + 107) % 128);
    }

    public final long getTotalBytes() {
        flowIndex = ((flowCounter + 55) % 128);
        // Both branches of the ternary return the same field, so the flow counter has no effect on
        // the value.
        return flowIndex % 2 != 0? totalBytes: totalBytes;
    }

    /**
     * Returns the primary log's timestamps, the string saved under the primary timestamp key.
     */
    public final String getPrimaryKey() {
        flowCounter = ((flowIndex + 103) % 128);
        return primaryUsage.getTimestamps();
    }

    /**
     * Returns the secondary log's durations, as saved by addRoamingBytes.
     */
    public final String getSecondaryKey() {
        flowIndex = ((flowCounter + 111) % 128);
        String result = secondaryUsage.getDurations();
        flowCounter = ((flowIndex + 113) % 128);
        return result;
    }

    /**
     * Returns the primary log's durations, as saved by addPrimaryRoamingBytes.
     */
    public final String getPrimaryLabel() {
        flowIndex = ((flowCounter + 99) % 128);
        String result = primaryUsage.getDurations();
        flowIndex = ((flowCounter + 121) % 128);
        return flowIndex % 2 != 0? result: result;
    }

    /**
     * Returns the secondary log's timestamps, as saved by addTotalBytes.
     */
    public final String getSecondaryLabel() {
        flowCounter = ((flowIndex + 111) % 128);
        String result = secondaryUsage.getTimestamps();
        flowIndex = ((flowCounter + 13) % 128);
        return flowIndex % 2 != 0? result: result;
    }

    /**
     * Builds the JSON form from the primary log on each call.
     */
    public final JSONObject getPrimaryJson() {
        flowIndex = ((flowCounter + 45) % 128);
        JSONObject result = primaryUsage.toJson();
        flowIndex = ((flowCounter + 23) % 128);
        return flowIndex % 2 != 0? result: result;
    }

    /**
     * Builds the JSON form from the secondary log on each call.
     */
    public final JSONObject getSecondaryJson() {
        flowCounter = ((flowIndex + 119) % 128);
        JSONObject result = secondaryUsage.toJson();
        flowCounter = ((flowIndex + 103) % 128);
        return flowCounter % 2 != 0? result: result;
    }

    public final int getCallCount() {
        flowIndex = ((flowCounter + 87) % 128);
        int result = callCount;
        flowCounter = ((flowIndex + 3) % 128);
        return result;
    }

    public final int getSessionCount() {
        flowIndex = ((flowCounter + 11) % 128);
        int result = sessionCount;
        flowCounter = ((flowIndex + 43) % 128);
        return result;
    }

    /**
     * Elapsed values of zero or less are ignored. Otherwise the value is divided by 1000 and cast
     * to int, so 2500 becomes 2 and 999 becomes 0; the add methods drop 0, but the short branch
     * below still compares 0 with the limit.
     */
    protected final void trackElapsed(boolean mobile, long elapsed) {
        flowCounter = ((flowIndex + 73) % 128);

        decodeString(20, (char)0, 230).intern();
        decodeString(22, (char)11159, 482).intern();
        if (! (elapsed > 0)) {

            decodeString(20, (char)0, 230).intern();
            decodeString(37, (char)57840, 445).intern();

            flowIndex = ((flowCounter + 41) % 128);
        } else {
            elapsed /= 1000;
            // Mobile time goes to roamingBytes either way; UsageLimits.isExceeded only picks
            // whether the secondary or the primary log records the duration.
            if (mobile) {
                flowIndex = ((flowCounter + 93) % 128);
                if (!UsageLimits.isExceeded()) {
                    addRoamingBytes((int) elapsed);
                } else {
                    addPrimaryRoamingBytes((int) elapsed);
                }
            } else if (elapsed >= UsageLimits.getLimit()) {
                // Reached for non-mobile time at or above the limit, e.g. 90 against a limit of
                // 60: over the limit it is logged in the primary log, otherwise in the secondary
                // log, and both paths add to totalBytes.
                if (UsageLimits.isExceeded()) {
                    addPrimaryBytes((int) elapsed);
                } else {
                    addTotalBytes((int) elapsed);
                }
            } else {
                // Short non-mobile time only counts while roaming: a session if the limit is
                // exceeded, otherwise a call, saved at once under the call count key.
                if (RoamingState.getInstance().isRoaming()) {
                    flowCounter = ((flowIndex + 65) % 128);

                    if (UsageLimits.isExceeded()) {
                        incrementSessions();
                        return;
                    }
                    this.callCount ++;
                    SharedPrefsStore.putInt(this.decodeString(43, (char)52681, 106).intern(), this.callCount);

                    decodeString(20, (char)0, 230).intern();
                    decodeString(36, (char)10010, 558).intern();
                }
                flowCounter = ((flowIndex + 3) % 128);
            }
        }
    }

    /**
     * Same filtering and division as trackElapsed, but routed by SmiManager.isEnabled: enabled
     * mobile time goes to totalBytes with a secondary timestamp, disabled mobile time to
     * roamingBytes with a secondary duration.
     */
    protected final void trackUsage(boolean mobile, long elapsed) {

        decodeString(20, (char)0, 230).intern();
        decodeString(19, (char)40067, 504).intern();
        if (! (elapsed > 0)) {

            decodeString(20, (char)0, 230).intern();
            decodeString(37, (char)57840, 445).intern();
        } else {
            flowIndex = ((flowCounter + 93) % 128);

            elapsed /= 1000;

            if (mobile) {
                if (SmiManager.getInstance().isEnabled()) {
                    addTotalBytes((int) elapsed);
                } else {
                    addRoamingBytes((int) elapsed);
                    flowCounter = ((flowIndex + 57) % 128);
                }
            } else if (SmiManager.getInstance().isEnabled()){

                // Enabled non-mobile time under the limit counts a session without checking
                // roaming, unlike trackElapsed; at or above the limit it goes to addPrimaryBytes.
                if (elapsed < UsageLimits.getLimit()) {
                    incrementSessions();
                    flowCounter = ((flowIndex + 19) % 128);
                } else {
                    addPrimaryBytes((int) elapsed);
                }
            } else {

                // Disabled non-mobile time goes to roamingBytes and, while roaming, the primary
                // duration log.
                addPrimaryRoamingBytes((int) elapsed);
            }
        }
    }

    /**
     * Increments and persists sessionCount under the same key the constructor reads and reset
     * removes.
     */
    private void incrementSessions() {
        flowCounter = ((flowIndex + 71) % 128);

        this.sessionCount ++;
        SharedPrefsStore.putInt(this.decodeString(42, (char)0, 64).intern(), this.sessionCount);

        decodeString(20, (char)0, 230).intern();

        decodeString(35, (char)0, 523).intern();

        flowCounter = ((flowIndex + 115) % 128);
    }

    /**
     * Ignores non-positive amounts and any amount UsageReporter.isWithinOneDay rejects. The total
     * is saved even when not roaming; only the secondary log entry and its timestamp and hours
     * keys need roaming.
     */
    private void addTotalBytes(int bytes) {
        flowCounter = ((flowIndex + 15) % 128);

        if (! (bytes > 0)) {
            return;
        }
        flowIndex = ((flowCounter + 47) % 128);

        UsageReporter.getInstance();
        if (! UsageReporter.isWithinOneDay(bytes)) {
            return;
        }
        totalBytes += bytes;

        SharedPrefsStore.putLong(this.decodeString(32, (char)0, 0).intern(), totalBytes);

        decodeString(20, (char)0, 230).intern();
        decodeString(28, (char)10392, 782).intern();

        if (! RoamingState.getInstance().isRoaming()){
            return;
        }

        // Timestamps and hours are saved right after the add so the store matches the log;
        // durations are not touched here.
        secondaryUsage.addTimestamp(bytes);
        SharedPrefsStore.putString(decodeString(29, (char)39882, 294).intern(), secondaryUsage.getTimestamps());
        SharedPrefsStore.putString(decodeString(26, (char)0, 352).intern(), secondaryUsage.getHours());

        decodeString(20, (char)0, 230).intern();
        decodeString(28, (char)0, 810).intern();
        secondaryUsage.getTimestamps();

        decodeString(20, (char)0, 230).intern();
        decodeString(25, (char)10936, 838).intern();
        secondaryUsage.getHours();

        flowIndex = ((flowCounter + 17) % 128);
    }

    /**
     * Same gates and total as addTotalBytes, but the roaming-only log entry lands in the primary
     * log and its timestamp and hours keys.
     */
    private void addPrimaryBytes(int bytes) {

        if (!(bytes > 0)) {
            return;
        }else {
            UsageReporter.getInstance();
            if (UsageReporter.isWithinOneDay(bytes)) {

                totalBytes += bytes;
                SharedPrefsStore.putLong(this.decodeString(32, (char)0, 0).intern(), totalBytes);

                decodeString(20, (char)0, 230).intern();
                decodeString(27, (char)0, 648).intern();

                if (RoamingState.getInstance().isRoaming()) {
                    flowIndex = ((flowCounter + 23) % 128);
                    primaryUsage.addTimestamp((long) bytes);

                    SharedPrefsStore.putString(decodeString(28, (char)0, 149).intern(), primaryUsage.getTimestamps());
                    SharedPrefsStore.putString(decodeString(25, (char)31879, 205).intern(), primaryUsage.getHours());

                    decodeString(20, (char)0, 230).intern();
                    decodeString(27, (char)0, 675).intern();
                    primaryUsage.getTimestamps();

                    decodeString(20, (char)0, 230).intern();
                    decodeString(24, (char)29787, 702).intern();
                    primaryUsage.getHours();

                    flowCounter = ((flowIndex + 65) % 128);
                }
            }
        }
    }

    /**
     * Adds any positive amount to roamingBytes with no one-day check, persists it, and while
     * roaming appends a duration to the secondary log and saves that log's durations.
     */
    private void addRoamingBytes(int bytes) {
        if (bytes > 0) {
            roamingBytes += bytes;

            SharedPrefsStore.putLong(this.decodeString(32, (char)30249, 32).intern(), roamingBytes);

            decodeString(20, (char)0, 230).intern();
            decodeString(28, (char)0, 726).intern();

            if (RoamingState.getInstance().isRoaming()) {

                flowCounter = ((flowIndex + 35) % 128);
                secondaryUsage.addDuration(bytes);

                SharedPrefsStore.putString(decodeString(29, (char)0, 323).intern(), secondaryUsage.getDurations());

                decodeString(20, (char)0, 230).intern();
                decodeString(28, (char)7546, 754).intern();
                secondaryUsage.getDurations();

                flowIndex = ((flowCounter + 117) % 128);
            }
        }else {
            return;
        }
    }

    /**
     * Same as addRoamingBytes, but the roaming-only duration goes to the primary log and its
     * durations key.
     */
    private void addPrimaryRoamingBytes(int bytes) {

        if (!(bytes > 0)) {
            return;
        } else {
            flowCounter = ((flowIndex + 105) % 128);

            roamingBytes += bytes;
            SharedPrefsStore.putLong(this.decodeString(32, (char)30249, 32).intern(), roamingBytes);

            decodeString(20, (char)0, 230).intern();
            decodeString(27, (char)0x55b9, 0x252).intern();

            if (RoamingState.getInstance().isRoaming()) {

                flowCounter = ((flowIndex + 97) % 128);
                primaryUsage.addDuration(bytes);

                SharedPrefsStore.putString(this.decodeString(28, (char)0, 177).intern(), primaryUsage.getDurations());

                decodeString(20, (char)0, 230).intern();
                decodeString(27, (char)0x9db0, 0x26d).intern();
                primaryUsage.getDurations();

                flowIndex = ((flowCounter + 53) % 128);
            }
        }
    }

    // Decodes an entry of the string table.
    private static String decodeString(int length, char key, int offset){
        flowIndex = ((flowCounter + 13) % 128);
        char[] chars = new char[length];
        for (int index = 0; !(index >= length); index++) {
            // Each character is the table entry at offset + index, XORed with index * xorKey and
            // then with key; the cast to char keeps only the low 16 bits. offset + length must
            // stay within the 863-entry table, or the loop throws ArrayIndexOutOfBoundsException.
            chars[index] = (char) ((stringTable[offset + index] ^ (index * xorKey)) ^ key);
        }
        // A new String each call; callers intern it so equal keys share one instance.
        String result = new String(chars);
        flowIndex = ((flowCounter + 25) % 128);
        return result;
    }

    /**
     * Multiplier mixed into each decoded character according to its position.
     */
    private static long xorKey = -3213833043672041438L;
    /**
     * Filled once by the static block below; decodeString reads it by offset.
     */
    private static char[] stringTable;
    static {
        try {
            // Views 1726 bytes as 863 big-endian chars, two bytes each, and copies them into the
            // table.
            char[] charArray = new char[863];
            byte[] bytes = new byte[1726];
            ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
            CharBuffer charBuf = byteBuf.asCharBuffer();
            charBuf.get(charArray, 0, 863);
            stringTable = charArray;
        } catch (Throwable thrown) {
            // Any failure is rethrown unchecked, so class loading fails instead of leaving the
            // table null.
            throw sneakyThrow(thrown);
        }
    }
    /**
     * The cast to T is erased at run time, so any Throwable, checked or not, is thrown as is with
     * no throws clause at the call site; the RuntimeException return type lets callers write
     * throw.
     */
    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T)ex;
    }
}
