/*
 * Receives connectivity broadcasts and turns them into network state changes. refreshNetwork
 * records the type of a connected network and creates the shared ApnTracker; onReceive depends on
 * that having run, because it calls the tracker directly. Each broadcast refreshes
 * UsageLimits.networkType and the connected flag. A new mobile connection, or a changed access
 * point name, reports device info, notifies the listener with MOBILE and makes UsageReporter flush
 * and send; a switch to Wi-Fi only notifies with WIFI. All state is static, so every receiver
 * instance shares it.
 */
package com.lordatra.smi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lordatra.smi.SmiManager;
import com.lordatra.smi.logging.Logger;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.usage.UsageReporter;

public final class ConnectionReceiver extends BroadcastReceiver {

    /**
     * Type of the last network handled, as a ConnectivityManager type constant (0 mobile, 1
     * Wi-Fi); -1 until refreshNetwork or a broadcast sets it.
     */
    private static int networkType = -1;
    private static boolean connected = false;
    private static StateListener listener = null;
    /**
     * Created lazily by refreshNetwork, and only when a ConnectivityManager is available.
     */
    private static IntentMatcher apnHandler = null;

    public static void refreshNetwork(Context context) {
        final ConnectivityManager mgr = (ConnectivityManager) context
                .getSystemService(decode(12, (char)14121, 0).intern());
        if (mgr != null) {
            final NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null) {
                // A network that is present but not connected leaves networkType unchanged.
                if (info.isConnected()) {
                    networkType = info.getType();
                    decode(23, (char)0, 40).intern();
                }
            }
            if (apnHandler == null) {
                apnHandler = new ApnTracker();
            }
        } else {
            decode(28, (char)0, 12).intern();
        }
    }

    /**
     * Holds one listener; a later call replaces it, and null stops notifications.
     */
    public static void setListener(StateListener listener) {
        ConnectionReceiver.listener = listener;
    }

    /**
     * Returns the flag from the most recent onReceive, not the live network state.
     */
    public static boolean isConnected() {
        return connected;
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        try {
            decode(12, (char)-7404, 63).intern();
            ConnectivityManager mgr = (ConnectivityManager) context
                    .getSystemService(
                            decode(12, (char)14121, 0).intern());
            if (mgr != null) {
                final NetworkInfo info = mgr.getActiveNetworkInfo();
                TelephonyManager telephonyManager =
                        (TelephonyManager) context.getSystemService(decode(5, (char)6732, 75).intern());
                UsageLimits.networkType = UsageLimits.mapNetworkType(telephonyManager.getNetworkType());

                // Set only for an active network that is not yet connected, not Wi-Fi, while the SDK is not enabled
                if (info == null
                        || info.isConnected()
                        || 1 == info.getType()
                        || SmiManager.getInstance().isEnabled()) {
                    connected = false;
                } else {
                    // For example, a mobile network that is still connecting while the SDK is
                    // disabled sets true; once that network is connected, the next broadcast sets
                    // false.
                    connected = true;
                }
                // A missing or disconnected network changes neither networkType nor the listener.
                if (info == null) {
                    return;
                }
                if (!info.isConnected()) {
                    return;
                }
                final boolean isMob = ConnectivityManager.TYPE_MOBILE
                        == info.getType();
                decode(6, (char)56201, 80).intern();
                info.getType();
                decode(2, (char)16271, 86).intern();
                // accepts is evaluated first, so the tracker stores a new name even when the type
                // alone would trigger the report. For example, Wi-Fi (1) to mobile always reports,
                // while mobile to mobile reports only when accepts returns true.
                if (isMob && (apnHandler.accepts(intent)
                        || networkType != 0)) {
                    decode(31, (char)0, 88).intern();
                    DeviceReporter.setDeviceInfo(decode(2, (char)32319, 119).intern());
                    networkType = ConnectivityManager.TYPE_MOBILE;
                    if (listener != null) {
                        listener.onStateChanged(NetworkEvent.MOBILE);
                    }
                    final UsageReporter reporter = UsageReporter.getInstance();
                    // Pending data is flushed before the report is sent.
                    reporter.flushData();
                    reporter.sendReport();
                } else if (1 == info.getType() && 1 != networkType) {
                    decode(29, (char)-15997, 121).intern();
                    networkType = 1;
                    if (listener != null) {
                        listener.onStateChanged(NetworkEvent.WIFI);
                    }
                } else {
                    decode(9, (char)12001, 150).intern();
                }
            } else {
                decode(28, (char)0, 12).intern();
            }
        } catch (Exception e) {
            try {
                // Failures are logged as a network-tagged warning; an exception from logging is
                // swallowed, so onReceive never throws.
                Logger.log(Logger.tagName(Logger.LogTag.NETWORK),
                        Logger.levelName(Logger.LogLevel.WARN),
                        decode(29, (char)0, 159).intern() + e, -1);
            } catch (Exception ignored) {
            }
        }
    }


    private static long salt;
    private static int sequence = 1;
    private static int lastSequence;


    private static char[] charTable;

    // Decodes a string from the character table using the given mask
    private static String decode(int length, char mask, int offset) {
        sequence = (lastSequence + 9) % 128;
        char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            sequence = (lastSequence + 11) % 128;
            // Each char is the mask XOR the low 16 bits of index times salt XOR the table entry;
            // offset plus length must not exceed the table size.
            chars[index] = (char) (mask ^ (index * salt) ^ charTable[offset+index]);
            index++;
        }
        return new String(chars);
    }

    private static void initConstants() {
        salt = 3508536403806152040L;
        charTable = new char[193];
    }

    static {
        // Must run before the decode call on the next line, which reads salt and charTable.
        initConstants();
        decode(5, (char)16056, 188).intern();
        lastSequence = (sequence + 123) % 128;
    }

}
