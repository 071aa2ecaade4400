/*
 * Signs a user in to Firebase Auth with an identifier and a password while a sponsored-data VPN
 * session is running. onCreate may go straight to MainActivity, may show a one-time info dialog,
 * then binds the form and starts sponsored data with SD state callbacks registered. The login
 * button reads the identifier and password, adds a default email domain when the identifier has no
 * '@', and signs in. Success stores the identifier and opens MainActivity after stopping sponsored
 * data and waiting for the VPN to disconnect; failure shows an inline error. SD callbacks here
 * only hide the progress indicator.
 */
package com.jalrinex.reachall.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.lordatra.smi.SdReason;
import com.lordatra.smi.SdState;
import com.lordatra.smi.SmiVpnSdk;
import com.jalrinex.reachall.MainActivity;
import com.jalrinex.reachall.R;
import com.jalrinex.reachall.ReachAllApplication;
import com.jalrinex.reachall.events.LordatraFirebaseAnalyticsManager;
import com.jalrinex.reachall.events.EventType;
import com.jalrinex.reachall.utils.PreferenceManager;
import com.jalrinex.reachall.utils.Utility;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import de.blinkt.openvpn.core.VpnStatus;

public class LoginActivityUser extends AppCompatActivity implements View.OnClickListener, ISdStateChanged {

    private static String TAG = "LoginActivityUser";
    //UI references.
    private TextView mTvRAHeader, mTvLogin, mTvAuthError;
    private EditText mEtRA, mEtPassword;
    private LinearLayout mProgressLayout;
    /**
     * Holds the last trimmed password read by loginUser.
     */
    String password;

