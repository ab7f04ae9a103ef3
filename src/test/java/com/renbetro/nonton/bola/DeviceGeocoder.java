/*
 * Replaces Geocoder's reverse lookup under Robolectric with a fixed answer: setAddress stores one
 * Address in a static field, and getFromLocation, on any Geocoder instance, ignores the
 * coordinates and returns that address.
 */
package com.renbetro.nonton.bola;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoder: every Geocoder answers with the one address set here (Robolectric's own
 * shadow keeps addresses per instance, and the app makes its Geocoder itself).
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {

    /**
     * One value for every Geocoder instance; null until setAddress runs.
     */
    private static Address address;

    /** The address for any fix. */
    public static void setAddress(String countryName, String countryCode) {
        address = new Address(Locale.getDefault());
        address.setCountryName(countryName);
        address.setCountryCode(countryCode);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        // Empty when no address is set or maxResults is under 1; otherwise just the shared
        // address, whatever maxResults allows.
        if (address != null && maxResults > 0) found.add(address);
        return found;
    }
}
