package com.lordatra.smi.vpnmonitor;

/**
 * Quality of the VPN connection as measured by {@link VpnMonitor#connectionLevel()}.
 */
public enum VpnLevel {
    UNKNOWN(0),
    FAST(1),
    SLOW(2);

    private final int code;

    VpnLevel(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
