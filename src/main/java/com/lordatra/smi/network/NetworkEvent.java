package com.lordatra.smi.network;

import android.net.ConnectivityManager;

import com.lordatra.smi.logging.Logger;

/**
 * The network changes {@link ConnectionReceiver} reports to its {@link StateListener}.
 */
public enum NetworkEvent {
    MOBILE(ConnectivityManager.TYPE_MOBILE),
    WIFI(ConnectivityManager.TYPE_WIFI);

    private final int type;

    NetworkEvent(int type) {
        this.type = type;
    }

    // The ConnectivityManager network type of this event.
    public int getType() {
        return type;
    }

    // Enters a change to the given network type in the SDK's event log.
    public static void dispatch(int type) {
        Logger.log(Logger.tagName(Logger.LogTag.NETWORK), Logger.levelName(Logger.LogLevel.INFO),
                "network type " + type, -1);
    }
}
