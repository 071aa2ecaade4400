/*
 * Stand-in for the string protector's letter grid (outside code that can't be had here). It deciphers
 * nothing: every position it gives is the grid's first cell.
 */
package com.strings.cipher;

public final class CharGrid {

    public static int rowOf(char ch, char symbol) {
        return 0;
    }

    public static int colOf(char ch, char symbol) {
        return 0;
    }

    public static int combine(int row, int col, char symbol) {
        return 0;
    }

    public static int inverse(int value, char symbol) {
        return 0;
    }
}
