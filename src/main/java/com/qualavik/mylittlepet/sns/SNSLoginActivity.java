/*
 * A base activity that signs the user in with Facebook or Google and reports one outcome, leaving
 * success handling to subclasses. connectSNS shows a progress dialog and starts the chosen flow.
 * For Facebook, the LoginManager result comes back through callbackManager in onActivityResult,
 * onSuccess keeps the token, and a Graph "me" request supplies the profile. For Google, the
 * sign-in result is exchanged for a Firebase credential, the Firebase user becomes the profile and
 * the server auth code becomes the token. The Google session is then signed out before success is
 * reported. Both notify methods hide the progress dialog and stop there if the activity is already
 * destroyed.
 */
package com.qualavik.mylittlepet.sns;

import android.content.Intent;
import android.os.Bundle;

import app.util.AppLogger;
import app.util.DialogHelper;

import com.qualavik.mylittlepet.core.AppUtils;
import com.qualavik.mylittlepet.m.R;
import com.qualavik.mylittlepet.ui.common.BaseActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;

import org.json.JSONObject;

public abstract class SNSLoginActivity extends BaseActivity implements FacebookCallback<LoginResult>,
        GoogleApiClient.OnConnectionFailedListener {
    public enum SNSType {
        None,
        Google,
        Facebook,
    }

    public enum GoogleLoginStep {
        None,
        Fail,
        Succes
    }

    /**
     * Set to Fail on Google, Firebase and missing-profile failures, including a cancelled Google
     * sign-in. A Facebook cancel or error leaves it unchanged.
     */
    public GoogleLoginStep googleStep = GoogleLoginStep.None;

    // Type 과 토큰을 반환하기 위한 Result Object
    public class SNSConnectResult {
        SNSType snsType;
        String authToken;
        SNSFriend profile;
        String errorMsg;

        public String getAuthToken() {
            return authToken;
        }

        public String getErrorMsg() {
            return errorMsg;
        }

        public SNSFriend getMyProfile() { return profile; }

        public String getSNSAccountTypeStr() {
            // Returns "F" or "G", or an empty string for SNSType.None.
            String str = "";
            switch ( snsType ) {
                case Facebook: str = "F"; break;
                case Google: str = "G"; break;
            }
            return str;
        }

        public SNSType getSnsAccountType() { return snsType; }

        /**
         * A failure result carries only errorMsg, so success is judged by whether a token is
         * present.
         */
        public boolean isSucceeded() { return authToken != null; }
    }


    GoogleApiClient googleClient;
    FirebaseAuth firebaseAuth;
    String serverAuthCode;
    CallbackManager callbackManager;
    AccessToken accessToken;

    SNSConnectResult result;

    protected void notifySNSConnected(SNSType sns, String token, SNSFriend friend) {
        // The dialog is hidden before the destroyed check, so it is cleared even when no result is
        // delivered.
        DialogHelper.hideProgress(this);
        if ( destroyed ) return;

        result = new SNSConnectResult();
        result.authToken = token;
        result.profile = friend;
        result.snsType = sns;
        handleSNSConnected(result);
    }

    /**
     * A null errorMsg marks a user cancel, and handleSNSFailed then shows no alert.
     */
    protected void notifySNSFailed(String errorMsg) {
        if ( AppLogger.canLog ) AppLogger.writeLog(AppLogger.TAG_SNS, "notifySNSFailed : " + errorMsg);

        DialogHelper.hideProgress(this);
        if ( destroyed ) return;

        result = new SNSConnectResult();
        result.errorMsg = errorMsg;

        handleSNSFailed(errorMsg);
    }

    void handleFacebookProfile(JSONObject json) {
        SNSFriend friend = new SNSFriend(json, SNSType.Facebook);
        if (friend == null) {
            notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
            googleStep = GoogleLoginStep.Fail;
            return;
        }

        notifySNSConnected(SNSType.Facebook, accessToken.getToken(), friend);
    }

    @Override
    protected String getScreenName() {
        return "sns_account";
    }

    void requestFacebookProfile() {
        GraphRequest request = GraphRequest.newMeRequest(accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject json, GraphResponse response) {
                        if ( json == null ) {
                            notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
                            googleStep = GoogleLoginStep.Fail;
                        } else {
                            handleFacebookProfile(json);
                        }
                    }
                });

        Bundle parameters = new Bundle();
        // Asks only for id, name and a 100 px high picture; the picture's data.url becomes the
        // friend's profile URL.
        parameters.putString("fields", "id,name,picture.height(100)");
        request.setParameters(parameters);
        request.executeAsync();
    }

    public void connectSNS(SNSType snsType) {
        DialogHelper.showProgress(this);

        // SNSType.None matches no case, so the progress dialog is shown and no login starts.
        switch ( snsType ) {
            case Facebook:
                startFacebookLogin();
                break;
            case Google:
                startGoogleLogin();
                break;
        }
    }

    void clearSessions() {
        // Run from onDestroy: it drops the Facebook callback and token and logs out of
        // LoginManager, ignoring any error from the SDK.
        callbackManager = null;
        accessToken = null;

        try {
            LoginManager.getInstance().logOut();
        } catch (Throwable ignored) {
        }
    }

    void startGoogleLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        startActivityForResult(signInIntent, AppUtils.REQ_SIGN_IN_GPLUS);
    }

    void onDestroyHook() {

    }

    void onGoogleSignedIn() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        SNSFriend info = new SNSFriend(user);

        // The result is kept in the field because the success notice is sent only from the
        // sign-out callback in signOutGoogle.
        result = new SNSConnectResult();
        result.authToken = serverAuthCode;
        result.profile = info;
        result.snsType = SNSType.Google;

        signOutGoogle();
    }

    void signOutGoogle() {
        Auth.GoogleSignInApi.signOut(googleClient).setResultCallback(
                new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        notifySNSConnected(result.snsType, result.authToken, result.profile);
                    }
                });
    }

    /**
     * Subclasses receive each successful login here; the default handleSNSFailed shows the error
     * in an OK alert.
     */
    public abstract void handleSNSConnected(SNSConnectResult result);
    public void handleSNSFailed(String errorMsg) {
        if ( errorMsg != null ) {
            DialogHelper.showAlertOK(this, errorMsg);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google request code is handled here. Other codes go to the Facebook callbackManager
        // first and reach super only when Facebook does not consume them.
        if ( requestCode == AppUtils.REQ_SIGN_IN_GPLUS ) {
            // Google login
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if ( result == null ) {
                    notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
                    googleStep = GoogleLoginStep.Fail;
                } else if( result.isSuccess() ) {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount acct = result.getSignInAccount();
                    signInWithGoogle(acct);
                } else {
                    // A cancelled Google sign-in reports a null error, so no alert appears, but
                    // googleStep still becomes Fail.
                    if ( result.getStatus().isCanceled() ) {
                        notifySNSFailed(null);
                    } else {
                        notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
                    }
                    googleStep = GoogleLoginStep.Fail;
                }
            } catch (Exception e) {
                notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
                googleStep = GoogleLoginStep.Fail;
            }
        } else if ( callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data) ) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCancel() {
        notifySNSFailed(null);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
        googleStep = GoogleLoginStep.Fail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        String defaultWebClientId = getString(R.string.default_web_client_id);
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(defaultWebClientId)
                .requestServerAuthCode(defaultWebClientId)
                .requestEmail()
                .requestProfile()
                .build();

        // enableAutoManage ties the client to this activity's lifecycle and sends unresolved
        // connection errors to onConnectionFailed.
        googleClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .enableAutoManage(this, this)
                .build();
        firebaseAuth = FirebaseAuth.getInstance();
    }

    protected void onDestroy() {
        super.onDestroy();
        // clearSessions runs before onDestroyHook, so a subclass hook sees the Facebook session
        // already cleared.
        clearSessions();
        onDestroyHook();
    }

    @Override
    public void onError(FacebookException exception) {
        notifySNSFailed(exception.getLocalizedMessage());
    }

    protected void startFacebookLogin() {
        // Each Facebook login gets a fresh CallbackManager, which onActivityResult needs in order
        // to forward the result to onSuccess, onCancel or onError.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, this);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        accessToken = loginResult.getAccessToken();
        requestFacebookProfile();
    }

    void signInWithGoogle(GoogleSignInAccount acct) {
        // The server auth code is kept in a field because onGoogleSignedIn reads it later as the
        // token. The completion listener is bound to this activity.
        serverAuthCode = acct.getServerAuthCode(); // Server Code
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), serverAuthCode);
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<Object>() {
                    @Override
                    public void onComplete(Task<Object> task) {
                        if ( task.isSuccessful() ) {
                            onGoogleSignedIn();
                        } else {
                            notifySNSFailed(getString(R.string.etc_alert_error_receive_info));
                            googleStep = GoogleLoginStep.Fail;
                        }
                    }
                });
    }
}
