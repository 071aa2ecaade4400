package com.lordatra.freezone;

import android.content.Context;

import com.lordatra.freezone.interfaces.VpnStateCallback;
import com.lordatra.smi.internal.VpnStatusMonitor;

/**
 * FreeZone's state: the host's context and the chat's user name (set by the host through init),
 * whether the host has FreeZone enabled, and whether it is active, i.e. the SDK's VPN is connected.
 */
public final class FreeZoneManager implements VpnStateCallback {

    private static FreeZoneManager instance;

    private Context context;
    private String userName;
    private volatile boolean enabled;
    private volatile boolean active;

    private FreeZoneManager() {
        // The SDK reports the VPN's connects and disconnects here; they switch FreeZone on and off.
        VpnStatusMonitor.getInstance().setVpnCallback(this);
    }

    public static synchronized FreeZoneManager getInstance() {
        if (instance == null) {
            instance = new FreeZoneManager();
        }
        return instance;
    }

    public void init(Context context, String userName) {
        this.context = context.getApplicationContext();
        this.userName = userName;
    }

    public Context getContext() {
        return context;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void onVpnConnected() {
        active = true;
    }

    @Override
    public void onVpnDisconnected() {
        active = false;
    }
}
