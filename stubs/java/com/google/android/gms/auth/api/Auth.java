// Plain stand-in for Google Play services' com.google.android.gms.auth.api.Auth (Google sign-in).
// The sign-in intent opens SignInStandInActivity, which signs in at once; only the members the app calls.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInStandInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<GoogleSignInOptions>();
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInStandInActivity.class);
        }

        // data is null when the sign-in screen was left without a result: a canceled sign-in
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL);
            if (email == null)
                return new GoogleSignInResult(null, Status.RESULT_CANCELED);
            GoogleSignInAccount account = new GoogleSignInAccount(email,
                    data.getStringExtra(SignInStandInActivity.EXTRA_SERVER_AUTH_CODE));
            return new GoogleSignInResult(account, Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>(Status.RESULT_SUCCESS);
        }
    }
}
