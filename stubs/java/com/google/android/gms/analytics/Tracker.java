// Plain stand-in for Google Play services' analytics Tracker (a type only).
package com.google.android.gms.analytics;

public class Tracker {
}
