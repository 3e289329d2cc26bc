// Plain stand-in for Google Play services' GoogleCloudMessaging (GCM). There is no GCM server to hand out a
// token, so register() fails as GCM does when its service cannot be reached: IOException "SERVICE_NOT_AVAILABLE".
// The caller (PushNotifier.registerInBackground) catches it and keeps no token.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
