/*
 * Stand-in for the VPN engine's service (the engine is a device that can't be had here): started with a
 * profile it reports the tunnel connected; stopVPN through its binder reports it not connected. No tunnel
 * is made.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;

public class OpenVPNService extends VpnService {

    static VpnProfile profile;

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "stopped", ConnectionStatus.LEVEL_NOTCONNECTED, null);
            stopSelf();
            return true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (profile != null) {
            VpnStatus.logInfo("connecting to " + profile.mServerName + ":" + profile.mServerPort);
            VpnStatus.updateStateString("CONNECTED", "connected", ConnectionStatus.LEVEL_CONNECTED, profile.mName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
