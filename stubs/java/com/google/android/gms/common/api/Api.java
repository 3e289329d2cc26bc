// Plain stand-in for Google Play services' Api (a type only, handed to GoogleApiClient.Builder.addApi).
package com.google.android.gms.common.api;

public final class Api<O> {
}
