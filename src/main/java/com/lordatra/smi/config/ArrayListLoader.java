/*
 * Fills the shared names list in UsageLimits from a JSON array when run. The list is cleared
 * first, so a run replaces the earlier names, and then each string element is appended in array
 * order. An element that getString rejects is skipped, and later elements are still added. The
 * static counters are only stepped modulo 128 and never affect which names are stored.
 */
package com.lordatra.smi.config;

import org.json.JSONArray;
import org.json.JSONException;

import com.strings.cipher.ConnectionType;

/** Replaces the names list with the strings of a JSON array. */
final class ArrayListLoader implements Runnable {
    private static int phase = 1;

    private JSONArray entries;
    private static int cursor;
    private static int[] indexKey = {};

    ArrayListLoader(JSONArray entries) { this.entries = entries; }

    /** Decodes an obfuscated string packed as two chars per int. */
    private static String reconstruct(int[] halves, int length) {
        // Each pair of ints yields four chars: the high and then the low 16 bits of halves[i],
        // followed by those of halves[i + 1]. decryptBlock then transforms them in place.
        char[] word = new char[4];
        char[] result = new char[halves.length << 1];
        // The array is cloned, so any change decryptBlock makes leaves the shared indexKey
        // untouched.
        int[] indices = indexKey.clone();
        for (int i = 0; i < halves.length; i = i + 2) {
            cursor = (phase + 95) % 128;
            word[0] = (char) (halves[i] >> 16);
            word[1] = (char) halves[i];
            word[2] = (char) (halves[i + 1] >> 16);
            word[3] = (char) halves[i + 1];
            ConnectionType.decryptBlock(word, indices, false);
            result[i << 1] = word[0];
            result[(i << 1) + 1] = word[1];
            result[(i << 1) + 2] = word[2];
            result[(i << 1) + 3] = word[3];
        }
        String text = new String(result, 0, length);
        cursor = (phase + 43) % 128;
        return text;
    }

    @Override public void run() {
        cursor = (phase + 121) % 128;
        if (!UsageLimits.getNames().isEmpty()) {
            cursor = (phase + 117) % 128;
            UsageLimits.getNames().clear();
            phase = (cursor + 7) % 128;
        }
        for (int i = 0; i < entries.length(); i++) {
            try {
                UsageLimits.getNames().add(entries.getString(i));
            } catch (JSONException e) {
                String tag = UsageLimits.defaultText;
                reconstruct(new int[]{}, 40).intern();
            }
        }
    }
}
