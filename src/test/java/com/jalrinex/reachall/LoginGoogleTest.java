package com.jalrinex.reachall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lordatra.freezone.ChatExample.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.jalrinex.reachall.ui.LoginActivityGoogle;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SmiVpnSdk;
import com.lordatra.smi.internal.VpnSdConnectThread;
import com.lordatra.smi.wrapper.SmiVPNHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
public class LoginGoogleTest {

    @After
    public void clearAccount() {
        System.clearProperty("signin.google.account");
        GoogleSignIn.getClient(RuntimeEnvironment.getApplication(), GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        vpnDown();
    }

    @Test
    public void firstStartShowsTheVpnInfoThenSignsInAnInstitutionAccount() {
        System.setProperty("signin.google.account", "ada@cs.example.edu");
        LoginActivityGoogle login = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        sdBecomesAvailable(login.findViewById(R.id.ll_login_google_progress));
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        popup.findViewById(R.id.tv_alert_cta).performClick();
        signIn(login);
        sdStoppedThenMainActivityOnceVpnIsDown(login);

        LoginActivityGoogle again = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get();
        assertEquals(MainActivity.class.getName(), opened(again));
        assertSame(popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void otherDomainIsSignedOutAndFailedSignInShowsServerError() {
        // a first start (VPN info shown) that has had its SD state
        View firstProgress = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get()
                .findViewById(R.id.ll_login_google_progress);
        assertTrue(waitFor(() -> firstProgress.getVisibility() == View.GONE && sdAnswered(), 5000));
        // ends with the allowed domain but is not it nor a subdomain of it
        System.setProperty("signin.google.account", "ada@badexample.edu");
        LoginActivityGoogle login = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get();
        // no popup this time: sign-in starts once SD's state has come
        assertTrue(waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null, 5000));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        signIn(login);
        assertEquals(login.getString(R.string.login_error_message), errorShown());
        assertNull(GoogleSignIn.getLastSignedInAccount(login));

        // closing the error starts the sign-in again; this time it fails
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_nsd_alert_cta).performClick();
        System.clearProperty("signin.google.account");
        signIn(login);
        assertEquals(login.getString(R.string.login_error_message_2), errorShown());
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    /** Answers the sign-in the screen started with the account the stand-in is set to (or a failure). */
    private static void signIn(Activity login) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
    }

    private static String errorShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.tv_nsd_alert_title)).getText().toString();
    }

    /** Waits for SD's first state (the progress goes), then the VPN connects: SD is available. */
    static void sdBecomesAvailable(View progress) {
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE && sdAnswered(), 5000));
        VpnStatus.updateStateString("CONNECTED", "connected", ConnectionStatus.LEVEL_CONNECTED, "sd");
        assertEquals(SdState.SD_AVAILABLE, SmiVpnSdk.getCurrentSdState());
    }

    /** After a login while SD is available: SD was stopped and MainActivity opens when the VPN is down. */
    static void sdStoppedThenMainActivityOnceVpnIsDown(Activity login) {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> services = shadowOf(app).getAllStartedServices();
        assertTrue(SmiVPNHandler.getStopIntent(app).filterEquals(services.get(services.size() - 1)));
        assertEquals(SdState.SD_NOT_AVAILABLE, SmiVpnSdk.getCurrentSdState());
        assertNull(shadowOf(login).peekNextStartedActivity());
        vpnDown();
        // it starts MainActivity, then finishes
        assertTrue(waitFor(login::isFinishing, 3000));
        assertEquals(MainActivity.class.getName(), opened(login));
    }

    /** No start of SD (this test's or an earlier one's) is still waiting for the gateway's answer. */
    static boolean sdAnswered() {
        return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof VpnSdConnectThread);
    }

    static void vpnDown() {
        if (!VpnStatus.isVPNDisconnected()) {
            VpnStatus.updateStateString("NOPROCESS", "stopped", ConnectionStatus.LEVEL_NOTCONNECTED, null);
        }
    }

    /** The class name of the next activity the given one started. */
    static String opened(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }
}
