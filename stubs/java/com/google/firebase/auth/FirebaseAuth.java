// Plain stand-in for Firebase Authentication's FirebaseAuth: signing in with a Google credential always succeeds
// and makes the credential's account the current user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<Object> signInWithCredential(AuthCredential credential) {
        currentUser = new FirebaseUser(credential.email);
        return new Task<Object>(true);
    }
}
