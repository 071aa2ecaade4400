/*
 * Stand-in for Firebase Auth (a sign-in service that can't be had here). Which account signs in is given by
 * whoever answers the sign-in: the system property "signin.firebase.account" as "email:password", set by a
 * test or on the start command. Any other pair, or none set, fails.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private String currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if ((email + ":" + password).equals(System.getProperty("signin.firebase.account"))) {
            currentUser = email;
            return new Task<>(new AuthResult() { }, null);
        }
        return new Task<>(null, new Exception("sign-in refused for " + email));
    }
}
