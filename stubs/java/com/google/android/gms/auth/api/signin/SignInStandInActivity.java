// Plain stand-in for the Google sign-in screen of Google Play services: it signs in at once and finishes with
// RESULT_OK and the account in the result data. The account's e-mail is the Java system property
// "stub.signin.email" (default "player@example.com"); the server auth code is a fresh random UUID.
// Manifest: <activity android:name="com.google.android.gms.auth.api.signin.SignInStandInActivity"
//                     android:theme="@android:style/Theme.NoDisplay" android:exported="false" />
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class SignInStandInActivity extends Activity {
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra(EXTRA_EMAIL, System.getProperty("stub.signin.email", "player@example.com"));
        data.putExtra(EXTRA_SERVER_AUTH_CODE, UUID.randomUUID().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