    //firebase auth object
    private FirebaseAuth mFirebaseAuth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_user);

        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        //initializing firebase authentication objects
        mFirebaseAuth = FirebaseAuth.getInstance();

        // The early return skips view binding and the start of sponsored data, because the
        // activity is already finishing.
        if (PreferenceManager.getInstance().getBoolean("userLoggedIn", false) &&
                mFirebaseAuth.getCurrentUser() != null) {
            launchMainActivity();
            return;
        }else {

            // On first run the info dialog is shown; otherwise a signed-in Firebase user goes on
            // directly. This branch has no return, so the view binding and callStartVpnAPI below
            // still run.
            if (PreferenceManager.getInstance().getBoolean("isVPNinfoShown", true)) {

                showFirstTimeVpnInformation();
            }else if (mFirebaseAuth.getCurrentUser() != null) {
                launchMainActivity();
            }
        }



        mProgressLayout = findViewById(R.id.ll_login_user_progress);
        mEtRA = findViewById(R.id.editTextRA);
        mEtPassword = findViewById(R.id.editTextPassword);

        mTvLogin = findViewById(R.id.tv_login);
        mTvLogin.setOnClickListener(this);

        mTvRAHeader = findViewById(R.id.tv_ra_login);
        mTvAuthError = findViewById(R.id.tv_autherror_login);

        callStartVpnAPI();
    }

    /**
     * Registers this activity before starting sponsored data, so the resulting state change
     * reaches onSdStateChanged.
     */
    private void callStartVpnAPI() {

        // Show progress while the start API is being called
        if (VpnStatus.isVPNDisconnected()) {
            showProgressBar();
        }

        // register for sdk callback
        ReachAllApplication.registerSdStateCallback(this);

        // startSponsoredData API
        SmiVpnSdk.startSponsoredData();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registration made in callStartVpnAPI.
        ReachAllApplication.unRegisterSdStateCallback();
    }

    private void showFirstTimeVpnInformation() {

        // The flag is stored before the dialog is shown, so it appears only once even if it is
        // never answered.
        PreferenceManager.getInstance().setBoolean("isVPNinfoShown", false);

        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView tvCta = dialogView.findViewById(R.id.tv_alert_cta);

        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        //clear the background for the new window to give rounded effect.
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("type", "VPN info popup");
                LordatraFirebaseAnalyticsManager.getInstance().trackEvent(EventType.CLICK,
                        analyticsBundle);

                dialog.dismiss();

                // After the dialog, a user who is already signed in goes straight to MainActivity;
                // otherwise the login form stays.
                if (mFirebaseAuth.getCurrentUser() != null) {
                    launchMainActivity();
                }
            }
        });

        dialog.show();
    }

    /**
     * Non-cancelable dialog; its close icon logs an analytics click and is the only way to dismiss
     * it.
     */
    private void showForgetPasswordPopup() {

        View dialogView = getLayoutInflater().inflate(R.layout.layout_forgot_password, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        ImageView ivClose = dialogView.findViewById(R.id.iv_close_forgot_popup);

        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        //clear the background for the new window to give rounded effect.
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("type", "Forgot password popup");
                LordatraFirebaseAnalyticsManager.getInstance().trackEvent(EventType.CLICK,
                        analyticsBundle);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {

        // tv_login is the only view that registers this listener in onCreate.
        if (v.getId() == R.id.tv_login){
            loginUser();
        }

    }

    private void loginUser() {

        // Clears any earlier error state before the new attempt.
        setLoginView();
        String ra = mEtRA.getText().toString().trim();
        password = mEtPassword.getText().toString().trim();

        if (TextUtils.isEmpty(ra)) {
            Toast.makeText(this, getString(R.string.username_empty), Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, getString(R.string.password_empty), Toast.LENGTH_LONG).show();
            return;
        }

        showProgressBar();

        String email = ra;

        if (!ra.contains("@")) {
            email = ra + "@" + Utility.getEmailDomain();
        }

        //loggin in the user
        mFirebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgressBar();
                            }
                        });

                        if (task.isSuccessful()) {

                            // The identifier as typed is stored, not the built email.
                            PreferenceManager.getInstance().setString("student_ra", ra);
                            stopVpnConnectionAndLaunchMainActivity();


                        } else {

                            // Every failure shows the same inline error, and the user can correct
                            // the form and tap login again.
                            setErrorView();

                        }

                    }
                });

    }

    private void setErrorView() {
        mTvAuthError.setVisibility(View.VISIBLE);
        mTvRAHeader.setTextColor(getResources().getColor(R.color.login_error));
    }

    private void setLoginView() {
        mTvAuthError.setVisibility(View.GONE);
        mTvRAHeader.setTextColor(getResources().getColor(R.color.login_normal));
    }

    private void stopVpnConnectionAndLaunchMainActivity() {

        // Only the SD_AVAILABLE state stops the session and waits; any other state opens
        // MainActivity at once.
        if (SmiVpnSdk.getCurrentSdState() == SdState.SD_AVAILABLE) {
            SmiVpnSdk.stopSponsoredData();
            waitTillDisconnectAndLaunch();

        } else {
            launchMainActivity();
        }
    }

    /**
     * Checks every 500 ms on a background thread, re-entering run until the VPN is disconnected,
     * then launches MainActivity.
     */
    private void waitTillDisconnectAndLaunch() {

        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(500);
                    if (VpnStatus.isVPNDisconnected()) {
                        launchMainActivity();
                    } else {
                        // keep waiting for the VPN to disconnect
                        run();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        timerThread.start();
    }

    private void launchMainActivity() {
        // Start MainActivity
        PreferenceManager.getInstance().setBoolean("userLoggedIn", true);
        startActivity(new Intent(LoginActivityUser.this, MainActivity.class));
        finish();
    }

    /**
     * Finishes this activity after starting CreatePasswordActivity.
     */
    public void launchCreatePasswordActivity() {
        startActivity(new Intent(LoginActivityUser.this, CreatePasswordActivity.class));
        finish();
    }

    /**
     * Sets visibility directly, so it must be called on the main thread; onSdStateChanged wraps
     * its call in runOnUiThread for this reason.
     */
    private void showProgressBar() {
        mProgressLayout.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * Only ends the progress shown by callStartVpnAPI; login still waits for the user to tap the
     * button.
     */
    @Override
    public void onSdStateChanged(SdState sdState, SdReason sdReason) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });

    }
}
