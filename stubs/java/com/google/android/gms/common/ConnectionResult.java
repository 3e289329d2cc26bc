// Plain stand-in for Google Play services' ConnectionResult (a type only; the stand-in client never fails to connect).
package com.google.android.gms.common;

public class ConnectionResult {
}
