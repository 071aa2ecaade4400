/*
 * Stand-in for the string protector's block cipher (outside code that can't be had here). It deciphers
 * nothing: the block is left as it is.
 */
package com.strings.cipher;

public final class ConnectionType {

    public static void decryptBlock(char[] block, int[] key, boolean decrypt) {
    }
}
