// Plain stand-in for Firebase Authentication's AuthCredential: the account's e-mail, read from the stand-in ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String email;

    AuthCredential(String email) {
        this.email = email;
    }
}
