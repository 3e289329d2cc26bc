// Plain stand-in for Google Play services' Status (codes as in CommonStatusCodes: 0 success, 16 canceled).
package com.google.android.gms.common.api;

public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);
    public static final Status RESULT_CANCELED = new Status(16);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isCanceled() {
        return statusCode == 16;
    }
}
