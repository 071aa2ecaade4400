package com.jalrinex.reachall;

import static com.jalrinex.reachall.LoginGoogleTest.opened;
import static com.jalrinex.reachall.LoginGoogleTest.sdBecomesAvailable;
import static com.jalrinex.reachall.LoginGoogleTest.sdStoppedThenMainActivityOnceVpnIsDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.jalrinex.reachall.ui.LoginActivityUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LoginUserTest {

    @After
    public void clearAccount() throws Exception {
        System.clearProperty("signin.firebase.account");
        // the sign-in service forgets its user, as a new install would
        Field user = FirebaseAuth.class.getDeclaredField("currentUser");
        user.setAccessible(true);
        user.set(FirebaseAuth.getInstance(), null);
        LoginGoogleTest.vpnDown();
    }

    @Test
    public void mainActivityOpensOnlyAfterALogin() {
        LoginActivityUser login = Robolectric.buildActivity(LoginActivityUser.class).setup().get();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.tv_alert_cta).performClick();
        assertFalse(popup.isShowing());
        assertNull(shadowOf(login).peekNextStartedActivity());

        // the popup was seen: a new start shows the form, not MainActivity
        LoginActivityUser again = Robolectric.buildActivity(LoginActivityUser.class).setup().get();
        assertSame(popup, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(again).peekNextStartedActivity());
        System.setProperty("signin.firebase.account", "ada@example.edu:secret");
        logIn(again, "ada@example.edu", "secret");
        assertEquals(MainActivity.class.getName(), opened(again));

        LoginActivityUser signedIn = Robolectric.buildActivity(LoginActivityUser.class).setup().get();
        assertEquals(MainActivity.class.getName(), opened(signedIn));
    }

    @Test
    public void raLoginStoresTheRaStopsSdAndOpensMainActivity() {
        // an RA without @ signs in with the default domain
        System.setProperty("signin.firebase.account", "12345@example.edu:secret");
        LoginActivityUser login = Robolectric.buildActivity(LoginActivityUser.class).setup().get();
        sdBecomesAvailable(login.findViewById(R.id.ll_login_user_progress));
        logIn(login, "12345", "secret");
        assertEquals("12345", login.getSharedPreferences("reachall_prefs", 0).getString("student_ra", null));
        sdStoppedThenMainActivityOnceVpnIsDown(login);
    }

    @Test
    public void emptyFieldsAndWrongPasswordAreReported() {
        System.setProperty("signin.firebase.account", "12345@example.edu:secret");
        LoginActivityUser login = Robolectric.buildActivity(LoginActivityUser.class).setup().get();
        logIn(login, "", "secret");
        assertEquals(login.getString(R.string.username_empty), ShadowToast.getTextOfLatestToast());
        logIn(login, "12345", "");
        assertEquals(login.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());

        logIn(login, "12345", "wrong");
        TextView raHeader = login.findViewById(R.id.tv_ra_login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.tv_autherror_login).getVisibility());
        assertEquals(login.getColor(R.color.login_error), raHeader.getCurrentTextColor());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertFalse(login.getSharedPreferences("reachall_prefs", 0).contains("student_ra"));
    }

    private static void logIn(LoginActivityUser login, String ra, String password) {
        ((TextView) login.findViewById(R.id.editTextRA)).setText(ra);
        ((TextView) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.tv_login).performClick();
    }
}
