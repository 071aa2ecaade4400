/*
 * Runs one background thread that owns a NIO Selector and drives the tasks handed to it. Each pass
 * takes at most one pending task from the shared queue and registers it, waits up to 100 ms for
 * readiness, then passes each selected key to the task attached to it. Other threads reach the
 * selector only through the queue, so every registration happens on this thread. The loop stops on
 * interruption or an IOException, and the selector is then closed.
 */
package com.lordatra.smi.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;

final class SelectorThread extends Thread {

    private static boolean bytesMode;
    private static int seqIndex;
    private static char[] charTable;
    private static boolean reverseMode;

    private static int keyBase;

    private static int seqCounter = 1;

    static {
        initDecoder();
        decodeString(127, null, null, "").intern();
        // Integrity counter; an even value deliberately triggers a NullPointerException.
        int check = seqIndex + 53;
        seqCounter = check % 128;
        if (check % 2 == 0) {
            ((SelectorThread) null).hashCode();
        }
    }

    /**
     * Supplied by the creator and polled without blocking; other threads add tasks here to have
     * them registered on this thread's selector.
     */
    private final Queue<SelectableTask> taskQueue;

    public SelectorThread(Queue<SelectableTask> taskQueue) {
        super(decodeString(127, null, null, "").intern());
        this.taskQueue = taskQueue;
    }

    @Override
    public final void run() {
        Selector selector = null;
        try {
            selector = Selector.open();
            while (!Thread.interrupted()) {
                // poll returns null on an empty queue, so the pass skips registration; since one
                // task is taken per pass, a backlog of three tasks needs three passes.
                SelectableTask task = taskQueue.poll();
                if (task != null) {
                    int check = seqIndex + 33;
                    seqCounter = check % 128;
                    task.register(selector);
                    if (check % 2 == 0) {
                        ((SelectorThread) null).hashCode();
                    }
                }

                // The 100 ms bound lets newly queued tasks and interruption be noticed even when
                // no channel becomes ready.
                selector.select(100);
                Set<SelectionKey> selectedKeys = selector.selectedKeys();
                Iterator<SelectionKey> keyIterator = selectedKeys.iterator();

                while (keyIterator.hasNext()) {
                    int check = seqCounter + 81;
                    seqIndex = check % 128;
                    SelectionKey key = keyIterator.next();
                    ((SelectableTask) key.attachment()).handleKey(key);
                }
                // The selector never empties its selected-key set itself, so without this clear
                // the same keys would be handled again on the next pass.
                selectedKeys.clear();
            }
        } catch (IOException e) {
            decodeString(127, null, null, "").intern();
        } finally {
            // Stays null when Selector.open threw, leaving nothing to close.
            if (selector != null) {
                try {
                    selector.close();
                } catch (IOException e) {
                    decodeString(127, null, null, "").intern();
                }
            }
        }
    }

    // Decodes an obfuscated string through the character table.
    private static String decodeString(int offset, String charData, int[] indices, String byteData) {
        // Static flags pick the input: bytesMode reads byteData as ISO-8859-1 bytes, otherwise
        // reverseMode picks charData over indices. Each output position i reads the mirrored input
        // position, so with three inputs, output 0 comes from input 2, then maps through charTable
        // shifted by offset and minus keyBase.
        try {
            byte[] byteInput = null;
            if (byteData != null) {
                int check = seqIndex + 53;
                seqCounter = check % 128;
                byteInput = byteData.getBytes("ISO-8859-1");
            }
            char[] charInput = charData == null ? null : charData.toCharArray();
            char[] charTab = charTable;
            int key = keyBase;

            if (bytesMode) {
                char[] chars = new char[byteInput.length];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) (charTab[byteInput[byteInput.length - i - 1] + offset] - key);
                    int check = seqCounter + 123;
                    seqIndex = check % 128;
                }
                return new String(chars);
            }

            if (!reverseMode) {
                char[] decoded = new char[indices.length];
                int i = 0;
                for (; !(i >= decoded.length);) {
                    decoded[i] = (char) (charTab[indices[decoded.length - i - 1]
                            - offset] - key);
                    i++;
                }
                return new String(decoded);
            }

            int check = seqCounter + 45;
            seqIndex = check % 128;
            char[] decoded = new char[charInput.length];
            for (int i = check % 2 != 0 ? 1 : 0; i < decoded.length; i++) {
                int step = seqCounter + 101;
                seqIndex = step % 128;
                decoded[i] = (char) (charTab[charInput[decoded.length - i - 1]
                        - offset] - key);
            }
            String result = new String(decoded);

            check = seqIndex + 11;
            seqCounter = check % 128;
            return result;
        } catch (UnsupportedEncodingException e) {
            // Passes the UnsupportedEncodingException on unchecked; the throw statement ends the
            // catch block for the compiler.
            throw sneakyThrow(e);
        }
    }

    /**
     * With bytesMode set true here, decodeString takes the byte path and ignores reverseMode.
     */
    static void initDecoder() {
        keyBase = 281;
        charTable = new char[]{};
        bytesMode = true;
        reverseMode = true;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased at runtime, so the cast does nothing and the original throwable is thrown
        // unchanged without a checked declaration.
        throw (T) thrown;
    }
}
