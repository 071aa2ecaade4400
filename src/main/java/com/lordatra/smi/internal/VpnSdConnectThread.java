/*
 * Runs one service-discovery connection attempt by calling SmiManager.startSd and branching on the
 * returned SdState. For SD_AVAILABLE with complete credentials, a VpnSetupThread builds the
 * profile, then VPN consent is checked and either a permission screen is launched or the VPN
 * service is started. Missing credentials, WIFI and other states each store the result in
 * ContextUtils and SdController, stop the service and notify listeners. Any exception stops the
 * service and reports SD_NOT_AVAILABLE_REASON_UNKNOWN.
 */
package com.lordatra.smi.internal;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SdStateChangeListener;
import com.lordatra.smi.SmiManager;
import com.lordatra.smi.SmiResult;
import com.lordatra.smi.VpnLifecycleCallbacks;
import com.lordatra.smi.config.UsageLimits;
import com.lordatra.smi.impl.ContextUtils;
import com.lordatra.smi.ui.VpnPermissionActivity;
import com.lordatra.smi.wrapper.SmiVPNHandler;
import com.lordatra.smi.wrapper.VpnProfileHolder;

/**
 * run() does the whole connection sequence on whichever thread executes it, using the source,
 * context and name fixed by the constructor.
 */
public class VpnSdConnectThread extends Thread {

    private Context context;
    /**
     * Holds startSd's result; on the success path its reason is overwritten with SD_REASON_NONE
     * before it becomes SdController's last result.
     */
    private SmiResult result;
    private String sdSource;
    private String sdName = null;

    /**
     * Joins a 5-character string read from the table at offset 0 with the canonical class name.
     */
    private final String logTag = decodeString(5, '\0', 0).intern() + VpnSdConnectThread.class.getCanonicalName();

    public VpnSdConnectThread(String sdSource, Context mContext, String sdName) {
        this.context = mContext;
        this.sdSource = sdSource;
        this.sdName = sdName;
    }

