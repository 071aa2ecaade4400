package com.lordatra.freezone.interfaces;

/**
 * Told by the SDK's VpnStatusMonitor when the VPN tunnel comes up or goes down.
 */
public interface VpnStateCallback {

    void onVpnConnected();

    void onVpnDisconnected();
}
