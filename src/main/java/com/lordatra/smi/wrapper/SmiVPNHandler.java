/*
 * Foreground IntentService that starts or stops an OpenVPN session on its worker thread, chosen by
 * the action of the incoming Intent. getStartIntent and getStopIntent build those Intents with the
 * same action strings that onHandleIntent compares against, and startSmiService delivers them.
 * Starting depends on SdController allowing the connection and uses the profile from
 * VpnProfileHolder. Stopping binds to OpenVPNService; the connection callback stops the VPN,
 * unbinds and clears a synchronized bound flag, while the worker thread polls that flag until it
 * clears or a timeout passes.
 */
package com.lordatra.smi.wrapper;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.lordatra.smi.R;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiVpnSdk;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.internal.VpnStatusMonitor;

import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Handler for Smi VPN service. <br/>
 * Provides convenience static method to get Intent for starting/stopping the service.<br/>
 */
public class SmiVPNHandler extends IntentService {

private static final String TAG = "";
private static final String START_VPN = "";
private static final String STOP_VPN = "";
    /**
     * Seed multiplied by the character index in decrypt; with encryptedChars it is the only input
     * besides each call's key, offset and length.
     */
    private static long decryptSeed = -9066705952502891533L;
    private static char[] encryptedChars = new char[399];
    /**
     * Seed and table read only by decryptConnection, kept apart from the handler's own table so
     * each decoder indexes its own offsets.
     */
    private static long connectionSeed = -5414600161612815954L;
    private static char[] connectionChars = new char[147];
    /**
     * Created in the constructor so that the stop path and onDestroy bind and unbind the same
     * connection instance.
     */
    private ServiceConnection mConnection;

    /**
     * Written from the main-thread connection callbacks and read from the worker thread, so it is
     * accessed only through the synchronized getter and setter.
     */
    private boolean serviceBound = false;

