/*
 * Receives the result or the failure of a reverse-geocode lookup.
 */
package com.renbetro.nonton.bola.utils;

import android.location.Address;

import java.util.List;

public interface GeocodeCallback {
    void onAddressesFound(List<Address> addresses);

    void onGeocodeError(Exception e);
}
