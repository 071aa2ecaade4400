/*
 * Stand-in for the VPN engine's profile (the engine is a device that can't be had here): the settings that
 * ConfigParser reads from a config text, and the fields the SDK sets.
 */
package de.blinkt.openvpn;

import java.util.HashSet;

public class VpnProfile {
    public String mName;
    public String mServerName;
    public String mServerPort;
    public String mUsername;
    public String mPassword;
    public HashSet<String> mAllowedAppsVpn = new HashSet<>();
    public boolean mAllowedAppsVpnAreDisallowed = true;
}
