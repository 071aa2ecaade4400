/*
 * Tracks the access point name of the mobile data connection and reports when it changes. The
 * constructor seeds the last known name from the shared-preferences store or, when UsageLimits
 * says not to use the store, from the active network. accepts reads a name from a broadcast
 * intent's extras and compares it with the stored one. On a change it updates the field and the
 * persisted value and returns true.
 */
package com.lordatra.smi.network;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.util.SharedPrefsStore;

public final class ApnTracker implements IntentMatcher {

    /**
     * Last known name; null means none is known, so the first non-empty name that accepts sees
     * counts as a change.
     */
    private String currentApn = null;

    public ApnTracker() {
        decode(11, (char)0, 0).intern();
        decode(11, (char)0, 11).intern();
        decode(9, (char)0, 22).intern();
        try {
            if (UsageLimits.shouldUseStore()) {
                currentApn = SharedPrefsStore.getString(decode(11, (char)0, 0).intern(), null);
            } else {
                ConnectivityManager connMgr = (ConnectivityManager) SmiManager.getInstance()
                        .getContext().getSystemService(decode(12, (char)-15211, 115).intern());
                if (connMgr == null) {
                    decode(23, (char)-31049, 31).intern();
                    decode(28, (char)-24131, 127).intern();
                } else {
                    final NetworkInfo info = connMgr.getActiveNetworkInfo();
                    // Only a connected network of type TYPE_MOBILE supplies a name; for Wi-Fi or a
                    // disconnected network the field stays null.
                    currentApn = info != null && info.isConnected()
                            && ConnectivityManager.TYPE_MOBILE == info.getType() ?
                            info.getExtraInfo() : null;
                }
            }
        } catch (Exception e) {
            // Any failure during setup leaves currentApn null instead of escaping the constructor.
            decode(23, (char)-31049, 31).intern();
            e.getMessage();
        }
    }

    @Override
    public final boolean accepts(final Intent intent) {

        final Bundle extras = intent.getExtras();
        String apn = null;
        if (extras != null) {
            // A NetworkInfo parcelable takes precedence; the plain string extra is read only when
            // the parcelable's key is absent.
            if (extras.containsKey(decode(11, (char)0, 11).intern())) {
                final NetworkInfo info = (NetworkInfo) extras.getParcelable(decode(11, (char)0, 11).intern());
                decode(23, (char)-31049, 31).intern();
                decode(8, (char)-23648, 97).intern();
                // Only the CONNECTED state yields a name, so disconnect broadcasts never count as
                // a change.
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    apn = info.getExtraInfo();
                }
            } else if (extras.containsKey(decode(9, (char)0, 22).intern())) {
                apn = extras.getString(decode(9, (char)0, 22).intern(), null);
            }
        }
        decode(23, (char)-31049, 31).intern();
        decode(10, (char)0, 105).intern();
        boolean changed = false;
        // Missing or empty names never replace the stored one, and case is ignored. For example,
        // stored "internet" and received "INTERNET" is no change, while "internet" to "wap" is,
        // and the new name is persisted under the key the constructor reads.
        if (apn != null && !apn.isEmpty()
                && (currentApn == null
                || !currentApn.equalsIgnoreCase(apn))) {
            currentApn = apn;
            SharedPrefsStore.putString(decode(11, (char)0, 0).intern(), apn);
            changed = true;
        }
        decode(23, (char)-31049, 31).intern();
        decode(31, (char)-15164, 54).intern();
        decode(12, (char)0, 85).intern();
        return changed;
    }

    private static long salt;
    private static int sequence = 1;
    private static int lastSequence;


    private static char[] charTable;

    // Decodes a string from the character table using the given mask
    private static String decode(int length, char mask, int offset) {
        sequence = (lastSequence + 115) % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            // Each output char is the mask XOR the low 16 bits of index times salt XOR the table
            // entry, so offset plus length must stay within the table size set in initConstants.
            chars[index] = (char) (mask ^ (index * salt) ^ charTable[offset+index]);
            index++;
            lastSequence = (sequence + 67) % 128;
        }
        return new String(chars);
    }

    private static void initConstants() {
        // Runs from the static block on class load, so the table exists before any decode call.
        salt = -3448870097341303059L;
        charTable = new char[155];
    }

    static {
        initConstants();
    }

}
