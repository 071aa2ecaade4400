package com.jalrinex.reachall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalrinex.reachall.ui.LoginActivityGoogle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LoginGoogleTest {

    @After
    public void clearAccount() {
        System.clearProperty("signin.google.account");
    }

    @Test
    public void firstStartShowsTheVpnInfoThenSignsInAnInstitutionAccount() {
        System.setProperty("signin.google.account", "ada@cs.example.edu");
        LoginActivityGoogle login = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        View progress = login.findViewById(R.id.ll_login_google_progress);
        assertTrue(waitFor(() -> progress.getVisibility() == View.GONE, 5000));
        System.out.println("SD " + com.lordatra.smi.SmiVpnSdk.getCurrentSdState());
        assertNull(shadowOf(login).peekNextStartedActivityForResult());

        popup.findViewById(R.id.tv_alert_cta).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());

        LoginActivityGoogle again = Robolectric.buildActivity(LoginActivityGoogle.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(popup, ShadowDialog.getLatestDialog());
    }

    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
