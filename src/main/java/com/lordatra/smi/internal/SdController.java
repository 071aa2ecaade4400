package com.lordatra.smi.internal;

import android.app.Application;
import android.content.Context;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SdStateChangeListener;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.SmiVpnSdk;
import com.lordatra.smi.VpnLifecycleCallbacks;
import com.lordatra.smi.core.DeviceReporter;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.vpnmonitor.VpnMonitor;
import com.lordatra.smi.wrapper.SmiVPNHandler;
import com.lordatra.smi.wrapper.VpnProfileHolder;

import java.util.List;

/**
 * The SDK's controller: keeps what initSponsoredData was given, the SD state and the last result,
 * starts and stops sponsored data and tells the listener of each result.
 */
public final class SdController {

    private static SdController instance;

    private String appKey;
    private Context context;
    private MessagingType messagingType;
    private VpnType vpnType;
    private VpnLifecycleCallbacks activityTracker;

    private SdState sdState = SdState.SD_NOT_AVAILABLE;
    private SdState previousSdState = SdState.SD_NOT_AVAILABLE;
    private SmiResult lastResult;
    private boolean running;
    private boolean started;
    private boolean stopRequested;
    private int quotaType = -1;

    private SdController() {
    }

    public static synchronized SdController getInstance() {
        if (instance == null) {
            instance = new SdController();
        }
        return instance;
    }

    public void initWithVpnType(String appKey, Context context, int icon, MessagingType messagingType, VpnType vpnType) {
        this.vpnType = vpnType;
        setUp(appKey, context, icon, messagingType);
    }

    public void init(String appKey, Context context, int icon, MessagingType messagingType, boolean z) {
        setUp(appKey, context, icon, messagingType);
    }

    // Keeps the settings, registers the activity tracker, the VPN listeners and the network receiver, and starts the
    // device registration (operator config fetch).
    private void setUp(String appKey, Context context, int icon, MessagingType messagingType) {
        this.appKey = appKey;
        this.context = context.getApplicationContext();
        this.messagingType = messagingType;
        activityTracker = new VpnLifecycleCallbacks();
        ((Application) this.context).registerActivityLifecycleCallbacks(activityTracker);
        VpnLifecycleCallbacks.registerVpnListeners();
        ContextUtils.prepareContext(this.context);
        SmiManager manager = SmiManager.getInstance();
        manager.setState(icon);
        manager.setContext(this.context);
        manager.registerReceiver();
        new DeviceReporter(this.context).start();
    }

    // Starts sponsored data: the connect thread asks the gateway and acts on the answer.
    public void connect() {
        running = true;
        stopRequested = false;
        new VpnSdConnectThread(appKey, context, null).start();
    }

    public void stopSd() {
        running = false;
        stopService(true);
        SmiResult result = new SmiResult();
        result.setSdReason(SdReason.SD_REASON_NONE);
        setLastResult(result);
        savePreviousState();
        setSdState(SdState.SD_NOT_AVAILABLE);
        notifyListeners(context, result);
    }

    public void stopService(boolean stopRequested) {
        this.stopRequested = stopRequested;
        context.startService(SmiVPNHandler.getStopIntent(context));
    }

    public static boolean isConnectionAllowed() {
        return VpnProfileHolder.getInstance().getProfile() != null;
    }

    // Without a VPN profile the SDK starts over to fetch one.
    public static void initSdk() {
        getInstance().connect();
    }

    public boolean needsVpnPermission() {
        return VpnService.prepare(context) != null;
    }

    public static int getActiveCount() {
        return VpnMonitor.getInstance().getLevelCode();
    }

    public void reportUnavailable(SdReason reason) {
        SmiResult result = new SmiResult(reason);
        setLastResult(result);
        savePreviousState();
        setSdState(SdState.SD_NOT_AVAILABLE);
        notifyListeners(context, result);
    }

    public void imitateDisconnectEvent() {
        reportUnavailable(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
    }

    public void publishResult() {
        SmiResult result = new SmiResult();
        result.setSdState(sdState);
        result.setSdReason(SdReason.SD_REASON_NONE);
        setLastResult(result);
        notifyListeners(context, result);
    }

    // Tells the application of the result when it listens for SD changes.
    public void notifyListeners(Context context, SmiResult result) {
        Context target = context instanceof SdStateChangeListener ? context : context.getApplicationContext();
        if (target instanceof SdStateChangeListener) {
            ((SdStateChangeListener) target).onChange(result);
        }
    }

    public void initProfile() {
        VpnProfileHolder.getInstance().setProfile(null);
    }

    public String getProfileName() {
        return SmiManager.getInstance().getPackageName();
    }

    public boolean isVpnEnabled(String packageName) {
        return vpnType == VpnType.IN_APP;
    }

    public List<String> getExtraApps() {
        return SmiManager.getInstance().getPackages();
    }

    public boolean isInstalledByStore(String packageName) {
        String name = packageName != null ? packageName : context.getPackageName();
        return context.getPackageManager().getInstallerPackageName(name) != null;
    }

    public static void logDebug(String message) {
        Log.d(SmiVpnSdk.TAG, message);
    }

    public static void logError(String message) {
        Log.e(SmiVpnSdk.TAG, message);
    }

    public void notifyPackage(String message) {
        Log.i(SmiVpnSdk.TAG, message);
    }

    public static void showToast(final String message, final int duration) {
        final Context context = getInstance().context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, duration).show();
            }
        });
    }

    public VpnLifecycleCallbacks getActivityTracker() {
        return activityTracker;
    }

    public Context getContext() {
        return context;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public MessagingType getPendingMessagingType() {
        return messagingType;
    }

    public SdState getSdState() {
        return sdState;
    }

    public void setSdState(SdState sdState) {
        this.sdState = sdState;
    }

    public SdState getPreviousSdState() {
        return previousSdState;
    }

    public void savePreviousState() {
        previousSdState = sdState;
    }

    public void setLastResult(SmiResult result) {
        lastResult = result;
    }

    public boolean isRunning() {
        return running;
    }

    public void setActive(boolean active) {
        running = active;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    public void setQuotaType(int quotaType) {
        this.quotaType = quotaType;
    }

    public void clearStoredValue() {
        quotaType = -1;
    }
}
