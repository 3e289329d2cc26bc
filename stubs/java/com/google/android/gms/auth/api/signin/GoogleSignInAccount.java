// Plain stand-in for Google Play services' GoogleSignInAccount.
// Its ID token is the account's e-mail address as plain text (a real one is a signed token that names it).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;
    private final String serverAuthCode;

    public GoogleSignInAccount(String email, String serverAuthCode) {
        this.email = email;
        this.serverAuthCode = serverAuthCode;
    }

    public String getIdToken() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
