/*
 * Fills the shared tags list in UsageLimits from a JSON array when run, clearing it first so each
 * run replaces the earlier tags with the array's strings in order. Elements that getString rejects
 * are skipped. transform builds text two chars at a time by looking up CharGrid rows and columns
 * in pool, with separate rules for equal pairs and for a trailing odd char.
 */
package com.lordatra.smi.config;

import org.json.JSONArray;
import org.json.JSONException;

import com.strings.cipher.CharGrid;

/** Replaces the tags list with the strings of a JSON array. */
final class StringListLoader implements Runnable {
    private static char symbol = 5;
    private static int cursor = 1;

    private static char[] pool = {};
    private static int marker;
    private JSONArray entries;

    StringListLoader(JSONArray entries) { this.entries = entries; }

    /** Decodes an obfuscated string pairwise through a character grid. */
    private static String transform(int length, String ciphertext, byte offset) {
        char[] input = null;
        if (ciphertext != null) {
            int round = marker + 31;
            cursor = round % 128;
            input = ciphertext.toCharArray();
            if (round % 2 == 0) {
                // Always throws a NullPointerException
                ((StringListLoader) null).baseHashCode();
            }
        }
        char[] chars = pool;
        char sym = symbol;
        char[] result = new char[length];
        // An odd length decodes the last char on its own by subtracting offset, and the pairwise
        // loop then covers only the even prefix. For length 5, index 4 is handled here and pairs
        // 0–1 and 2–3 are handled below.
        if (length % 2 != 0) {
            length -= 1;
            result[length] = (char) (input[length] - offset);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char ch1 = input[i];
                char ch2 = input[i + 1];
                // When both chars of a pair are equal, the grid is skipped and each char is
                // shifted down by offset.
                if (ch1 == ch2) {
                    result[i] = (char) (ch1 - offset);
                    result[i + 1] = (char) (ch2 - offset);
                } else {
                    int d1 = CharGrid.rowOf(ch1, sym);
                    int d2 = CharGrid.colOf(ch1, sym);
                    int d3 = CharGrid.rowOf(ch2, sym);
                    int d4 = CharGrid.colOf(ch2, sym);
                    // If the pair differs in both row and column, the two chars swap columns. If
                    // they share a row, each column is mapped through inverse. If they share a
                    // column (the else branch), each row is mapped through inverse.
                    if (d2 != d4) {
                        if (d1 != d3) {
                            result[i] = chars[CharGrid.combine(d1, d4, sym)];
                            result[i + 1] = chars[CharGrid.combine(d3, d2, sym)];
                        } else {
                            marker = (cursor + 43) % 128;
                            int c1 = CharGrid.inverse(d2, sym);
                            int c2 = CharGrid.inverse(d4, sym);
                            result[i] = chars[CharGrid.combine(d1, c1, sym)];
                            result[i + 1] = chars[CharGrid.combine(d3, c2, sym)];
                        }
                    } else {
                        cursor = (marker + 117) % 128;
                        int r1 = CharGrid.inverse(d1, sym);
                        int r2 = CharGrid.inverse(d3, sym);
                        result[i] = chars[CharGrid.combine(r1, d2, sym)];
                        result[i + 1] = chars[CharGrid.combine(r2, d4, sym)];
                    }
                }
            }
        }
        return new String(result);
    }

    @Override public void run() {
        if (!UsageLimits.getTags().isEmpty()) {
            UsageLimits.getTags().clear();
        }
        for (int i = 0; i < entries.length(); i++) {
            cursor = (marker + 15) % 128;
            try {
                UsageLimits.getTags().add(entries.getString(i));
            } catch (JSONException e) {
                String tag = UsageLimits.defaultText;
                transform(40, "", (byte) 105).intern();
            }
        }
        marker = (cursor + 51) % 128;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
