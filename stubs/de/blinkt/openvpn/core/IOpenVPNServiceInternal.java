/* Stand-in for the VPN engine service's binder interface (the engine is a device that can't be had here). */
package de.blinkt.openvpn.core;

import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            return binder instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) binder : null;
        }
    }
}
