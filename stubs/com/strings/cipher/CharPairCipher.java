/*
 * Stand-in for the string protector's char-pair cipher (outside code that can't be had here). It deciphers
 * nothing: the pair is left as it is.
 */
package com.strings.cipher;

public final class CharPairCipher {

    public static void decode(char[] pair, char a, char b, char c, char d) {
    }
}
