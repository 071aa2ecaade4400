/* Stand-in for a line of the VPN engine's log (the engine is a device that can't be had here). */
package de.blinkt.openvpn.core;

import android.content.Context;

public class LogItem {
    private final String message;

    public LogItem(String message) {
        this.message = message;
    }

    public String getString(Context context) {
        return message;
    }
}