    public SmiVPNHandler() {
        super(decrypt(13, '\0', 0).intern());
        mConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                decryptConnection(18, '\u46b7', 0).intern();
                decryptConnection(32, '\u6d05', 18).intern();
                // The bound binder may not implement the expected interface; on null the callback
                // returns early and the bound flag keeps whatever bindService reported.
                IOpenVPNServiceInternal service_internal = IOpenVPNServiceInternal.Stub.asInterface(iBinder);
                if (service_internal == null) {
                    return;
                }
                setServiceBound(true);
                try {
                    decryptConnection(25, '\u6f88', 50).intern();
                    // Stops the tunnel through the bound service, then unbinds immediately, so
                    // each stop request holds the binding only for this one call.
                    service_internal.stopVPN(false);
                    Log.i(SmiVpnSdk.TAG, decryptConnection(24, '\0', 75).intern());
                    decryptConnection(18, '\u46b7', 0).intern();
                    decryptConnection(13, '\u98ce', 99).intern();
                    SmiVPNHandler.this.unbindService(SmiVPNHandler.this.mConnection);
                    // Clearing the flag is what ends the polling loop in onHandleIntent; if the
                    // stop call throws, this line is skipped and the loop runs until its timeout.
                    setServiceBound(false);
                } catch (RemoteException e) {
                    VpnStatus.logException(e);
                } catch (Exception e) {
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                decryptConnection(18, '\u46b7', 0).intern();
                decryptConnection(35, '\0', 112).intern();
                // An unexpected disconnect also clears the flag, so the waiting worker thread is
                // released rather than polling to the timeout.
                setServiceBound(false);
            }
        };
    }

    /**
     * Decodes a string from the encoded character table of the service connection.
     */
    private static String decryptConnection(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Each output char is the table entry XORed with index times the seed and with the
            // key; the product is truncated to 16 bits by the char cast, and offset plus length
            // must stay within the table.
            chars[index] = (char) (connectionChars[offset + index] ^ index * connectionSeed ^ key);
        }
        return new String(chars);
    }

    /**
     * Decodes a string from the encoded character table of this handler.
     */
    private static String decrypt(int length, char key, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (encryptedChars[offset + index] ^ index * decryptSeed ^ key);
        }
        return new String(chars);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        try {
            NotificationManager manager = (NotificationManager)getSystemService(decrypt(12, '\u59d1', 353).intern());
            String backgroundChan = getString(R.string.channel_name_background);
            // The id of this minimum-importance channel is decoded with the same arguments as the
            // channel passed to Notification.Builder in onCreate, so the foreground notification
            // posts here.
            NotificationChannel chan = new NotificationChannel(decrypt(10, '\uc560', 39).intern(), backgroundChan, NotificationManager.IMPORTANCE_MIN);
            chan.enableLights(false);
            chan.setLightColor(Color.DKGRAY);
            manager.createNotificationChannel(chan);

            String activityChan = getString(R.string.channel_name_status);

            NotificationChannel chan2 = new NotificationChannel(decrypt(15, '\uc42b', 365).intern(), activityChan, NotificationManager.IMPORTANCE_LOW);
            chan2.enableLights(true);
            chan2.setLightColor(Color.BLUE);
            manager.createNotificationChannel(chan2);
        } catch (Exception e) {
            decrypt(19, '\0', 380).intern();
        }
    }

    private synchronized boolean getServiceBound() {
        return this.serviceBound;
    }

    public static Intent getStartIntent(Context context) {
        decrypt(18, '\u0ae1', 13).intern();
        decrypt(21, '\0', 267).intern();
        Intent intent = new Intent(context, SmiVPNHandler.class);
        // Decoded with the same arguments as the start action checked in onHandleIntent.
        intent.setAction(decrypt(11, '\0', 115).intern());
        return intent;
    }

    public static Intent getStopIntent(Context context) {
        decrypt(18, '\u0ae1', 13).intern();
        decrypt(20, '\uea80', 288).intern();
        Intent intent = new Intent(context, SmiVPNHandler.class);
        // Decoded with the same arguments as the stop action checked in onHandleIntent.
        intent.setAction(decrypt(10, '\udd52', 144).intern());
        return intent;
    }

    private synchronized void setServiceBound(boolean bound) {
        this.serviceBound = bound;
    }

    public static void startSmiService(Context context, Intent intent) {
        decrypt(18, '\u0ae1', 13).intern();
        decrypt(22, '\uc361', 308).intern();
        // From API 26 on, a service started while the app may be in the background must use
        // startForegroundService, which in turn obliges onCreate to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        Log.i(decrypt(18, '\u0ae1', 13).intern(), decrypt(8, '\0', 31).intern());
        super.onCreate();
        // Channels and a foreground notification are required only from API 26, matching the
        // startForegroundService branch in startSmiService; older versions run the service without
        // a notification.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
            Notification notification =
                    new Notification.Builder(this, decrypt(10, '\uc560', 39).intern())
                            .setContentTitle(decrypt(9, '\u051b', 49).intern())
                            .setContentText(decrypt(15, '\u16c0', 58).intern())
                            .setSmallIcon(SmiManager.getInstance().getState())
                            .build();

            // Must be called soon after startForegroundService or the system treats the service as
            // failing; the notification id is a fixed value.
            startForeground(98781, notification);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        decrypt(18, '\u0ae1', 13).intern();
        decrypt(23, '\0', 330).intern();
        // Unbinds only if a stop request left the connection bound, for example after its wait
        // loop timed out; any error from unbinding is ignored.
        if (getServiceBound() && mConnection != null) {
            try {
                unbindService(mConnection);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(SmiVpnSdk.TAG, decrypt(14, '\u9b26', 73).intern());
        // A null Intent or a null action is logged and ignored, and any action other than start or
        // stop returns without doing anything.
        if (intent == null) {
            decrypt(14, '\0', 87).intern();
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            decrypt(14, '\0', 101).intern();
            return;
        } else if (!action.equals(decrypt(11, '\0', 115).intern())) {
            if (!intent.getAction().equals(decrypt(10, '\udd52', 144).intern())) {
                return;
            }
            Log.i(SmiVpnSdk.TAG, decrypt(12, '\u6e8f', 154).intern());
            // When no VPN is active nothing is bound; the stop request only refreshes
            // VpnStatusMonitor's state.
            if (VpnStatus.isVPNActive()) {
                Log.i(SmiVpnSdk.TAG, decrypt(18, '\0', 166).intern());
                Intent service = new Intent(this, OpenVPNService.class);
                service.setAction(decrypt(31, '\0', 184).intern());
                // BIND_AUTO_CREATE creates OpenVPNService if needed; the flag is set from
                // bindService's result, and the callback later clears it after stopping the VPN.
                setServiceBound(bindService(service, this.mConnection, Context.BIND_AUTO_CREATE));
                decrypt(18, '\u0ae1', 13).intern();
                decrypt(10, '\0', 215).intern();
                // wait until the connection has stopped the VPN and unbound
                for (int loops = 1; getServiceBound() && loops < 1000; loops = loops + 1) {
                    // Each pass sleeps 20 ms; with the counter running from 1 to 999, the wait
                    // ends as soon as the flag clears or after about 20 seconds, and an interrupt
                    // only prints its stack trace and keeps looping.
                    try {
                        decrypt(9, '\u139a', 225).intern();
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            decrypt(18, '\u0ae1', 13).intern();
            decrypt(33, '\u1b96', 234).intern();
            VpnStatusMonitor.refreshSdState();
            return;
        }
        SdController.getInstance();
        // Start is reached only for the start action; when the controller refuses the connection,
        // the SDK is initialised instead and no VPN is launched.
        if (SdController.isConnectionAllowed()) { //start vpn
            Log.i(SmiVpnSdk.TAG, decrypt(12, '\ue4f2', 132).intern());
            // The profile comes from the shared holder and is null until setProfile has been
            // called.
            VPNLaunchHelper.startOpenVpn(VpnProfileHolder.getInstance().getProfile(), this);
            return;
        }
        Log.i(decrypt(18, '\u0ae1', 13).intern(), decrypt(6, '\0', 126).intern());
        SdController.initSdk();
    }
}
