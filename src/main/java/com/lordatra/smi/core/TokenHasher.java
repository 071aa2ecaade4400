/*
 * Hashing helpers that return lowercase hex strings. timeWindowToken turns the start of the
 * current quarter hour into epoch milliseconds and passes that text to digest. deriveKey runs
 * password-based key derivation and hex-encodes the result. decodeText builds the algorithm and
 * charset names these calls use. Failures in digest and deriveKey reach callers unchanged through
 * sneakyThrow, while timeWindowToken returns null instead.
 */
package com.lordatra.smi.core;

import com.strings.cipher.KeyStream;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public final class TokenHasher {
    private static int indexA;
    private static int indexB = 1;
    private static char xorKey;
    private static int mixKey;
    /**
     * Mixed into every output char of decodeText together with mixKey and xorKey.
     */
    private static long seedValue = -6610579041156661794L;

    // Rounds the current time down to the start of its quarter hour and hashes it.
    public static String timeWindowToken() {
        try {
            StringBuilder sb = new StringBuilder();
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            Calendar instance = Calendar.getInstance();
            instance.setTime(date);
            instance.set(Calendar.MILLISECOND, 0);
            instance.set(Calendar.SECOND, 0);
            int minute = instance.get(Calendar.MINUTE);
            // For example, 10:37:52.123 has minute 37, falls to the final else and then to minute
            // < 45, and becomes 10:30:00.000. Any two calls within the same quarter hour therefore
            // give the same token.
            if (minute >= 0 && minute < 15) {
                int step = indexA + 19;
                indexB = step % 128;
                instance.set(Calendar.MINUTE, 0);
            } else if (minute >= 15 && minute < 30) {
                int step = indexA + 51;
                indexB = step % 128;
                instance.set(Calendar.MINUTE, 15);
            } else if (minute < 30) {
                instance.set(Calendar.MINUTE, 45);
            } else {
                int step = indexB + 69;
                indexA = step % 128;
                if (minute < 45) {
                    int innerStep = indexA + 87;
                    indexB = innerStep % 128;
                    instance.set(Calendar.MINUTE, 30);
                } else {
                    instance.set(Calendar.MINUTE, 45);
                }
            }
            // The rounded time is hashed as its decimal millisecond count.
            return digest(sb.append(instance.getTimeInMillis()).toString());
        } catch (Exception e) {
            decodeText(-2000807548, "", "", '\u576a', "").intern();
            decodeText(0, "", "", '\u0af6', "").intern();
            return null;
        }
    }

    public static String digest(String text) {
        try {
            int step = indexB + 85;
            indexA = step % 128;
            MessageDigest instance = MessageDigest.getInstance(decodeText(1114049498, "", "", '\uba41', "").intern());
            // The text is turned into bytes with a decoded charset name; an unknown name throws
            // and reaches the caller through sneakyThrow.
            instance.update(text.getBytes(decodeText(0, "", "", '\0', "").intern()), 0, text.length());
            String hex = toHex(instance.digest());
            int endStep = indexA + 45;
            indexB = endStep % 128;
            return hex;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Copies seed and keyText, XORs seedMask into the first seed char and adds keyDelta to the
     * third key char. Then, for each position, it advances the key stream and XORs the data char
     * with it. seed, keyText and data must be non-null and keyText needs at least three chars,
     * since the copies and key[2] are used without checks.
     */
    private static String decodeText(int keyDelta, String seed, String keyText, char seedMask, String data) {
        char[] dataChars = null;
        if (data != null) {
            int dataStep = indexA + 25;
            indexB = dataStep % 128;
            dataChars = data.toCharArray();
        }
        char[] keyChars = keyText != null ? keyText.toCharArray() : null;
        char[] seedChars = null;
        if (seed != null) {
            int seedStep = indexB + 17;
            indexA = seedStep % 128;
            if ((seedStep % 2 == 0 ? 99 : 57) != 99) {
                seedChars = seed.toCharArray();
                // deliberately throws NullPointerException
                ((Object) null).hashCode();
            } else {
                seedChars = seed.toCharArray();
            }
        }
        char[] state = seedChars.clone();
        char[] key = keyChars.clone();
        int pos = 0;
        state[0] = (char) (seedMask ^ state[0]);
        key[2] += (char) keyDelta;
        int length = dataChars.length;
        char[] out = new char[length];
        int startStep = indexA + 27;
        indexB = startStep % 128;
        while (pos < length) {
            int loopStep = indexA + 123;
            indexB = loopStep % 128;
            if ((loopStep % 2 != 0 ? 20 : 96) != 96) {
                KeyStream.advance(state, key, pos);
                out[pos] = (char) (int) (dataChars[pos] ^ state[(pos + 3) % 4] ^ seedValue ^ mixKey ^ xorKey);
                pos++;
                continue;
            }
            KeyStream.advance(state, key, pos);
            out[pos] = (char) (int) (dataChars[pos] & state[pos << 3 << 4] ^ seedValue | mixKey | xorKey);
            pos += 62;
        }
        return new String(out);
    }

    /**
     * The key spec uses 20 iterations and a 256-bit length, so the result is 32 bytes, or 64 hex
     * chars. salt.getBytes() uses the platform default charset, so the same salt can give
     * different bytes on platforms with different defaults.
     */
    public static String deriveKey(String password, String salt) {
        try {
            String hex = toHex(SecretKeyFactory.getInstance(decodeText(0, "", "", '\u05d8', "").intern())
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt.getBytes(), 20, 256)).getEncoded());
            int step = indexB + 79;
            indexA = step % 128;
            return hex;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. For example, byte -89 (0xA7):
     * the unsigned shift and mask give 10, which becomes 'a'; then b & 15 gives 7, which becomes
     * '7', producing "a7".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int length = bytes.length;
        int index = 0;
        while (index < length) {
            int step = indexA + 103;
            indexB = step % 128;
            byte b = bytes[index];
            // The & 15 keeps the nibble in 0..15 even though the byte is widened to a negative int
            // before the shift.
            int nibble = (b >>> 4) & 15;
            int count = 0;
            while (true) {
                if (nibble >= 0) {
                    int nibbleStep = indexA + 29;
                    indexB = nibbleStep % 128;
                    if (nibble <= 9) {
                        nibble += 48;
                    } else {
                        nibble -= 10;
                        nibble += 97;
                    }
                } else {
                    nibble -= 10;
                    nibble += 97;
                }
                sb.append((char) nibble);
                nibble = b & 15;
                int next = count + 1;
                // The inner loop runs twice per byte: count is 0 on the high-nibble pass and 1 on
                // the low-nibble pass, which ends it.
                if (count > 0) {
                    break;
                }
                count = next;
            }
            int indexStep = indexB + 39;
            indexA = indexStep % 128;
            index++;
        }
        return sb.toString();
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged;
        // callers write throw sneakyThrow(...) so the compiler sees that the method never returns
        // normally.
        throw (T) thrown;
    }
}
