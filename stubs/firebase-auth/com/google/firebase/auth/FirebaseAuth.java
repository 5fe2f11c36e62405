/*
 * Stand-in for Firebase Auth's sign-out, which no registry here serves. The sign-in service itself is not
 * here: nothing signs in through it, so signing out has nothing to clear. Only the members the app calls.
 */
package com.google.firebase.auth;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public void signOut() {
    }
}
