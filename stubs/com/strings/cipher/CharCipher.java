/*
 * Stand-in for the string protector's char cipher (outside code that can't be had here). It deciphers
 * nothing: it hands back a copy of what it is given.
 */
package com.strings.cipher;

public final class CharCipher {

    public static char[] doCharencryption(long key, char[] data) {
        return data == null ? null : data.clone();
    }
}
