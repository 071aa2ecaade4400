package com.lordatra.smi.util;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * Generates a random token, caches it in memory and persists it through {@link SharedPrefsStore}.
 */
public final class TokenProvider {

    private static final int TOKEN_LENGTH = 21;
    private static char[] decodeTable;
    private static int decodeShift;
    private static boolean byteMode;
    private static boolean indexMode;

    private static final SecureRandom random;
    private static final char[] alphabet;
    private static String cachedToken;

    static {
        initialize();
        random = new SecureRandom();
        alphabet = decode(127, null, null, "").intern().toCharArray();
        cachedToken = null;
    }

    static void initialize() {
        byteMode = true;
        decodeTable = new char[]{};
        decodeShift = 110;
        indexMode = true;
    }


    public static String getToken() {

        String token = null;

        if (cachedToken != null && !cachedToken.isEmpty()) token = cachedToken;
        else if (SharedPrefsStore.contains(decode(127, null, null, "").intern())) {
            token = SharedPrefsStore.getString(decode(127, null, null, "").intern(), null);
        }

        if (token == null) {
            token = randomString(random, alphabet);
            storeToken(token);
        }

        decode(127, null, null, "").intern();
        decode(127, null, null, "").intern();

        return token;
    }

    private static String randomString(SecureRandom random, char[] characters) {

        if (random == null)
            throw new IllegalArgumentException(decode(127, null, null, "").intern());

        if (characters == null)
            throw new IllegalArgumentException(decode(127, null, null, "").intern());

        if (characters.length == 0 || characters.length >= 256)
            throw new IllegalArgumentException(decode(127, null, null, "").intern());

        final int bits = (int) Math.floor((Math.log(characters.length - 1) / Math.log(2)));
        final int bitMask = (2 << bits) - 1;
        final int size = (int) Math.ceil((1.6 * bitMask * TOKEN_LENGTH) / characters.length);

        final StringBuilder result = new StringBuilder();
        // Draw masked random bytes and keep only those that index into the alphabet
        while (true) {
            final byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            for (int i = 0; i < size; i++) {
                final int index = bytes[i] & bitMask;
                if (index < characters.length) {
                    result.append(characters[index]);
                    if (result.length() == TOKEN_LENGTH) return result.toString();
                }
            }
        }
    }

    /**
     * Generates a new token and caches it in memory without persisting it.
     */
    public static void refreshToken() {
        cachedToken = randomString(random, alphabet);
    }

    public static void storeToken(String token) {
        if (token == null || token.isEmpty()) return;
        decode(127, null, null, "").intern();
        decode(127, null, null, "").intern();
        cachedToken = token;
        SharedPrefsStore.putString(decode(127, null, null, "").intern(), token);
    }

    private static String decode(int shift, String data, int[] indexes, String base64Data) {
        final byte[] bytes;
        try {
            bytes = base64Data != null ? base64Data.getBytes("ISO-8859-1") : null;
        } catch (UnsupportedEncodingException e) {
            throw sneakyThrow(e);
        }
        char[] characters = data != null ? data.toCharArray() : null;

        final char[] r = decodeTable;
        final int s = decodeShift;

        if (byteMode) {
            final int l = bytes.length;
            final char[] result = new char[l];
            for (int i = 0; i < l; i++) result[i] = (char) (r[bytes[l - 1 - i] + shift] - s);
            return new String(result);
        }

        if (!indexMode) {
            final int l = indexes.length;
            final char[] result = new char[l];
            for (int i = 0; i < l; i++) result[i] = (char) (r[indexes[l - 1 - i] - shift] - s);
            return new String(result);
        }

        final int l = characters.length;
        final char[] result = new char[l];
        for (int i = 0; i < l; i++) result[i] = (char) (r[characters[l - 1 - i] - shift] - s);
        return new String(result);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
