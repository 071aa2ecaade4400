/*
 * Holds one HttpPost and, when its timer fires, aborts that request and has SmiHttpClient record
 * the timeout result code. SmiHttpClient.httpPost creates one task per attempt on API 21 and
 * later, schedules it on a daemon Timer and cancels that timer once execute returns or throws. An
 * abort therefore lands only while execute is still running. The decoder's results in run are
 * interned and then discarded, so callers see only the abort and the new result code.
 */
package com.lordatra.smi.http;

import java.util.TimerTask;

import org.apache.http.client.methods.HttpPost;

// Aborts a POST request once the timeout has passed.
final class PostAbortTask extends TimerTask {
    /**
     * flowToggle and flowState are advanced modulo 128 by decodeString and run, and their parity
     * picks which branch those methods take.
     */
    private static int flowToggle = 1;
    /**
     * decodeFromBytes and decodeFromChars choose decodeString's input path: the bytes string when
     * decodeFromBytes is set, otherwise the chars string or the indices array.
     */
    private static boolean decodeFromBytes = true;
    private static int flowState;
    private static char[] charTable = {};
    private static int charOffset = 50;
    private static boolean decodeFromChars = true;
    /**
     * The request this task aborts, fixed by the constructor; when it is null, run touches no
     * request and no result code.
     */
    private HttpPost httpPost;

    /**
     * Takes the request by reference, so calling abort from the timer thread acts on the same
     * object httpPost is executing.
     */
    PostAbortTask(HttpPost httpPost) {
        this.httpPost = httpPost;
    }

    // Decodes a string from the character table.
    private static String decodeString(int shift, String chars, int[] indices, String bytes) {
        // Each main path walks its input from the last element to the first, uses each value as an
        // index into charTable after applying shift, and subtracts offset to get the output char.
        // Output position i therefore comes from input position length - 1 - i. Any error, such as
        // an index outside charTable, leaves through rethrow as an unchecked throw.
        try {
            int index = 0;
            // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so every input char
            // yields one table index.
            byte[] byteInput = bytes != null ? bytes.getBytes("ISO-8859-1") : null;
            char[] charInput = chars != null ? chars.toCharArray() : null;
            char[] table = charTable;
            int offset = charOffset;
            if (!decodeFromBytes) {
                if (!decodeFromChars) {
                    int length = indices.length;
                    char[] result = new char[length];
                    while (index < length) {
                        int branch = flowToggle + 61;
                        flowState = branch % 128;
                        if (branch % 2 != 0) {
                            result[index] = (char) (table[indices[(length + 1) * index] << shift] * offset);
                            index += 63;
                            continue;
                        }
                        result[index] = (char) (table[indices[length - 1 - index] - shift] - offset);
                        index++;
                    }
                    return new String(result);
                }
                int branch = flowState + 31;
                flowToggle = branch % 128;
                int length = charInput.length;
                char[] result = new char[length];
                while (index < length) {
                    int step = flowState + 49;
                    flowToggle = step % 128;
                    if (step % 2 == 0) {
                        result[index] = (char) (table[charInput[(length - 1) / index] + shift] * offset);
                        index += 38;
                        continue;
                    }
                    result[index] = (char) (table[charInput[length - 1 - index] - shift] - offset);
                    index++;
                }
                return new String(result);
            }
            // The byte path is the one taken while decodeFromBytes keeps its initial true value.
            int branch = flowState + 65;
            flowToggle = branch % 128;
            int length = byteInput.length;
            char[] result = new char[length];
            if (branch % 2 == 0) {
                index = 1;
            }
            for (; index < length; index++) {
                int step = flowToggle + 107;
                flowState = step % 128;
                result[index] = (char) (table[byteInput[length - 1 - index] + shift] - offset);
            }
            return new String(result);
        } catch (Throwable throwable) {
            // rethrow is declared to return a RuntimeException only so that this line compiles as
            // a throw; the call itself always throws.
            throw rethrow(throwable);
        }
    }

    @Override
    public final void run() {
        // Runs on the Timer's background thread, not on the thread blocked in execute.
        int branch = flowToggle + 69;
        flowState = branch % 128;
        if (httpPost != null) {
            decodeString(127, null, null, "").intern();
            decodeString(127, null, null, "").intern();
            // Aborting makes the blocked execute in httpPost throw, which its generic handler
            // catches, so resultCode keeps the timeout code set on the next line and the retry
            // rule treats the attempt as a timeout.
            httpPost.abort();
            SmiHttpClient.markTimedOut();
        }
        int check = flowToggle + 67;
        flowState = check % 128;
        if (check % 2 == 0) {
            return;
        }
        // Always throws NullPointerException.
        ((PostAbortTask) null).hashCode();
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a plain throw, so checked throwables leave without a
        // throws clause at the call site.
        throw (T) thrown;
    }
}
