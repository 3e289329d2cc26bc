package com.qualavik.mylittlepet.ui.main;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's geocoding service for the room's tests, in the system's place: every position is in one named place.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {
    public static final String PLACE = "Seoul Forest";

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setFeatureName(PLACE);
        return Collections.singletonList(address);
    }
}
