// Plain stand-in for Firebase Authentication's GoogleAuthProvider. The stand-in Google ID token is the account's
// e-mail address (see GoogleSignInAccount); the access token is not used.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
