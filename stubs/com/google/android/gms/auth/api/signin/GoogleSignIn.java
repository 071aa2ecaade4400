/*
 * Stand-in for Google Sign-In (a sign-in service that can't be had here). Which account signs in is given
 * by whoever answers the sign-in: the system property "signin.google.account" (an email address), set by a
 * test or on the start command. Without it the sign-in fails with the status in "signin.google.status"
 * (default 7, a network error).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    static GoogleSignInAccount signedIn;

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = System.getProperty("signin.google.account");
        if (email == null || email.isEmpty()) {
            return new Task<>(null, new ApiException(Integer.getInteger("signin.google.status", 7)));
        }
        signedIn = new GoogleSignInAccount(email);
        return new Task<>(signedIn, null);
    }
}
