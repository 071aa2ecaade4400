/*
 * A timer task that checks on each tick whether the VPN is still connected. While monitoring stays
 * enabled, it measures the connection level through VpnMonitor and passes it to the monitor's
 * level tracker. Once monitoring has been turned off, it asks the monitor to cancel its own
 * polling timer. When the VPN is not connected, the tick does nothing further.
 */
package com.lordatra.smi.vpnmonitor;

import com.strings.cipher.ConnectionType;

import com.lordatra.smi.config.SessionState;

import de.blinkt.openvpn.core.VpnStatus;

import java.util.TimerTask;

public final class VpnCheckTask extends TimerTask {

    private static int[] key = {};

    // Each int holds two chars; blocks of four chars are deciphered in place.
    private static String decodeLiteral(int[] encoded, int originalLength) {
        char[] destArray = new char[4];
        // The output buffer is twice the int count because each int yields two chars.
        // originalLength trims the padding of the last four-char block, so it must not exceed
        // encoded.length * 2.
        char[] decoded = new char[encoded.length << 1];
        int[] clonedArray = key.clone();
        int index = 0;
        while (true) {
            // encoded must have an even length, because each pass reads both index and index + 1.
            if (index >= encoded.length) break;
            destArray[0] = (char) (encoded[index] >> 16);
            destArray[1] = (char) (encoded[index]);
            destArray[2] = (char) (encoded[index + 1] >> 16);
            destArray[3] = (char) (encoded[index + 1]);
            ConnectionType.decryptBlock(destArray, clonedArray, false);
            decoded[index << 1] = destArray[0];
            decoded[(index << 1) + 1] = destArray[1];
            decoded[(index << 1) + 2] = destArray[2];
            decoded[(index << 1) + 3] = destArray[3];
            index += 2;
        }
        String wonderWords = new String(decoded, 0, originalLength);
        return wonderWords;
    }

    @Override
    public final void run() {

        decodeLiteral(new int[10], 20).intern();
        decodeLiteral(new int[14], 27).intern();
        if (VpnStatus.isVPNConnected()) {
            decodeLiteral(new int[10], 20).intern();
            decodeLiteral(new int[12], 23).intern();
            if (SessionState.getHelper().isEnabled()) {
                VpnMonitor monitor = VpnMonitor.getInstance();
                // connectionLevel makes a blocking HTTP request, so this tick lasts as long as
                // that request on the timer's thread.
                VpnLevel level = VpnMonitor.connectionLevel();

                monitor.onLevelChanged(level);

                return;
            }

            VpnMonitor.getInstance().stopPolling();
        }
    }
}
