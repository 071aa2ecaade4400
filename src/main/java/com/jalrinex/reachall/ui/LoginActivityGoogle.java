/*
 * Gates entry to MainActivity behind a Google account whose email domain is on an allowed list,
 * while a sponsored-data VPN session is started so sign-in can reach the network. onCreate skips
 * straight to MainActivity when the "userLoggedIn" preference is set and a Google account is
 * cached. Otherwise it may show a one-time info dialog, and it always registers for SD state
 * callbacks and starts sponsored data. Sign-in begins only after both an SD state callback has
 * arrived and the info dialog is gone, and whichever happens second calls loginUser. A valid
 * account stops sponsored data and waits for the VPN to disconnect before opening MainActivity; a
 * rejected or failed sign-in shows an error dialog whose dismissal starts sign-in again.
 */
package com.jalrinex.reachall.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import de.blinkt.openvpn.core.VpnStatus;

public class LoginActivityGoogle extends AppCompatActivity implements View.OnClickListener, ISdStateChanged {

    private static final String TAG = "LoginActivityGoogle";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to pick out
     * the Google sign-in result.
     */
    private static final int RC_SIGN_IN = 9010;

    private GoogleSignInClient mGoogleSignInClient;
    private LinearLayout mProgressLayout;
    /**
     * Values for showUnauthorisedUserDialog: CREDENTIAL_ISSUE selects login_error_message, and any
     * other value, such as SERVER_ISSUE, selects login_error_message_2.
     */
    private static final int CREDENTIAL_ISSUE = 1;
    private static final int SERVER_ISSUE = 2;


