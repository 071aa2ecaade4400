/*
 * Static entry point that forwards sponsored-data setup, start, stop and status queries to the
 * shared SdController singleton, and builds the TAG constant when the class loads. The first
 * initSponsoredData overload fixes the VPN type to VpnType.IN_APP through initWithVpnType. The
 * second passes a caller-supplied boolean to SdController.init instead. Apart from updating the
 * static sequence and tempState counters, each public method only delegates to the controller.
 */
package com.lordatra.smi;

import android.content.Context;

import com.strings.cipher.CharCipher;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.internal.MessagingType;
import com.lordatra.smi.internal.VpnType;

public class SmiVpnSdk {

    public static final String TAG;

    public static void initSponsoredData(String appKey, final Context context, final int icon, final MessagingType messagingType) {
        int i2 = sequence + 71;
        tempState = i2 % 128;
        SdController.getInstance().initWithVpnType(appKey, context, icon, messagingType, VpnType.IN_APP);
        int i4 = sequence + 101;
        tempState = i4 % 128;
    }

    public static void initSponsoredData(String appKey, final Context context, final int icon, MessagingType messagingType, boolean z) {
        int i2 = tempState + 73;
        sequence = i2 % 128;
        SdController.getInstance().init(appKey, context, icon, messagingType, z);
        int i3 = sequence + 103;
        tempState = i3 % 128;
    }

    public static void startSponsoredData() {
        int i = tempState + 81;
        sequence = i % 128;
        SdController.getInstance().connect();
        int i2 = sequence + 113;
        tempState = i2 % 128;
    }

    public static void stopSponsoredData() {
        int i = tempState + 39;
        sequence = i % 128;
        SdController.getInstance().stopSd();
    }

    public static boolean isVpnPermissionAccepted() {
        int i = tempState + 29;
        sequence = i % 128;
        // The controller reports whether a VPN permission is still needed, so the value is
        // negated: true here means no permission prompt is outstanding.
        boolean needsVpnPermission = !SdController.getInstance().needsVpnPermission();
        int i2 = sequence + 67;
        tempState = i2 % 128;
        return needsVpnPermission;
    }

    public static SdState getCurrentSdState() {
        int i = sequence + 89;
        tempState = i % 128;
        SdState sdState = SdController.getInstance().getSdState();
        int i2 = sequence + 107;
        tempState = i2 % 128;
        return sdState;
    }

    public static int vpnHealthCheck() {
        int i = tempState + 15;
        sequence = i % 128;
        SdController.getInstance();
        // The count comes from a static controller method and is returned unchanged as the
        // health-check value.
        int activeCount = SdController.getActiveCount();
        int i3 = tempState + 39;
        sequence = i3 % 128;
        return activeCount;
    }

    private static int sequence = 1;
    private static int tempState;
    private static long cipher_key;
    static {
        // initSeed has to run first, because decodeString reads cipher_key while TAG is being
        // built.
        initSeed();
        TAG = decodeString("\0\0\0\0").intern() + SmiVpnSdk.class.getCanonicalName();
        int i = sequence + 5;
        tempState = i % 128;
    }

    static void initSeed() {
        cipher_key = -1853482515793035436L;
    }

    /**
     * Runs the characters through CharCipher keyed by cipher_key, then rewrites each character
     * from index 4 onward in a second pass; the first four decoded characters feed that pass but
     * are dropped from the returned string.
     */
    private static String decodeString(String str) {
        int i = sequence + 21;
        tempState = i % 128;
        char[] charArray = str != null ? str.toCharArray() : null;
        char[] decoded = CharCipher.doCharencryption(cipher_key, charArray);
        int i3 = 4;
        while (i3 < decoded.length) {
            int i4 = tempState + 115;
            sequence = i4 % 128;
            if (i4 % 2 == 0) {
                decoded[i3] = (char) (int) ((decoded[i3] & decoded[i3 >>> 5]) * ((i3 % 3) * cipher_key));
                i3 += 90;
            } else {
                // Each character is XORed with one of the first four characters, chosen by index
                // mod 4, and with (index - 4) times the key, then cut to 16 bits; at index 6 that
                // means decoded[2] and 2 times the key.
                decoded[i3] = (char) (int) (decoded[i3] ^ decoded[i3 % 4] ^ (i3 - 4) * cipher_key);
                i3++;
            }
        }
        return new String(decoded, 4, decoded.length - 4);
    }
}
