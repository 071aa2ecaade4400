package com.lordatra.smi.core;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This class is used to encrypt and decrypt string
 * using secret key and symmetric algorithm
 *
 */
public final class StringCipher {
    private static StringCipher instance;
    private static boolean decodeFromBytes = true;
    private static char[] decodeTable = {};
    private static int decodeShift = 129;
    private static boolean decodeFromChars = true;
    private String secret;

    private StringCipher(String secret) {
        this.secret = secret;
    }

    // Decodes an obfuscated string by looking up each source value, read back to front, in the table
    private static String decodeString(int offset, String charsSource, int[] codes, String bytesSource) throws UnsupportedEncodingException {
        byte[] bytes = bytesSource != null ? bytesSource.getBytes("ISO-8859-1") : null;
        char[] chars = charsSource != null ? charsSource.toCharArray() : null;
        char[] table = decodeTable;
        int shift = decodeShift;
        if (decodeFromBytes) {
            int length = bytes.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[bytes[length - 1 - i] + offset] - shift);
            }
            return new String(result);
        }
        if (decodeFromChars) {
            int length = chars.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) (table[chars[length - 1 - i] - offset] - shift);
            }
            return new String(result);
        }
        int length = codes.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (table[codes[length - 1 - i] - offset] - shift);
        }
        return new String(result);
    }

    /**
     * Retrieve static instance of class
     *
     * @return encryption / decryption
     */
    public static StringCipher getInstance() {
        try {
            if (null == instance) {
                instance = new StringCipher(decodeString(127, null, null, "").intern());
            }
            return instance;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Uses secret and salt to encrypt value
     *
     * @param message message that will be used to encrypt
     * @return Base64 of the encrypted value
     * @throws java.security.GeneralSecurityException
     * @throws java.io.UnsupportedEncodingException
     */
    final public String encrypt(final String message)  {
        try {
            Cipher pbeCipher = Cipher.getInstance(decodeString(127, null, null, "").intern());
            pbeCipher.init(Cipher.ENCRYPT_MODE, deriveKey());
            byte[] eval = pbeCipher.doFinal(message.getBytes());
            return new String(Base64.encodeToString(eval, Base64.DEFAULT));
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Uses secret and salt to decrypt value
     *
     * @param encryptedMessage Base64 of the encrypted message
     * @return decrypted value
     * @throws java.security.GeneralSecurityException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.BadPaddingException
     */
    final public String decrypt(final String encryptedMessage) {
        try {
            Cipher pbeCipher = Cipher.getInstance(decodeString(127, null, null, "").intern());
            pbeCipher.init(Cipher.DECRYPT_MODE, deriveKey());
            byte[] eval = pbeCipher.doFinal(Base64.decode(encryptedMessage.getBytes(), Base64.DEFAULT));
            return new String(eval);
        } catch (final Exception e) {
            throw sneakyThrow(e);
        }
    }

    private SecretKey deriveKey() throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(decodeString(127, null, null, "").intern());
        return factory.generateSecret(
                new PBEKeySpec(secret.toCharArray(), secret.getBytes(), 20, 256));
    }


    public static byte[] xorBytes(byte[] secretKey, byte[] data){
        if(null == secretKey || null == data)
            return data;
        int k = 0;
        byte[] output = new byte[data.length];
        for(int i = 0; i < data.length; i++){
            if(k == secretKey.length) {
                k = 0;
            }
            output[i] = (byte) (data[i] ^ secretKey[k]);
            k++;
        }
        return output;
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
