/*
 * Builds a small settings value from a JSONObject by reading text under keys that decodeString
 * rebuilds at run time from a static key table. Each of three string fields is filled only when
 * its key is present and not JSON null; otherwise it keeps its empty default, and a null object
 * leaves all three empty. The getters each return one stored string while advancing two static
 * counters.
 */
package com.lordatra.smi.core;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSettings
{
    /**
     * Counter kept within 0..127 by mod 128; it does not influence the text that decodeString
     * builds.
     */
    private static int rotationIndex;

    private static int lastRotation;

    private static int keyOffset;

    /**
     * Read only when keyBytes is null.
     */
    private static short[] charTable;

    private static int charSeed;

    /**
     * Indexed at keyIndex + start by decodeString, then walked backwards.
     */
    private static byte[] keyBytes;

    /**
     * A large offset that cancels against the start argument each caller passes.
     */
    private static int keyIndex;

    private String label;
    
    private String summary;
    
    private String detail;

    /**
     * A JSONException thrown by getString propagates to the caller.
     */
    public JsonSettings(final JSONObject json) throws JSONException {
        this.label = "";
        this.summary = "";
        this.detail = "";
        if (json == null) {
            return;
        }
        // Each check rebuilds the same key; a key that holds JSON null is skipped, so the field
        // stays empty.
        if (json.has(decodeString((byte)(-1), -51, -1884615590, (short)0, -1999756944).intern()) && !json.isNull(decodeString((byte)(-1), -51, -1884615590, (short)0, -1999756944).intern())) {
            final String labelKey = decodeString((byte)(-1), -51, -1884615590, (short)0, -1999756944);
            this.label = json.getString(labelKey.intern());
        }
        if (json.has(decodeString((byte)25, -51, -1884615590, (short)0, -1999756941).intern()) && !json.isNull(decodeString((byte)25, -51, -1884615590, (short)0, -1999756941).intern())) {
            final String summaryKey = decodeString((byte)25, -51, -1884615590, (short)0, -1999756941);
            this.summary = json.getString(summaryKey.intern());
        }
        if (json.has(decodeString((byte)(-52), -51, -1884615588, (short)0, -1999756938).intern()) && !json.isNull(decodeString((byte)(-52), -51, -1884615588, (short)0, -1999756938).intern())) {
            final String detailKey = decodeString((byte)(-52), -51, -1884615588, (short)0, -1999756938);
            this.detail = json.getString(detailKey.intern());
        }
        // Returns early when the fourth key is absent or JSON null.
        if (!json.has(decodeString((byte)41, -51, -1884615599, (short)0, -1999756930).intern())) {
            return;
        }
        if (json.isNull(decodeString((byte)41, -51, -1884615599, (short)0, -1999756930).intern())) {
            return;
        }
        final String trailingKey = decodeString((byte)41, -51, -1884615599, (short)0, -1999756930);
        json.getString(trailingKey.intern());
    }
    
    // Rebuilds an obfuscated string from the key table, walking it backwards from the given position.
    private static String decodeString(final byte mask, final int lengthSeed, final int firstChar, final short shift, final int start) {
        final StringBuilder sb = new StringBuilder();
        // Every call here passes -51, so with keyOffset 50 the sum is -1 and the length comes from
        // the table instead.
        int length = lengthSeed + JsonSettings.keyOffset;
        int extra = 0;
        int count = 1;
        final boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            final int rotation = JsonSettings.rotationIndex + 15;
            JsonSettings.lastRotation = rotation % 128;
            if (JsonSettings.keyBytes != null) {
                // For start -1999756944, keyIndex cancels it to index 0; that entry plus
                // keyOffset, cast to byte, gives the length.
                length = (byte)(JsonSettings.keyBytes[JsonSettings.keyIndex + start] + JsonSettings.keyOffset);
            }
            else {
                length = (short)(JsonSettings.charTable[JsonSettings.keyIndex + start] + JsonSettings.keyOffset);
            }
        }
        // A length of zero or less yields an empty string.
        if (length > 0) {
            final int end = start + length - 2 + JsonSettings.keyIndex;
            if (lengthFromTable) {
                final int rotation = JsonSettings.rotationIndex + 123;
                JsonSettings.lastRotation = rotation % 128;
                extra = 1;
            }
            // For length L this begins at start + keyIndex + L - 1, so the loop reads the L - 1
            // entries after the length entry, from the last back to the first.
            int position = end + extra;
            // The sum is cast to char, which keeps only its low 16 bits.
            char current = (char)(firstChar + JsonSettings.charSeed);
            sb.append(current);
            for (; count < length; count++) {
                final int rotation = JsonSettings.rotationIndex + 119;
                JsonSettings.lastRotation = rotation % 128;
                final short step;
                if (JsonSettings.keyBytes != null) {
                    step = (byte)(JsonSettings.keyBytes[position] + shift);
                }
                else {
                    step = (short)(JsonSettings.charTable[position] + shift);
                }
                position--;
                // Each char is the previous one plus (entry + shift) XOR mask; the char compound
                // assignment wraps modulo 65536.
                current += step ^ mask;
                sb.append(current);
            }
        }
        return sb.toString();
    }
    
    public final String getLabel() {
        final int rotation = JsonSettings.rotationIndex + 3;
        JsonSettings.lastRotation = rotation % 128;
        final String s;
        if (rotation % 2 != 0) {
            s = this.label;
            // dereferences null and throws NullPointerException
            ((JsonSettings)null).superHashCode();
        }
        else {
            s = this.label;
        }
        JsonSettings.rotationIndex = (JsonSettings.lastRotation + 103) % 128;
        return s;
    }
    
    public final String getSummary() {
        JsonSettings.lastRotation = (JsonSettings.rotationIndex + 17) % 128;
        final String detail = this.detail;
        JsonSettings.rotationIndex = (JsonSettings.lastRotation + 37) % 128;
        return detail;
    }
    
    public final String getDetail() {
        final int rotation = JsonSettings.lastRotation + 99;
        JsonSettings.rotationIndex = rotation % 128;
        final String s;
        if (rotation % 2 == 0) {
            s = this.summary;
            // dereferences null and throws NullPointerException
            ((JsonSettings)null).superHashCode();
        }
        else {
            s = this.summary;
        }
        JsonSettings.lastRotation = (JsonSettings.rotationIndex + 121) % 128;
        return s;
    }
    
    public JsonSettings() {
        this.label = "";
        this.summary = "";
        this.detail = "";
    }

    /**
     * JsonSettings does not override hashCode, so this returns the same value as hashCode().
     */
    private int superHashCode() {
        return super.hashCode();
    }
    
    static {
        // Fills the table and offsets before any constructor can call decodeString.
        JsonSettings.rotationIndex = 1;
        JsonSettings.charSeed = 1884615699;
        JsonSettings.keyBytes = new byte[] { -3, -64, 37, -105, -63, 61, -24, -29, 47, -29, 79, -2, 15, -80, -18, 67, 47, -6, -21, 34, 108, -74, 68, 37 };
        JsonSettings.keyOffset = 50;
        JsonSettings.keyIndex = 1999756944;
    }
}
