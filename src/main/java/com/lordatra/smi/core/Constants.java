/*
 * Recovers hidden text when the class loads. initKeyTables sets a seed and a 48-char table, and
 * decodeString turns slices of that table into keyName, valueName and pathName. Each decoded char
 * is the table char XORed with the low 16 bits of index times seed and with a fixed char. The
 * nested Decoder builds prefix from basePrefix() followed by two transformChars results; those run
 * doubling, rotation, reversal and shifting over Decoder's own table.
 */
package com.lordatra.smi.core;

public final class Constants {

    public static String keyName;

    public static String valueName;

    public static String pathName;

    public static String tagName;

    public static String sdkVersion = "1.0";

    // Encoded string data

    private static long keySeed;

    private static char[] keyChars;

    // Obfuscation counters

    private static int counterA = 1;

    private static int counter = 0;

    static {
        // Must run first: decodeString indexes keyChars, which stays null until this call, so any
        // earlier decode would throw NullPointerException.
        initKeyTables();

        // Encoded string data

        keyName = decodeString(7, (char) 0xacb4, 15).intern();

        // Same length, xor and start as keyName, so valueName and pathName decode to equal text
        // and, after intern(), to the same String instance.
        valueName = decodeString(7, (char) 0xacb4, 0xF).intern();

        pathName = decodeString(7, (char) 0xacb4, 0xF).intern();

        counterA = (counter + 59) % 128;
    }

    static void initKeyTables() {
        keySeed = -4437199664805314479L;

        // The size bounds every decode: start + len must not exceed 48, and basePrefix's long
        // branch (start 1, length 47) ends exactly at the last index.
        keyChars = new char[48];
    }

    /**
     * The parity of counter + 115 picks the slice: odd gives 15 chars from index 0, even gives 47
     * chars from index 1. For example, counter 0 gives 115, which is odd, so the 15-char slice is
     * decoded.
     */
    private static String basePrefix() {
        int next = counter + 115;
        counterA = next % 128;
        String head = (next % 2 != 0 ? decodeString(15, (char) 0x442a, 0)
                : decodeString(47, (char) 0x442a, 1)).intern();
        counterA = (counter + 53) % 128;
        return head;
    }

    /**
     * The char cast keeps only the low 16 bits of the long k * keySeed, so at k = 0 that term is
     * zero and the first char is just keyChars[start] ^ xor. Throws ArrayIndexOutOfBoundsException
     * when start + len passes the table end.
     */
    private static String decodeString(int len, char xor, int start) {
        char[] result = new char[len];
        counter = (counterA + 45) % 128;
        for (int k = 0; k < len; k++) {
            result[k] = (char) (keyChars[start + k] ^ (k * keySeed) ^ xor);
            counter = (counterA + 37) % 128;
        }
        return new String(result);
    }

    /**
     * Its counterA and keyChars hide the outer fields of the same names inside this class. Its
     * initializer calls Constants.basePrefix(), which makes sure Constants' static setup has run
     * and its table is filled.
     */
    public static final class Decoder {
        // Obfuscation counters

        private static int counterA = 1;

        private static int counterB = 0;

        // Final string data

        public static final String prefix;

        static void initKeyChars() {
            keyChars = new char[]{

            };
        }

        private static char[] keyChars;

        static {
            Decoder.initKeyChars();

            // Compose strings

            String part1 = Constants.basePrefix();

            // The zero-filled four-element arrays give offset 0 and length 0, so both calls return
            // empty strings and prefix equals basePrefix().
            String part4 =
                    transformChars(false, "", new int[4]).intern();
            String part5 =
                    transformChars(true, "", new int[4]).intern();
            prefix = (part1 + part4 + part5);

            counterB = (counterA + 21) % 128;
        }

        /**
         * extract holds offset, length, shift and rotation in slots 0 to 3. The method copies
         * length chars from keyChars starting at offset, optionally decodes them against the bits
         * of valToConv, rotates them left, reverses them when flag is set, then shifts them.
         */
        private static String transformChars(boolean flag,
                                             String valToConv,
                                             int[] extract) {
            try {
                counterA = (counterB + 31) % 128;

                // ISO-8859-1 maps each char to exactly one byte, so bytes lines up index for index
                // with the chars; it needs at least length entries once decoding runs.
                byte[] bytes = valToConv == null ? null :
                        valToConv.getBytes("ISO-8859-1");

                int offset = extract[0];
                int length = extract[1];
                int shift = extract[2];
                int rotate = extract[3];

                char[] transformed = new char[length];
                System.arraycopy(keyChars, offset, transformed, 0, length);

                // Decrypt if needed
                if (bytes != null) {
                    char[] decrypted = new char[length];
                    char previous = 0;
                    for (int i = 0; i < length; i++) {
                        counterB = (counterA + 105) % 128;

                        if (bytes[i] == 1) {
                            // Each char is twice the source char, plus one when the byte is 1,
                            // minus the previous result. For example, sources {3, 5} with bytes
                            // {0, 1} give 6 - 0 = 6, then 10 + 1 - 6 = 5.
                            decrypted[i] = (char) ((transformed[i] << 1) + 1 - previous);
                        } else {
                            decrypted[i] = (char) ((transformed[i] << 1) - previous);
                        }
                        previous = decrypted[i];
                    }
                    transformed = decrypted;
                }

                // Rotate if needed
                if (rotate > 0) {
                    char[] temp = new char[length];
                    System.arraycopy(transformed, 0, temp, 0, length);
                    // A left rotation by rotate: for length 5 and rotate 2, "abcde" becomes
                    // "cdeab". temp keeps the original chars so the two copies do not overwrite
                    // each other.
                    System.arraycopy(temp, 0, transformed, length - rotate, rotate);
                    System.arraycopy(temp, rotate, transformed, 0, length - rotate);
                }

                // Reverse if needed
                char[] result;
                if (flag) {
                    result = new char[length];
                    for (int i = 0; i < length; i++) {
                        result[i] = transformed[length - i - 1];
                    }
                } else {
                    result = transformed;
                }

                // Apply shift
                if (shift > 0) {
                    int index = 0;
                    while (index < length) {
                        int next = counterB + 41;
                        counterA = next % 128;
                        if (next % 2 != 0) {
                            result[index] -= extract[2];
                            index++;
                            continue;
                        }
                        result[index] <<= extract[4];
                        index += 10;
                    }
                }

                return new String(result);
            } catch (Throwable t) {
                throw sneakyThrow(t);
            }
        }

        // rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // Type erasure turns the cast into a no-op, so any Throwable, checked ones included,
            // propagates unchanged; the RuntimeException return type lets callers write throw
            // sneakyThrow(t).
            throw (T) thrown;
        }
    }
}
