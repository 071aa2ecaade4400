package com.lordatra.smi.internal;

import android.app.Activity;
import android.util.Log;

import com.lordatra.freezone.interfaces.VpnStateCallback;
import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.impl.SdStatusReporter;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

public final class VpnStatusMonitor implements VpnStatus.StateListener {
    // Counters advanced along the control-flow paths
    private static int flowSeed = 1;
    private static int flowState = 0;
    private static VpnStatusMonitor mInstance;
    private static ConnectionStatus lastState;
    private static ConnectionStatus currentState;
    private String serverName;
    private String serverAddress;

    private static long decodeKey;
    private static char[] encodedChars;

    private DisconnectListener disconnectListener;
    private VpnStateCallback vpnCallback;

    static void initTables() {
        decodeKey = 6844984695543973922L;
        encodedChars = new char[340];
    }

    static {
        initTables();
        lastState = ConnectionStatus.LEVEL_NOTCONNECTED;
        currentState = ConnectionStatus.LEVEL_NOTCONNECTED;
        flowState = (flowSeed + 35) % 128;
    }

    private VpnStatusMonitor() {
    }

    public static VpnStatusMonitor getInstance() {
        flowState = (flowSeed + 45) % 128;
        if (mInstance == null) {
            mInstance = new VpnStatusMonitor();
        }
        VpnStatusMonitor vpnStatusMonitor = mInstance;
        flowSeed = (flowState + 27) % 128;
        if (flowSeed % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
        return vpnStatusMonitor;
    }

    public void setVpnCallback(VpnStateCallback vpnCallback) {
        flowState = (flowSeed + 17) % 128;
        this.vpnCallback = vpnCallback;
    }

    protected static ContextUtils.PopupMode resolveDisplayMode(final MessagingType type) {
        flowSeed = (flowState + 3) % 128;
        ContextUtils.PopupMode popup = ContextUtils.PopupMode.NONE;
        switch (type) {
            case POPUP:
                popup = ContextUtils.PopupMode.POPUP;
                break;
            case NOTIFICATION:
                popup = ContextUtils.PopupMode.NOTIFICATION;
                flowState = (flowSeed + 55) % 128;
                break;
            case BOTH:
                popup = ContextUtils.PopupMode.BOTH;
                break;
            case NONE:
                break;
        }
        return popup;
    }

    public static ConnectionStatus getCurrentStatus() {
        flowState = (flowSeed + 115) % 128;
        ConnectionStatus connectionStatus = currentState;
        flowState = (flowSeed + 13) % 128;
        return connectionStatus;
    }

    public static void refreshSdState() {
        if (lastState == ConnectionStatus.LEVEL_NOTCONNECTED) {
            try {
                if (UsageLimits.isDisabled()) {
                    return;
                }
                flowState = (flowSeed + 119) % 128;
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (SdController.getInstance().getPreviousSdState() == SdState.SD_AVAILABLE) {
                decodeString(21, '\ufea2', 0).intern();
                decodeString(19, '\ua8f8', 295).intern();
                Activity activity = SdController.getInstance().getActivityTracker().getActivity();
                MessagingType pendingMessagingType = SdController.getInstance().getPendingMessagingType();
                ContextUtils.PopupMode resolveDisplayMode = resolveDisplayMode(pendingMessagingType);
                ContextUtils.showPopup(activity, resolveDisplayMode, SdState.SD_NOT_AVAILABLE.getStatusCode());
            }
        }
        flowSeed = (flowState + 71) % 128;
    }

    @Override
    public void setConnectedVPN(String uuid) {
        flowSeed = (flowState + 97) % 128;
    }

    // true unless both server values are set and differ
    private boolean isServerChanged() {
        boolean sameServer = true;
        if (serverAddress != null) {
            flowSeed = (flowState + 93) % 128;
            if (!serverName.equalsIgnoreCase(serverAddress)) {
                flowState = (flowSeed + 109) % 128;
                sameServer = false;
            }
        }
        decodeString(21, '\ufea2', 0).intern();
        decodeString(26, '\u0000', 314).intern();
        return sameServer;
    }

    @Override
    public void updateState(String status, String msg, int localizedResId, ConnectionStatus connectionStatus) {
        String TAG = decodeString(21, '\ufea2', 0).intern();
        android.util.Log.i(TAG, decodeString(19, '\ube01', 21).intern() + connectionStatus);
        SdController controller = SdController.getInstance();
        if (connectionStatus != currentState) {
            SdController.getInstance();
            SdController.logDebug(decodeString(8, '\u28ec', 40).intern() + status + decodeString(14, '\u0000', 48).intern() + connectionStatus);
        }

        // Handle disconnect
        if (disconnectListener != null && currentState == ConnectionStatus.LEVEL_CONNECTED && connectionStatus != ConnectionStatus.LEVEL_CONNECTED) {
            disconnectListener.onVpnDisconnected();
        }

        if (vpnCallback != null) {
            if (currentState == ConnectionStatus.LEVEL_CONNECTED) {
                flowSeed = (flowState + 123) % 128;
                if (connectionStatus != ConnectionStatus.LEVEL_CONNECTED) {
                    vpnCallback.onVpnDisconnected();
                }
            }
            if (currentState != ConnectionStatus.LEVEL_CONNECTED && connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
                flowState = (flowSeed + 47) % 128;
                vpnCallback.onVpnConnected();
            }
        }

        currentState = connectionStatus;

        decodeString(22, '\u0000', 62).intern();
        decodeString(28, '\u0000', 84).intern();

        Activity activity = controller.getActivityTracker().getActivity();
        if ((activity != null ? 'B' : 'N') == 'N') {
            decodeString(21, '\u0000', 112).intern();
        }

        if ((lastState != ConnectionStatus.LEVEL_CONNECTED) && connectionStatus == ConnectionStatus.LEVEL_CONNECTED) {
            controller.savePreviousState();
            controller.setSdState(SdState.SD_AVAILABLE);
            controller.publishResult();
            controller.clearStoredValue();
            ContextUtils.PopupMode popup = ContextUtils.PopupMode.NOTIFICATION;
            if (SdController.getInstance().getPreviousSdState() != SdState.SD_AVAILABLE) {
                popup = resolveDisplayMode(SdController.getInstance().getPendingMessagingType());
            } else {
                flowSeed = (flowState + 33) % 128;
                decodeString(35, '\u0000', 133).intern();
            }
            ContextUtils.showPopup(activity, popup, SdState.SD_AVAILABLE.getStatusCode());
        } else if (lastState != ConnectionStatus.LEVEL_NOTCONNECTED && connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            flowSeed = (flowState + 119) % 128;
            try {
                if (!UsageLimits.isDisabled()) {
                    flowState = (flowSeed + 109) % 128;
                    decodeString(6, '\u12d8', 168).intern();
                    boolean stopRequested = SdController.getInstance().isStopRequested();
                    if (stopRequested) {
                        decodeString(34, '\u0000', 174).intern();
                        SdStatusReporter.setLastStatus(SdState.SD_NOT_AVAILABLE.getStatusCode());
                        flowState = (flowSeed + 27) % 128;
                    } else {
                        decodeString(16, '\ub6e4', 208).intern();
                        controller.savePreviousState();
                        controller.setSdState(SdState.SD_NOT_AVAILABLE);
                        if (!UsageLimits.isBlocked()) {
                            ContextUtils.showPopup(activity, resolveDisplayMode(SdController.getInstance().getPendingMessagingType()), SdState.SD_NOT_AVAILABLE.getStatusCode());
                            flowState = (flowSeed + 119) % 128;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (lastState == ConnectionStatus.LEVEL_NOTCONNECTED && connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            try {
                if (!UsageLimits.isDisabled()) {
                    flowState = (flowSeed + 83) % 128;
                    controller.savePreviousState();
                    controller.setSdState(SdState.SD_NOT_AVAILABLE);
                    boolean previousWasAvailable = controller.getPreviousSdState() == SdState.SD_AVAILABLE;
                    if (flowState % 2 != 0) {
                        Object obj = null;
                        obj.hashCode();
                    }
                    if (previousWasAvailable) {
                        ContextUtils.showPopup(activity, resolveDisplayMode(controller.getPendingMessagingType()), SdState.SD_NOT_AVAILABLE.getStatusCode());
                        controller.reportUnavailable(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
                    }
                }
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }

        boolean disconnectTriggered = false;
        if (lastState == ConnectionStatus.LEVEL_CONNECTED && connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            flowSeed = (flowState + 23) % 128;
            if (controller.getSdState() == SdState.SD_AVAILABLE && !controller.isStarted() && isServerChanged()) {
                decodeString(17, '\u692c', 224).intern();
                controller.imitateDisconnectEvent();
                disconnectTriggered = true;
            }
        }
        if (!disconnectTriggered && lastState == ConnectionStatus.LEVEL_CONNECTED && connectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            SmiLogListener.getInstance();
            if (SmiLogListener.isActive()) {
                decodeString(42, '\u0000', 241).intern();
                controller.imitateDisconnectEvent();
                SmiLogListener.getInstance();
                SmiLogListener.resetFlags();
            }
        }

        if (connectionStatus != ConnectionStatus.LEVEL_CONNECTED && connectionStatus != ConnectionStatus.LEVEL_NOTCONNECTED) {
            return;
        }
        lastState = connectionStatus;
        android.util.Log.i(TAG, decodeString(12, '\u2cea', 283).intern() + connectionStatus);
    }

    public void clearVpnCallback() {
        flowState = (flowSeed + 81) % 128;
        vpnCallback = null;
        flowSeed = (flowState + 37) % 128;
        if (flowSeed % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    public void setDisconnectListener(DisconnectListener listener) {
        flowSeed = (flowState + 103) % 128;
        this.disconnectListener = listener;
    }

    public void setServerInfo(String name, String address) {
        flowState = (flowSeed + 95) % 128;

        serverName = name;
        serverAddress = address;

        if (flowState % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }

        flowState = (flowSeed + 33) % 128;
    }

    public interface DisconnectListener {
        void onVpnDisconnected();
    }

    // Decodes a string from the encoded table
    private static String decodeString(int n, char seed, int offset) {
        char[] temp = new char[n];
        int j = 0;
        while (j < n) {
            int next = flowSeed + 47;
            flowState = next % 128;
            if (next % 2 != 0) {
                temp[j] = (char) ((encodedChars[offset >>> j] & (j | decodeKey)) / seed);
                j += 28;
            } else {
                temp[j] = (char) (encodedChars[offset + j] ^ (j * decodeKey) ^ seed);
                j++;
            }
            flowSeed = (flowState + 1) % 128;
        }
        return new String(temp);
    }
}
