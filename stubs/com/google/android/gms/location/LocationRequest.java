// Stand-in for Play-services location's LocationRequest (com.google.android.gms.location): how
// often updates are wanted. LocationManager takes no priority or fastest interval, so those are
// accepted and not kept.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * This stays 0 unless setInterval runs, while Play services' default interval is one hour.
     */
    long interval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }
}
