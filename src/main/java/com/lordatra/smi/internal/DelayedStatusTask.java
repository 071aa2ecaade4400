/*
 * Runs as a background task that sends a message, built by decodeText, to SdController.logError
 * and then marks SdController as started or not. The branch that picks the message arguments and
 * the flag depends on the parity of the shared static counters.
 */
package com.lordatra.smi.internal;

final class DelayedStatusTask implements Runnable {
    private static int stepIndex;
    private static int stepCounter = 1;
    private static int shiftKey = 97;

    // Decodes an encoded string, optionally rotated and reversed
    private static String decodeText(int rotate, int offset, boolean reverse, int length, String text) {
        // Each output char comes from the same index of text, and the branch is the same for the
        // whole loop because stepIndex does not change inside it. For example, with source char
        // 100 and offset 176, the odd branch yields 100 + 176 - 97 = 179.
        char[] chars = null;
        if (text != null) {
            stepIndex = (stepCounter + 109) % 128;
            chars = text.toCharArray();
        }
        char[] source = chars;
        char[] dest = new char[length];
        int node = 0;
        while (node < length) {
            int advance;
            stepCounter = (stepIndex + 59) % 128;
            if (stepCounter % 2 == 0) {
                dest[node] = (char) (offset - source[node]);
                dest[node] = (char) (dest[node] >> shiftKey);
                advance = 42;
            }
            else {
                dest[node] = (char) (source[node] + offset);
                dest[node] = (char) (dest[node] - shiftKey);
                advance = 1;
            }
            node += advance;
        }
        if (rotate > 0) {
            stepCounter = (stepIndex + 119) % 128;
            char[] buffer = new char[length];
            System.arraycopy(dest, 0, buffer, 0, length);
            // Rotates left by rotate places, so length 5 with rotate 2 turns abcde into cdeab; a
            // rotate larger than length makes System.arraycopy throw.
            System.arraycopy(buffer, 0, dest, length - rotate, rotate);
            System.arraycopy(buffer, rotate, dest, 0, length - rotate);
        }
        if (reverse) {
            int index = 0;
            char[] swapped = new char[length];
            while (index < length) {
                swapped[index] = dest[length - index - 1];
                index++;
            }
            dest = swapped;
        }
        return new String(dest);
    }

    @Override
    public final void run() {
        // An even stepIndex + 25 passes false to setStarted, and an odd value passes true.
        stepCounter = (stepIndex + 25) % 128;
        if (stepCounter % 2 == 0) {
            SdController.getInstance();
            SdController.logError((decodeText(96, 32350, false, 109, "")
        ).intern());
            SdController.getInstance().setStarted(false);
        }
        else {
            SdController.getInstance();
            SdController.logError((decodeText(11, 176, false, 26, "")
        ).intern());
            SdController.getInstance().setStarted(true);
        }
    }
}
