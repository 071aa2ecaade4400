/*
 * Stand-in for the string protector's key stream (outside code that can't be had here). It deciphers
 * nothing: the state is left as it is.
 */
package com.strings.cipher;

public final class KeyStream {

    public static void advance(char[] state, char[] key, int position) {
    }
}