    /**
     * Set by the first onSdStateChanged and read by the info dialog's button, so that sign-in
     * still starts if the SD state arrived while the dialog was open.
     */
    private boolean isSdStateReceived = false;
    /**
     * Starts true so that, when no info dialog is shown, the first SD callback starts sign-in at
     * once; it is false only while the first-run dialog is open.
     */
    private boolean isVPNinfoDialogViewed = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_google);

        if (getSupportActionBar() != null){
            getSupportActionBar().hide();
        }

        mProgressLayout = findViewById(R.id.ll_login_google_progress);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Kept for loginUser, which builds the sign-in intent from it, and for signOut.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // Both the stored flag and a cached Google account are required; if either is missing, the
        // full sign-in flow runs.
        if (PreferenceManager.getInstance().getBoolean("userLoggedIn", false) && account != null) {
            launchMainActivity();
        }else {

            // The default of true means the dialog shows on first run; showFirstTimeVpnInformation
            // then stores false, so it appears only once.
            if (PreferenceManager.getInstance().getBoolean("isVPNinfoShown", true)){
                isVPNinfoDialogViewed = false;
                showFirstTimeVpnInformation();
            }

            // Runs even while the info dialog is open, so the SD state can arrive in the meantime
            // and be held in isSdStateReceived.
            callStartVpnAPI();
        }

    }

    private void callStartVpnAPI() {

        // Show progress while the start API is being called
        if (VpnStatus.isVPNDisconnected()) {
            // Progress is shown only when no VPN is connected; onSdStateChanged or the error
            // dialog hides it again.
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
        hideProgressBar();
        // Pairs with the registration made in callStartVpnAPI.
        ReachAllApplication.unRegisterSdStateCallback();
    }

    private void showFirstTimeVpnInformation() {

        // The flag is stored before the dialog is shown, so the dialog will not appear again even
        // if the activity closes before the button is tapped.
        PreferenceManager.getInstance().setBoolean("isVPNinfoShown", false);

        View dialogView = getLayoutInflater().inflate(R.layout.layout_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView tvCta = dialogView.findViewById(R.id.tv_alert_cta);

        builder.setView(dialogView);
        // Not cancelable, so the button is the only way out, and the button is what sets
        // isVPNinfoDialogViewed back to true.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();

        //clear the background for the new window to give rounded effect.
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            // A failure here is only logged, and the dialog still shows with its default
            // background.
            e.printStackTrace();
        }

        tvCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("type", "VPN info popup");
                LordatraFirebaseAnalyticsManager.getInstance().trackEvent(EventType.CLICK,
                        analyticsBundle);

                isVPNinfoDialogViewed = true;
                dialog.dismiss();

                // If the SD callback came while the dialog was open, start sign-in here; otherwise
                // onSdStateChanged starts it later.
                if (isSdStateReceived) {
                    loginUser();
                }
            }
        });

        dialog.show();
    }


    /**
     * Opens the Google account picker only when no account is cached; with a cached account it
     * does nothing. Progress stays visible until the result handling hides it.
     */
    private void loginUser() {

        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            Log.i(TAG, "login User");
            showProgressBar();
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }
    }

    private void stopVpnConnectionAndLaunchMainActivity() {
        // Only the SD_AVAILABLE state stops the session and waits for the disconnect; any other
        // state opens MainActivity at once.
        if (SmiVpnSdk.getCurrentSdState() == SdState.SD_AVAILABLE) {
            SmiVpnSdk.stopSponsoredData();
            waitTillDisconnectAndLaunch();

        } else {
            launchMainActivity();
        }
    }

    /**
     * Polls on a background thread every 500 ms by calling run again while the VPN is still
     * connected. For example, if the VPN drops after 1.2 s, the checks at 0.5 s and 1.0 s fail and
     * the check at 1.5 s launches MainActivity.
     */
    private void waitTillDisconnectAndLaunch() {

        Thread timerThread = new Thread() {
            public void run() {
                try {
                    sleep(500);
                    if (VpnStatus.isVPNDisconnected()) {
                        launchMainActivity();
                    } else {
                        run();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        timerThread.start();
    }

    /**
     * Setting "userLoggedIn" lets the next onCreate skip sign-in when an account is cached, and
     * finish removes this screen from the back stack.
     */
    private void launchMainActivity() {
        // Start MainActivity
        PreferenceManager.getInstance().setBoolean("userLoggedIn", true);
        startActivity(new Intent(LoginActivityGoogle.this, MainActivity.class));
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private boolean isAccountValid(GoogleSignInAccount account) {
        String email = account.getEmail();
        if (email != null) {
            // Check if the email's domain is one of the allowed domains
            int index = email.lastIndexOf("@");
            String accountDomain = email.substring(index + 1).toLowerCase();
            for (String emailDomain : Utility.getEmailDomains()) {
                if (emailDomain == null || emailDomain.isEmpty()) {
                    continue;
                }
                String domain = emailDomain.toLowerCase();
                if (accountDomain.equals(domain) || accountDomain.endsWith("." + domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the cached account so that the next loginUser finds none and opens the picker again;
     * the completion result is ignored.
     */
    private void signOut() {
        // Google sign out
        mGoogleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Intentionally left blank
                    }
                });
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // Throws ApiException when sign-in failed or was cancelled, and that is reported as
            // SERVER_ISSUE below.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {

                if (isAccountValid(account)) {

                    // Go to the next activity
                    stopVpnConnectionAndLaunchMainActivity();


                } else {
                    // The sign-out comes before the dialog, so the loginUser call made when the
                    // dialog is dismissed reopens the picker instead of reusing the rejected
                    // account.
                    signOut();
                    showUnauthorisedUserDialog(CREDENTIAL_ISSUE);
                }

            } else {
                Log.i(TAG, "User not logged in.");
            }


        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.i(TAG, "signInResult:failed code=" + e.getStatusCode());
            // show Error dialog
            showUnauthorisedUserDialog(SERVER_ISSUE);
        }
    }

    /**
     * Uses runOnUiThread because callers include the SD state callback, which may not run on the
     * main thread.
     */
    private void showProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
        });


    }

    private void hideProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressLayout.setVisibility(View.GONE);
            }
        });

    }


    /**
     * The dialog is cancelable, and any dismissal (the button, back, or a tap outside) calls
     * loginUser, so each error leads straight to another sign-in attempt.
     */
    private void showUnauthorisedUserDialog(int failedType) {

        int errorMessage;

        View dialogView = getLayoutInflater().inflate(R.layout.layout_nsd_alert, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView tvCta = dialogView.findViewById(R.id.tv_nsd_alert_cta);

        TextView tvError = dialogView.findViewById(R.id.tv_nsd_alert_title);
        if (failedType == CREDENTIAL_ISSUE) {
            errorMessage = R.string.login_error_message;

        } else {
            errorMessage = R.string.login_error_message_2;

        }

        tvError.setText(getString(errorMessage));

        builder.setView(dialogView);
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();

        //clear the background for the new window to give rounded effect.
        try {
            dialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(android.graphics.Color.TRANSPARENT));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Hides the progress started by loginUser, since this sign-in attempt has ended.
        hideProgressBar();

        tvCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loginUser();
            }
        });

        dialog.show();
    }

    @Override
    public void onSdStateChanged(SdState sdState, SdReason sdReason) {

        // Set before anything else so that the info dialog's button can see the state has arrived.
        isSdStateReceived = true;

        hideProgressBar();

        // Runs on every state change, but loginUser does nothing once an account is cached, so
        // repeated callbacks do not reopen the picker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isVPNinfoDialogViewed) {
                    loginUser();
                }
            }
        });

    }
}
