/*
 * Keeps a lazily created list of pending entries, and track adds to it only when its key/value
 * pair passes matches, after working out a wait interval from an expiry time. The static block
 * calls initKeys before the first decryptString call, and it must, because decryptString reads
 * mask, shift and salt. Most methods advance the two counters cursorA and cursorB modulo 128.
 * Their values change output only through the branch chosen inside decryptString. clearPending
 * empties the list but keeps it for reuse.
 */
package com.lordatra.smi.config;

import com.lordatra.freezone.record.PendingEntry;
import com.strings.cipher.KeyStream;

import java.util.ArrayList;

public final class ExpiringRecordStore {
    private static int cursorA;
    private static int cursorB;
    private static long divisor, timeoutMillis;
    private static ArrayList<PendingEntry> pending;
    private static char salt;
    private static int shift;
    private static long mask;

    static {
        cursorB = 1;
        initKeys();
        decryptString('\ua8ac', "", "", "\0\0\0\0", -542660934).intern();
        divisor = 2L;
        timeoutMillis = 60000L;
        pending = null;
        int j = cursorA + 97;
        cursorB = j % 128;
    }

    public static void track(long expiry, String value, String key) {
        int i = cursorB + 57;
        cursorA = i % 128;
        if (!matches(key, value)) {
            return;
        }
        long now = System.currentTimeMillis();
        long current = System.currentTimeMillis();
        long tail = current;
        // If the expiry has already passed, one timeout period is added first. For example, an
        // expiry 1000 ms before now gives timeLeft 59000, and with divisor 2 the interval is
        // 29500.
        long timeLeft = (expiry <= tail ? ExpiringRecordStore.timeoutMillis + expiry : expiry) - tail;
        long interval = timeLeft / ExpiringRecordStore.divisor;
        // A non-positive interval falls back to half the timeout. For example, an expiry 70000 ms
        // in the past gives -10000 and then -5000, which is replaced by 30000.
        if (!(interval > 0L)) {
            int i2 = cursorA + 115;
            cursorB = i2 % 128;
            interval = ExpiringRecordStore.timeoutMillis / ExpiringRecordStore.divisor;
            int i1 = cursorB + 87;
            cursorA = i1 % 128;
        }
        decryptString('\u9175', "", "", "\0\0\0\0", 0).intern();
        decryptString('\0', "", "", "\0\0\0\0", -1116328713).intern();
        decryptString('\u9175', "", "", "\0\0\0\0", 0).intern();
        decryptString('\u56b2', "", "", "\0\0\0\0", 0).intern();
        if (now + interval == 0L) {
            decryptString('\0', "", "", "\0\0\0\0", 0).intern();
            return;
        }
        PendingEntry entry = new PendingEntry((byte) 0);

        decryptString('\0', "", "", "\0\0\0\0", 552791172).intern();
        // The list is only created on the first successful track, so clearPending before that does
        // nothing.
        if (pending == null) {
            pending = new ArrayList<>();
        }
        pending.add(entry);
    }

    private static boolean matches(String key, String value) {
        // A non-empty key alone is enough to match; otherwise the value must be non-empty and
        // equal to the decoded string.
        if ((key == null ? 0 : 1) != 0) {
            int hash = cursorA + 91;
            cursorB = hash % 128;

            if ((!key.isEmpty() ? 1 : 0) == 1) {
                return true;
            }
        }

        if ((value == null ? 1 : 0) == 1) {
        } else if (value.isEmpty()) {
        } else {
            int hash = cursorA + 65;
            cursorB = hash % 128;

            String info = decryptString('\u3579', "", "", "\0\0\0\0", 1044450714).intern();
            if (value.equals(info)) {
                return true;
            }
        }
        decryptString('\0', "", "", "\0\0\0\0", 0).intern();
        decryptString('\u0d07', "", "", "\0\0\0\0", 378656546).intern();
        return false;
    }

    public static void clearPending() {
        int step = cursorA + 65;
        cursorB = step % 128;

        // The ternary yields 50 only when pending is non-null, so clear runs only on an existing
        // list.
        if (((pending == null) ? 59 : 50) == 50) {
            int next = cursorB + 83;
            cursorA = next % 128;

            pending.clear();
        }
    }

    // Rebuilds a string by mixing the data chars with a key stream derived from the state and seed texts.
    private static String decryptString(
            char mix,
            String stateText,
            String dataText,
            String seedText,
            int add
    ) {
        int entry = cursorA + 111;
        cursorB = entry % 128;
        char[] seedSource = seedText.toCharArray();
        char[] data = dataText.toCharArray();
        // The state and seed changes below, and those made by KeyStream.advance, apply to these
        // copies rather than to arrays shared between calls.
        char[] state = stateText.toCharArray().clone();
        char[] seed = seedSource.clone();

        state[0] = (char) (state[0] ^ mix);
        seed[2] = (char) (seed[2] + add);
        char[] out = new char[data.length];

        for (int t = 0; t < out.length; t++) {
            int manip = cursorA + 27;
            cursorB = manip % 128;
            // cursorA is private and is not changed inside the loop, so manip and the branch taken
            // stay the same for every char of one call.
            if ((manip % 2 != 0 ? true : false) != true) {
                KeyStream.advance(state, seed, t);
                out[t] = (char) (((data[t] & state[(t >>> 4) << 3]) + mask) * shift ^ salt);

            } else {
                KeyStream.advance(state, seed, t);

                out[t] = (char) (data[t] ^ state[(t + 3) % 4] ^ mask ^ shift ^ salt);
            }
        }

        String decrypt = new String(out);
        int manip = cursorA + 21;
        cursorB = manip % 128;
        return decrypt;
    }

    static void initKeys() {
        // With shift and mask both zero, the second branch reduces to data xor key-stream char xor
        // salt.
        shift = 0;
        mask = 0;
        salt = '\u406c';
    }
}
