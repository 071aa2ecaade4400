package com.lordatra.smi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.jalrinex.reachall.ReachAllApplication;
import com.lordatra.smi.R;
import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.wrapper.SmiVPNHandler;
import com.lordatra.smi.wrapper.VpnProfileHolder;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnPermissionActivityTest {

    private ShadowActivity.IntentForResult askConsent(Activity activity) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.smi_vpn_dialog_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the system's VPN consent is asked", consent);
        return consent;
    }

    @Test
    public void consentStartsTheVpnHandler() {
        VpnProfileHolder.getInstance().setProfile(new VpnProfile());
        Activity activity = Robolectric.buildActivity(VpnPermissionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = askConsent(activity);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmiVPNHandler.getStartIntent(activity).getAction(), started.getAction());
    }

    @Test
    public void permissionAlreadyGrantedStartsTheVpnHandlerAndCloses() {
        ShadowVpnService.setPrepareResult(null);
        VpnProfileHolder.getInstance().setProfile(new VpnProfile());
        Activity activity = Robolectric.buildActivity(VpnPermissionActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SmiVPNHandler.getStartIntent(activity).getAction(), started.getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalReportsSdUnavailable() {
        List<Object> told = new ArrayList<>();
        ReachAllApplication.registerSdStateCallback((state, reason) -> {
            told.add(state);
            told.add(reason);
        });
        Activity activity = Robolectric.buildActivity(VpnPermissionActivity.class).setup().get();
        ShadowActivity.IntentForResult consent = askConsent(activity);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(SdState.SD_NOT_AVAILABLE, told.get(0));
        assertEquals(SdReason.SD_NOT_AVAILABLE_FOR_DEVICE_OR_USER, told.get(1));
    }
}
