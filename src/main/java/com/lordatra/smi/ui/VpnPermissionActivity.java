/*
 * Walks the user through VPN consent. onCreate picks a request code, onResume shows a
 * non-cancelable info dialog, and its button runs VpnService.prepare. The code is then routed
 * through onActivityResult, either from the system consent screen or called directly when consent
 * already exists. Request code 70 starts the VPN service on success, or logs and reports the SD as
 * unavailable. Code 71 only finishes.
 */
package com.lordatra.smi.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.lordatra.smi.R;
import com.lordatra.smi.SdReason;
import com.lordatra.smi.internal.SdController;
import com.lordatra.smi.util.SharedPrefsStore;
import com.lordatra.smi.wrapper.SmiVPNHandler;
import com.lordatra.smi.wrapper.VpnProfileHolder;

public class VpnPermissionActivity extends Activity {
    /**
     * Stops the dialog from reappearing when onResume runs again, for example after the consent
     * screen returns. It is never reset for this instance.
     */
    private boolean hasShown = false;
    /**
     * Set in onCreate. It serves both as the startActivityForResult request code and as the code
     * in the direct callback, so it decides which branch of onActivityResult runs.
     */
    private int mTypeVpnProfile;

    private static final int START_VPN_PROFILE = 70;
    private static final int INIT_VPN_PROFILE = 71;
    private static long key = 2433751353561437093L;
    private static char[] encoded = new char[251];

    private void showLordatraDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.smi_vpn_dialog_title);
        String message = getString(R.string.smi_vpn_dialog_message);

        // A stored value replaces the resource text only when the key exists and the value is
        // non-empty. The message below follows the same rule.
        if (SharedPrefsStore.contains(decode(20, '\u5b46', 207).intern())) {
            String t = SharedPrefsStore.getString(decode(20, '\u5b46', 207).intern(), null);
            if (t != null && !t.isEmpty()) {
                title = t;
            }
        }
        if (SharedPrefsStore.contains(decode(22, '\ud425', 227).intern())) {
            String m = SharedPrefsStore.getString(decode(22, '\ud425', 227).intern(), null);
            if (m != null && !m.isEmpty()) {
                message = m;
            }
        }

        builder.setTitle(title)
                .setMessage(message);

        // The dialog offers only this button and cannot be cancelled, so moving on to consent is
        // the only way past it.
        builder.setPositiveButton(decode(2, '\0', 249).intern(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showVPNDialog();
            }
        });
        builder.setCancelable(false);

        // The builder is prepared on every resume, but a dialog is created and shown only the
        // first time.
        if (!hasShown) {
            hasShown = true;
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showVPNDialog() {
        decode(7, '\0', 0).intern();
        decode(22, '\u987f', 93).intern();
        // Returns null when this app already holds VPN consent, otherwise an Intent for the system
        // consent screen.
        final Intent prepareIntent = VpnService.prepare(this);
        if (prepareIntent != null) {
            try {
                prepareIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                prepareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(prepareIntent, mTypeVpnProfile);
            } catch (ActivityNotFoundException e) {
                decode(7, '\0', 0).intern();
                decode(29, '\0', 115).intern();
                SdController.getInstance().logError(decode(29, '\0', 115).intern());
                SdController.getInstance().reportUnavailable(SdReason.SD_NOT_AVAILABLE_FOR_DEVICE_OR_USER);
                finish();
            }
        } else {
            // already allowed
            onActivityResult(mTypeVpnProfile, RESULT_OK, null);
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(int length, char mask, int offset) {
        char[] chars = new char[length];
        // Same scheme as in SdStateHandler, but with this class's own key and a table of 251
        // slots.
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encoded[offset + i] ^ i * key ^ mask);
        }
        return new String(chars);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_permission);

        Bundle bundle = getIntent().getExtras();
        // Only whether extras exist matters. No extras selects 70 (START) and any extras select 71
        // (INIT).
        if (bundle == null) {
            decode(7, '\0', 0).intern();
            decode(18, '\0', 20).intern();
            mTypeVpnProfile = START_VPN_PROFILE;
        } else {
            decode(7, '\0', 0).intern();
            decode(13, '\0', 7).intern();
            mTypeVpnProfile = INIT_VPN_PROFILE;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        decode(7, '\0', 0).intern();
        decode(29, '\0', 64).intern();
        showLordatraDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 71 finishes without starting the service or reporting anything.
        if (requestCode != INIT_VPN_PROFILE) {
            if (requestCode != START_VPN_PROFILE) {
                // Unknown request codes return without finishing, so the activity stays open.
                return;
            }
            decode(7, '\0', 0).intern();
            decode(20, '\ufb43', 163).intern();
            if (resultCode == RESULT_OK) {
                // With RESULT_OK but no profile held, the activity finishes without starting the
                // service.
                if (VpnProfileHolder.getInstance().getProfile() != null) {
                    SmiVPNHandler.startSmiService(getApplicationContext(), SmiVPNHandler.getStartIntent(getApplicationContext()));
                }
                finish();
                return;
            }
            // Any result other than RESULT_OK for code 70, such as the user declining, is logged
            // and reported as the SD being unavailable.
            SdController.getInstance().logError(decode(24, '\0', 183).intern());
            SdController.getInstance().reportUnavailable(SdReason.SD_NOT_AVAILABLE_FOR_DEVICE_OR_USER);
        } else {
            decode(7, '\0', 0).intern();
            decode(19, '\0', 144).intern();
        }
        finish();
    }


}
