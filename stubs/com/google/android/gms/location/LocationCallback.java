// Stand-in for Play-services location's LocationCallback (com.google.android.gms.location): receives
// the updates FusedLocationProviderClient.requestLocationUpdates delivers.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
