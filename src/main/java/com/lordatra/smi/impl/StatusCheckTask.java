/*
 * Runnable that carries a status code and a message. run() first prepares ContextUtils, then sends
 * the message when UsageLimits rejects the request or when the status is not the available code.
 * decodeString unpacks pairs of ints into characters through ConnectionType.decryptBlock, using a
 * copy of keys.
 */
package com.lordatra.smi.impl;

import com.strings.cipher.ConnectionType;
import com.lordatra.smi.SdState;
import com.lordatra.smi.config.UsageLimits;

final class StatusCheckTask implements Runnable {

    // Rolling counters; their parity selects the branch that is taken
    private static int sequence = 1; 	private static int offset; 	private static int[] keys = {}; 
	private String message;
    private int status;

    StatusCheckTask(int status, String message) {
        this.status = status;
        this.message = message;
    }

    @Override
    public final void run() {
        // The parity of the counter picks which length is decoded; the decoded text is interned
        // and then discarded.
        int next = offset + 101;
        sequence = next % 128;
        ContextUtils.ensureReady();
        if (next % 2 == 0) {
            decodeString(new int[]{}, 12).intern();
        } else {
            decodeString(new int[]{}, 26).intern();
        }
        // Report when the limit check fails, otherwise only when the status is not "available"
        if (!UsageLimits.isAllowed()) {
            ContextUtils.sendMessage(message);
        } else {
            int next2 = sequence + 43;
            offset = next2 % 128;
            if (status != SdState.SD_AVAILABLE.getStatusCode()) {
                ContextUtils.sendMessage(message);
            }
        }
        int next3 = offset + 11;
        sequence = next3 % 128;
    }

    // Decodes an encoded string, four characters per pair of ints
    private static String decodeString(int[] ints, int length) {
        int offset1 = offset + 21;
        sequence = offset1 % 128;
        char[] result;
        int[] keysClone;
        char[] c;
        int i1;
        // Parity also chooses the size of the result buffer and whether reading starts at int 0 or
        // int 1.
        if (offset1 % 2 == 0) {
            c = new char[4];
            result = new char[ints.length >> 0];
            // Each call decrypts with its own clone, leaving the static keys array as it was.
            keysClone = keys.clone();
            i1 = 1;
        } else
            {
                c = new char[4];
                result = new char[ints.length << 1];
                keysClone = keys.clone();
                i1 = 0;
            }
        while (i1 < ints.length) {
            int offset2 = offset + 27;
            sequence = offset2 % 128;
            // Each int yields two chars, the high 16 bits and then the low 16 bits, so a pair
            // gives four; for example, the pair at i1=2 fills result[4] to result[7].
            c[0] = (char) (ints[i1] >> 16);
            c[1] = (char) (ints[i1]);
            int index = i1 + 1;
            c[2] = (char) (ints[index] >> 16);
            c[3] = (char) (ints[index]);
            ConnectionType.decryptBlock(c, keysClone, false);
            int i3 = (i1) << 1;
            result[i3] = c[0];
            result[i3 + 1] = c[1];
            result[i3 + 2] = c[2];
            result[i3 + 3] = c[3];
            i1 += 2;
            int offset3 = sequence + 73;
            offset = offset3 % 128;
        }
        // Only the first length characters are returned, however many were decoded.
        return new String(result, 0, length);
    }
}
