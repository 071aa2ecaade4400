/*
 * Returns one of ten interned 20-char strings decoded from slices of table. Codes 1 to 9 select
 * offsets 0 to 160 in steps of 20, and any other code selects offset 180. buildString combines
 * each slice with the long key and a per-code seed char. stateA and stateB are advanced modulo 128
 * on every call and decide which of two decoding formulas buildString uses.
 */
package com.lordatra.smi.config;

public final class StringDecoder {
    private static int stateA = 1;
    private static int stateB;
    private static char[] table = new char[]{};
    private static long key = 5484946001081887934L;

    public static String lookup(int code) {
        int bound = stateA + 63;
        stateB = bound % 128;
        String result;
        // Both arms of the conditional yield code, so the parity test never changes the case
        // chosen.
        switch (bound % 2 == 0 ? code : code) {
            case 1:
                result = buildString('\0', 20, 0).toString().intern();
                break;
            case 2:
                result = buildString('\u1597', 20, 20).toString().intern();
                break;
            case 3:
                result = buildString('\0', 20, 40).toString().intern();
                break;
            case 4:
                result = buildString('\0', 20, 60).toString().intern();
                break;
            case 5:
                result = buildString('\u46f8', 20, 80).toString().intern();
                break;
            case 6:
                result = buildString('\0', 20, 100).toString().intern();
                break;
            case 7:
                result = buildString('\u65fa', 20, 120).toString().intern();
                int sevenBound = stateA + 75;
                stateB = sevenBound % 128;
                break;
            case 8:
                result = buildString('\u85c3', 20, 140).toString().intern();
                break;
            case 9:
                result = buildString('\0', 20, 160).toString().intern();
                break;
            default:
                result = buildString('\ubd83', 20, 180).toString().intern();
                int nextBound = stateA + 91;
                stateB = nextBound % 128;
                break;
        }
        return result;
    }

    // Decodes a slice of the table starting at offset, mixed with the key and seed.
    private static String buildString(char seed, int length, int offset) {
        char[] buf = new char[length];
        int bound = stateB + 29;
        stateA = bound % 128;
        int idx = 0;
        // Each pass adds 28 modulo 128 to stateA, an even step, so step keeps one parity and a
        // single formula decodes the whole string.
        while (idx < length) {
            int step = stateA + 105;
            stateB = step % 128;
            if (step % 2 != 0) {
                buf[idx] = (char) (int) (table[offset * idx] / (idx & key) / seed);
                // Advancing by 15 means a length of 20 writes only positions 0 and 15 and leaves
                // the others as zero chars.
                idx += 15;
            } else {
                // The xor with the long product is cast back to char, keeping only its low 16
                // bits.
                buf[idx] = (char) (int) (table[offset + idx] ^ idx * key ^ seed);
                idx++;
            }
            int next = stateB + 51;
            stateA = next % 128;
        }
        return new String(buf);
    }
}
