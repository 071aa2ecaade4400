/*
 * Accumulates usage from request sizes or elapsed times into three persisted counters and a
 * UsageLog, writing each change through SharedPrefsStore under keys built by decodeName. The
 * constructor reloads the counters and the log from storage. recordUsage and recordElapsed turn
 * their input into whole units and route it to incrementUnits, addCachedTotal or addPendingTotal,
 * each of which updates its field and saves it at once. While RoamingState reports roaming, the
 * two totals also append to the log and persist its strings. resetState clears the stored keys,
 * and the getters and toJson read the current values.
 */
package com.lordatra.smi.usage;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.RoamingState;
import com.lordatra.smi.util.SharedPrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class FallbackUsageTracker {
    // Counters that steer string decoding and the checks below
    private static int rotorA = 1;
    /**
     * Both counters are static, so every instance shares them, and almost every method rewrites
     * them; the parity of a sum built from them picks branches in decodeName, recordUsage,
     * getUnitCount, addPendingTotal and toJson.
     */
    private static int rotorB = 0;
    private static char[] charTable = new char[430];
    private static long keySeed = 1325671954094373301L;

    /**
     * Each counter is loaded once in the constructor and written back to storage right after every
     * change to it.
     */
    private volatile long cachedTotal;
    private volatile long pendingTotal;
    private volatile int unitCount = 0;

    /**
     * Built in the constructor, replaced by an empty UsageLog in resetState, and otherwise changed
     * only by the two total adders while roaming.
     */
    private UsageLog state;

    // Decodes a string from the character table
    private static String decodeName(int length, char seed, int offset) {
        // Each output character XORs the table entry at offset plus index with the index times
        // keySeed and with the seed; rotorB is not changed inside the loop, so one branch serves
        // the whole call, and the same length, seed and offset triple always gives the same key,
        // which intern lets callers share.
        int i = rotorB + 107;
        rotorA = i % 128;
        char[] decoded = i % 2 == 0 ? new char[length] : new char[length];
        int idx = i % 2 == 0 ? 1 : 0;
        while ((idx >= length ? 1 : 0) != 1) {
            int temp = rotorB + 35;
            rotorA = temp % 128;
            if ((temp % 2 != 0 ? 39 : 54) == 39) {
                decoded[idx] = (char) (int) (charTable[offset + idx] ^ idx * keySeed ^ seed);
                idx++;
            } else {
                decoded[idx] = (char) (int) (charTable[offset >> idx] % (idx % keySeed) * seed);
                idx += 63;
            }
        }
        String result = new String(decoded);
        int rotor = rotorB + 33;
        rotorA = rotor % 128;
        return result;
    }

    public FallbackUsageTracker() {
        // A counter is read only while still zero and only if its key exists; a missing key leaves
        // it at zero.
        if (0L == cachedTotal) {
            if (SharedPrefsStore.contains(decodeName(30, '\0', 0).intern())) {
                cachedTotal = SharedPrefsStore.getLong(decodeName(30, '\0', 0).intern(), 0L);
            }
        }
        if (0L == pendingTotal) {
            if (SharedPrefsStore.contains(decodeName(30, '\u23f7', 30).intern())) {
                pendingTotal = SharedPrefsStore.getLong(decodeName(30, '\u23f7', 30).intern(), 0L);
            }
        }
        if (0 == unitCount) {
            if (SharedPrefsStore.contains(decodeName(28, '\0', 60).intern())) {
                unitCount = SharedPrefsStore.getInt(decodeName(28, '\0', 60).intern(), 0);
            }
        }

        // The log is rebuilt from three stored strings, and any missing one reaches UsageLog as
        // null.
        if (state == null) {
            String _timestamps = SharedPrefsStore.contains(decodeName(26, '\u62e1', 88).intern()) ?
                    SharedPrefsStore.getString(decodeName(26, '\u62e1', 88).intern(), null) : null;
            String _durations = SharedPrefsStore.contains(decodeName(26, '\0', 114).intern()) ?
                    SharedPrefsStore.getString(decodeName(26, '\0', 114).intern(), null) : null;
            String _hours = SharedPrefsStore.contains(decodeName(27, '\uf87e', 140).intern()) ?
                    SharedPrefsStore.getString(decodeName(27, '\uf87e', 140).intern(), null) : null;
            state = new UsageLog(_timestamps, _durations, _hours);
        } else {
            decodeName(20, '\0', 167).intern();
            decodeName(37, '\0', 187).intern();
        }
    }

    private void addCachedTotal(int elapsedSeconds) {
        int i = rotorB + 39;
        rotorA = i % 128;
        // Zero or negative amounts return before any counter or storage is touched.
        if (elapsedSeconds <= 0) {
            return;
        }
        int j = rotorA + 121;
        rotorB = j % 128;
        UsageReporter.getInstance();
        long seconds = elapsedSeconds;
        // Amounts that UsageReporter.isWithinOneDay rejects are dropped without effect;
        // addPendingTotal has no such check.
        if (UsageReporter.isWithinOneDay(seconds)) {
            int k = rotorA + 35;
            rotorB = k % 128;
            cachedTotal += seconds;
            SharedPrefsStore.putLong(decodeName(30, '\0', 0).intern(), cachedTotal);
            decodeName(20, '\0', 167).intern();
            decodeName(22, '\0', 224).intern();
            // While roaming the amount is also logged, and both the timestamps and hours strings
            // are saved after addTimestamp.
            if (RoamingState.getInstance().isRoaming()) {
                state.addTimestamp(seconds);
                SharedPrefsStore.putString(decodeName(26, '\u62e1', 88).intern(), state.getTimestamps());
                SharedPrefsStore.putString(decodeName(27, '\uf87e', 140).intern(), state.getHours());
                decodeName(20, '\0', 167).intern();
                decodeName(22, '\u3706', 246).intern();
                state.getTimestamps();
                decodeName(20, '\0', 167).intern();
                decodeName(19, '\0', 268).intern();
                state.getHours();
            }
        }
    }

    private void addPendingTotal(int elapsedSeconds) {
        int i = rotorA + 115;
        rotorB = i % 128;
        if (elapsedSeconds > 0) {
            long seconds = elapsedSeconds;
            // The pending total accepts any positive amount, with no range check.
            pendingTotal += seconds;
            SharedPrefsStore.putLong(decodeName(30, '\u23f7', 30).intern(), pendingTotal);
            decodeName(20, '\0', 167).intern();
            decodeName(22, '\u2838', 287).intern();
            if (RoamingState.getInstance().isRoaming()) {
                state.addDuration(seconds);
                SharedPrefsStore.putString(decodeName(26, '\0', 114).intern(), state.getDurations());
                decodeName(20, '\0', 167).intern();
                decodeName(22, '\0', 309).intern();
                state.getDurations();
            }
        }
        int j = rotorB + 77;
        rotorA = j % 128;
        if (j % 2 == 0) {
            // Deliberate null dereference for this counter state
            ((FallbackUsageTracker) null).superHashCode();
        }
    }

    private void incrementUnits() {
        int i = rotorA + 55;
        rotorB = i % 128;
        // Adds exactly one per short request whatever its length, so two requests below the
        // minimum raise unitCount by 2 and add nothing to cachedTotal.
        unitCount += 1;
        SharedPrefsStore.putInt(decodeName(28, '\0', 60).intern(), unitCount);
        decodeName(20, '\0', 167).intern();
        decodeName(29, '\0', 331).intern();
        int j = rotorB + 107;
        rotorA = j % 128;
    }

    public final int getUnitCount() {
        int i = rotorB + 105;
        rotorA = i % 128;
        if (i % 2 != 0) {
            return unitCount;
        }
        int count = unitCount;
        // Deliberate null dereference for this counter state
        ((FallbackUsageTracker) null).superHashCode();
        return count;
    }

    protected final void recordUsage(boolean billVolume, long requestBytes) {
        decodeName(20, '\0', 167).intern();
        decodeName(21, '\u1156', 409).intern();
        // Zero or negative sizes skip every counter.
        if (requestBytes > 0) {
            int i = rotorB + 13;
            rotorA = i % 128;
            long usageUnits = i % 2 != 0 ? (requestBytes / 1000) : (requestBytes % 1000);
            if (!billVolume) {
                if (usageUnits < UsageLimits.getMinimumSeconds()) {
                    incrementUnits();
                } else {
                    // The narrowing cast wraps values beyond int range; a result that wraps to
                    // negative is then dropped by the adder's positive check.
                    addCachedTotal((int) usageUnits);
                }
                return;
            }
            int j = rotorA + 47;
            rotorB = j % 128;
            addPendingTotal((int) usageUnits);
            return;
        }
        decodeName(20, '\0', 167).intern();
        decodeName(30, '\u5e59', 379).intern();
        int k = rotorA + 39;
        rotorB = k % 128;
    }

    /**
     * Returns the in-memory value without reading storage.
     */
    public final long getCachedTotal() {
        int i = rotorA + 57;
        rotorB = i % 128;
        long total = cachedTotal;
        int j = rotorA + 99;
        rotorB = j % 128;
        return total;
    }

    protected final void recordElapsed(long requestTimeMs) {
        int i = rotorA + 83;
        rotorB = i % 128;
        decodeName(20, '\0', 167).intern();
        decodeName(19, '\0', 360).intern();
        if (requestTimeMs <= 0) {
            decodeName(20, '\0', 167).intern();
            decodeName(30, '\u5e59', 379).intern();
        } else {
            // Truncating division turns milliseconds into seconds: 59999 ms gives 59, and under
            // 1000 ms gives 0, which still counts as one unit whenever the minimum is above zero.
            long usageUnits = (requestTimeMs / 1000);
            // When enabled, amounts split on the minimum threshold as in recordUsage's non-billed
            // path, e.g. 45 s with a minimum of 60 only increments units while 90 s adds 90 to
            // cachedTotal; when disabled everything goes to the pending total.
            if (SmiManager.getInstance().isEnabled()) {
                if (usageUnits < UsageLimits.getMinimumSeconds()) {
                    incrementUnits();
                } else {
                    addCachedTotal((int) usageUnits);
                }
            } else {
                addPendingTotal((int) usageUnits);
                int j = rotorA + 79;
                rotorB = j % 128;
            }
        }
    }

    public final String getFirstId() {
        int i = rotorB + 93;
        rotorA = i % 128;
        // Returns the log's timestamps string, the same value addCachedTotal saves under the key
        // at offset 88.
        String output = state.getTimestamps();
        int j = rotorB + 15;
        rotorA = j % 128;
        return output;
    }

    public final String getSecondId() {
        int i = rotorB + 77;
        rotorA = i % 128;
        // Returns the log's durations string, the value addPendingTotal saves under the key at
        // offset 114.
        String output = state.getDurations();
        int j = rotorA + 71;
        rotorB = j % 128;
        return output;
    }

    protected final void resetState() {
        int i = rotorB + 27;
        rotorA = i % 128;
        // Outside roaming nothing is cleared.
        if (!RoamingState.getInstance().isRoaming()) {
            return;
        }
        List<String> killList = new ArrayList<>();
        killList.add(decodeName(26, '\u62e1', 88).intern());
        killList.add(decodeName(26, '\0', 114).intern());
        killList.add(decodeName(27, '\uf87e', 140).intern());
        killList.add(decodeName(30, '\0', 0).intern());
        killList.add(decodeName(30, '\u23f7', 30).intern());
        killList.add(decodeName(28, '\0', 60).intern());
        // All six keys go in one call; unitCount and the log are reset in memory, but cachedTotal
        // and pendingTotal keep their values in this instance, while a new instance finds no keys
        // and starts them at zero.
        SharedPrefsStore.removeAll(killList);
        state = new UsageLog();
        unitCount = 0;
        int j = rotorA + 7;
        rotorB = j % 128;
    }

    public final JSONObject toJson() {
        int i = rotorB + 97;
        rotorA = i % 128;
        // The JSON comes only from the log; the three counters are not added here.
        JSONObject json = state.toJson();
        int finalCheck = rotorB + 109;
        rotorA = finalCheck % 128;
        if (finalCheck % 2 == 0) {
            // Deliberate null dereference for this counter state
            ((FallbackUsageTracker) null).superHashCode();
        }
        return json;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
