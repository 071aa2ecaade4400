/*
 * Maps a small integer id to an interned string constant. Each case picks an encoded literal,
 * which decode runs through CharCipher with cipherKey, mixes character by character against a
 * four-char key block, and returns without that block.
 */
package com.lordatra.smi.net;

import com.strings.cipher.CharCipher;

public final class ConstantStrings {

    // Branch counters updated throughout the class.
    private static int branchCounter;
    private static long cipherKey = 456570308401697739L;
    private static int branchState = 1;

    // Decodes an encoded string constant; the first four chars are the key block.
    private static String decode(String str) {
        char[] chars = str != null ? str.toCharArray() : null;
        char[] decoded = CharCipher.doCharencryption(cipherKey, chars);
        int i = 4;
        while (i < decoded.length) {
            int i1 = branchCounter + 81;
            branchState = i1 % 128;
            int i2 = i1 % 2;
            // Each character from index 4 on is XORed with key char i % 4 and with (i - 4) *
            // cipherKey cut to 16 bits; at i = 5 that is decoded[1] and cipherKey itself.
            decoded[i] = (char) (int) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * cipherKey);
            i++;
            int i3 = branchState + 95;
            branchCounter = i3 % 128;
            if (i3 % 2 == 0) {
            }
        }
        return new String(decoded, 4, decoded.length - 4);
    }

    /**
     * Ids 2 to 9 each have their own literal and any other id uses the default one. Case 3 returns
     * straight away, and every path interns its result, so repeated lookups of one id give the
     * same reference.
     */
    public static String lookupString(int i) {
        int i1 = branchState + 15;
        branchCounter = i1 % 128;
        int i2 = i1 % 2;
        String a;
        switch (i) {
            case 2:
                a = "\0\0\0\0";
                break;
            case 3: {
                String decoded = decode("\0\0\0\0").intern();
                int i3 = branchState + 31;
                branchCounter = i3 % 128;
                if (i3 % 2 == 0) {
                }
                return decoded;
            }
            case 4:
                a = "\0\0\0\0";
                break;
            case 5:
                a = "\0\0\0\0";
                break;
            case 6:
                a = "\0\0\0\0";
                break;
            case 7:
                a = "\0\0\0\0";
                break;
            case 8:
                a = "\0\0\0\0";
                break;
            case 9:
                a = "\0\0\0\0";
                break;
            default:
                a = "\0\0\0\0";
                break;
        }
        return decode(a).intern();
    }
}