    @Override
    public void run() {
        super.run();
        try {
            // Every later branch reads this result; if startSd returned null, the getSdState call
            // below throws and the catch block treats it as an unknown failure.
            result = SmiManager.getInstance().startSd(sdSource, context, sdName);
            // debug messages are decoded but not printed
            decodeString(10, '\u276e', 5).intern();
            result.getSdState();
            decodeString(12, '\0', 15).intern();
            result.getSdReason();
            SdState sdState = result.getSdState();
            if (sdState == SdState.SD_AVAILABLE) {

                //get credentials, start vpn service initialization
                decodeString(16, '\ue26c', 27).intern();

                String userName = result.getUserName();
                String password = result.getPassword();
                String vpnSdHost = result.getVpnSdHost();
                // Appending "" turns the numeric port into text, so the emptiness test below
                // checks that text.
                String vpnSdPort = result.getVpnSdPort() + "";

                // Any null or empty user name, password, host or port text abandons the attempt
                // with a credentials-specific error.
                if (userName == null || userName.isEmpty() || password == null
                        || password.isEmpty() || vpnSdHost == null || vpnSdHost.isEmpty()
                        || vpnSdPort == null || vpnSdPort.isEmpty()) {

                    // let the caller know what went wrong
                    SmiResult errorResult = new SmiResult();
                    // A fresh result is built, so the state and reason from startSd are not passed
                    // on in this branch.
                    errorResult.setSdState(SdState.SD_NOT_AVAILABLE);
                    errorResult.setSdReason(SdReason.SD_NOT_AVAILABLE_VPN_CREDENTIALS_NOT_AVAILABLE);
                    SdController.getInstance()
                            .notifyPackage(decodeString(38, '\0', 405).intern());

                    ContextUtils.saveResult(errorResult);
                    SdController.getInstance().setLastResult(errorResult);
                    // The result is saved, the previous state recorded, then the new state set;
                    // this is the only call site here passing true to stopService.
                    SdController.getInstance().savePreviousState();
                    SdController.getInstance().setSdState(errorResult.getSdState());
                    SdController.getInstance().stopService(true);
                    // A context implementing SdStateChangeListener gets the error directly as well
                    // as through notifyListeners.
                    if (context instanceof SdStateChangeListener) {
                        ((SdStateChangeListener) context).onChange(errorResult);
                    }
                    //notify the listeners
                    SdController.getInstance().notifyListeners(context, errorResult);
                    // Returning skips the shared bookkeeping at the end of the try block, which
                    // this branch has already done itself.
                    return;
                } else {

                    result.setSdReason(SdReason.SD_REASON_NONE);
                    SdController.getInstance().setLastResult(result);
                    Context cont = context;
                    // initProfile runs before getProfileName is read, and that name is handed to
                    // the setup thread.
                    SdController.getInstance().initProfile();
                    String profileName = SdController.getInstance().getProfileName();
                    Thread vpnSetupThread = new VpnSetupThread(cont, userName, password,
                            vpnSdHost, vpnSdPort, profileName);
                    decodeString(34, '\u6009', 43).intern();
                    // Calling run() instead of start() executes setup on this thread, so it
                    // completes before VpnService.prepare is consulted.
                    vpnSetupThread.run();
                    decodeString(34, '\u28fa', 77).intern();
                    decodeString(18, '\u4005', 111).intern();

                    // VpnService.prepare returns null once the app holds VPN consent, otherwise an
                    // Intent for the system consent dialog.
                    Intent intent = VpnService.prepare(context);

                    decodeString(23, '\0', 129).intern();
                    if (intent != null) {

                        decodeString(33, '\ued50', 152).intern();
                        // Create a new intent for VPN permission.
                        final Intent permissionIntent = new Intent(cont,
                                VpnPermissionActivity.class);
                        permissionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // With a tracked activity, the permission screen is posted to its UI
                        // thread; without one, only VpnLifecycleCallbacks.permissionRequested is
                        // set and nothing is launched.
                        if (SdController.getInstance().getActivityTracker().getActivity() != null) {

                            decodeString(40, '\u4c8d', 185).intern();
                            SdController.getInstance().getActivityTracker().getActivity().runOnUiThread(new Runnable() {
                                // lengthBase plus lengthOffset gives the message length, and
                                // indexBase plus index gives the table position; both calls below
                                // pass -9, so each produces 6 characters.
                                private final int lengthBase = 15;
                                private final int charBase = -1674713177;
                                private final int indexBase = 2126170922;
                                private final byte[] encodedBytes = new byte[10];
                                private short[] encodedShorts;

                                // Decodes a message from the encoded table, walking it backwards.
                                private String decodeMessage(byte xorKey, int lengthOffset, int firstChar,
                                        short shift, int index) {
                                    StringBuilder builder = new StringBuilder();
                                    int length = lengthOffset + lengthBase;
                                    int extraOffset = 0;
                                    // A computed length of exactly -1 means the length is read
                                    // from the table instead, and the read then starts one entry
                                    // further along.
                                    boolean lengthEncoded = length == -1;
                                    if (lengthEncoded) {
                                        if (encodedBytes != null) {
                                            length = (byte) (encodedBytes[indexBase + index] + lengthBase);
                                        } else {
                                            length = (short) (encodedShorts[indexBase + index] + lengthBase);
                                        }
                                    }
                                    if (length > 0) {
                                        if (lengthEncoded) {
                                            extraOffset = 1;
                                        }
                                        // Reading starts at the last entry of the message and
                                        // moves down one per character; for the first call index +
                                        // indexBase is 0, so position starts at 0 + 6 - 2 = 4 and
                                        // reads entries 4 down to 0, while the second call's index
                                        // gives 9 down to 5, within the 10-entry array.
                                        int position = index + length - 2 + indexBase + extraOffset;
                                        char c = (char) (firstChar + charBase);
                                        builder.append(c);
                                        for (int i = 1; i < length; i++) {
                                            short value;
                                            if (encodedBytes == null) {
                                                value = (short) (encodedShorts[position] + shift);
                                            } else {
                                                value = (byte) (encodedBytes[position] + shift);
                                            }
                                            position--;
                                            // Each character adds the transformed value to the
                                            // previous character, so the output depends on reading
                                            // order.
                                            c += value ^ xorKey;
                                            builder.append(c);
                                        }
                                    }
                                    return builder.toString();
                                }

                                @Override
                                public void run() {
                                    try {
                                        decodeMessage((byte) 126, -9, 1674713291, (short) 0, -2126170922).intern();
                                        // Show the permission dialog.
                                        SdController.getInstance().getActivityTracker().getActivity().startActivity(permissionIntent);
                                        decodeMessage((byte) 28, -9, 1674713291, (short) 0, -2126170917).intern();
                                    } catch (Exception e) {
                                        // A failure to start the permission activity is only
                                        // printed on the UI thread; listeners are not told.
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Neither the service start nor the shared bookkeeping runs on this
                            // path.
                            return;
                        }

                        decodeString(36, '\u7372', 225).intern();
                        VpnLifecycleCallbacks.permissionRequested = true;
                        return;
                    }

                    decodeString(33, '\u6478', 261).intern();
                    // Without a profile in VpnProfileHolder the method returns without starting
                    // the service or notifying listeners.
                    if (VpnProfileHolder.getInstance().getProfile() == null) {
                        return;
                    }

                    decodeString(11, '\0', 294).intern();
                    Intent startSmiVPNService = SmiVPNHandler.getStartIntent(context);
                    decodeString(30, '\0', 305).intern();
                    // When the usage limit is reached, the service start is skipped, yet the
                    // method still returns without calling stopService or notifying listeners.
                    if (UsageLimits.isLimitReached()) {
                        decodeString(32, '\0', 335).intern();
                    } else {
                        // Start the VPN service.
                        SmiVPNHandler.startSmiService(context, startSmiVPNService);
                    }

                    decodeString(38, '\0', 367).intern();
                    return;
                }

            } else if (result.getSdState() == SdState.WIFI) {

                SdController.getInstance();
                // The WIFI state only logs, then falls through to the shared bookkeeping below.
                SdController.logDebug(decodeString(20, '\0', 443).intern());

            } else {
                // Any other state sends a package notification whose text ends with the result's
                // reason.
                SdController.getInstance()
                        .notifyPackage(decodeString(9, '\u6c7d', 463).intern() + result.getSdReason());
            }
            // Reached only from the WIFI and other-state branches, since every SD_AVAILABLE path
            // returns earlier.
            ContextUtils.saveResult(result);
            SdController.getInstance().setLastResult(result);
            SdController.getInstance().savePreviousState();
            SdController.getInstance().setSdState(result.getSdState());
            SdController.getInstance().stopService(false);

            //notify the listeners
            SdController.getInstance().notifyListeners(context, result);

        } catch (Exception e) {
            e.printStackTrace();
            // The service is stopped before the unknown-reason report, matching the order of the
            // non-exception paths.
            SdController.getInstance().stopService(false);
            SdController.getInstance().reportUnavailable(SdReason.SD_NOT_AVAILABLE_REASON_UNKNOWN);
        }
    }

    // Decodes a string from the encoded table using the position and the given key.
    private static String decodeString(int length, char key, int offset) {
        // Each output character is the table entry at offset + i XORed with i times decodeKey and
        // with key, keeping the low 16 bits; a length of 5 at offset 0 reads entries 0 to 4.
        char[] dest = new char[length];
        for (int i = 0; i < length; i++) {
            dest[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ key);
        }
        return new String(dest);
    }

    private static long decodeKey = 2364367179571922270L;
    /**
     * The table has 472 entries; the highest read, offset 463 with length 9, ends exactly at the
     * last one.
     */
    private static char[] encodedChars = new char[472];
}
