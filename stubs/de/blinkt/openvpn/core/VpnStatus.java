/*
 * Stand-in for the VPN engine's status hub (the engine is a device that can't be had here): it keeps the
 * engine's level, which OpenVPNService sets when the SDK starts or stops it, and tells the state and log
 * listeners.
 */
package de.blinkt.openvpn.core;

import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface LogListener {
        void newLog(LogItem item);
    }

    private static final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final List<LogListener> logListeners = new CopyOnWriteArrayList<>();
    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public static void addLogListener(LogListener listener) {
        if (!logListeners.contains(listener)) {
            logListeners.add(listener);
        }
    }

    public static void updateStateString(String state, String message, ConnectionStatus newLevel, String uuid) {
        level = newLevel;
        for (StateListener listener : stateListeners) {
            if (newLevel == ConnectionStatus.LEVEL_CONNECTED) {
                listener.setConnectedVPN(uuid);
            }
            listener.updateState(state, message, 0, newLevel);
        }
    }

    public static void logInfo(String message) {
        LogItem item = new LogItem(message);
        for (LogListener listener : logListeners) {
            listener.newLog(item);
        }
    }

    public static void logException(RemoteException e) {
        logInfo(String.valueOf(e));
    }

    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED;
    }

    public static boolean isVPNConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isVPNDisconnected() {
        return level == ConnectionStatus.LEVEL_NOTCONNECTED;
    }
}
