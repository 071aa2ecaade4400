/*
 * Process-wide holder for the VpnProfile that the start path in SmiVPNHandler passes to
 * VPNLaunchHelper; both accessors synchronize on the single instance.
 */
package com.lordatra.smi.wrapper;

import de.blinkt.openvpn.VpnProfile;

/**
 * This class holds the VPNProfile configured for Smi VPN session.
 *
 */
public final class VpnProfileHolder {

    private static VpnProfile profile;
    private static final VpnProfileHolder instance = new VpnProfileHolder();

    public static VpnProfileHolder getInstance() {
        return instance;
    }

    private VpnProfileHolder() {
    }

    public synchronized VpnProfile getProfile() {
        // Returns null until setProfile has stored a profile.
        return profile != null ? profile : null;
    }

    public synchronized void setProfile(VpnProfile vpnProfile) {
        profile = vpnProfile;
    }
}
