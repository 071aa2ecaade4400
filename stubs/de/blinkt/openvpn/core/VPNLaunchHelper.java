/* Stand-in for the VPN engine's launcher (the engine is a device that can't be had here). */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {

    public static void startOpenVpn(VpnProfile profile, Context context) {
        OpenVPNService.profile = profile;
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
