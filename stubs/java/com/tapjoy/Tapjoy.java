// Plain stand-in for the Tapjoy SDK's Tapjoy: connect always succeeds (onConnectSuccess on the main thread).
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class Tapjoy {
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> connectFlags,
                                  final TJConnectListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConnectSuccess();
            }
        });
        return true;
    }

    public static void setUserID(String userId) {
    }
}
