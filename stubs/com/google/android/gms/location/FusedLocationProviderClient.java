// Stand-in for Play-services location's FusedLocationProviderClient
// (com.google.android.gms.location): this host has no Google Play services, so fixes come from
// android.location.LocationManager's enabled providers.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Activity activity) {
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest last known fix of any provider; the result is null when there is none. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime()))
                last = location;
        }
        return Tasks.forResult(last);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
                                             Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        // Each enabled provider sends its own single-location results, so fixes from different
        // sources interleave. A provider enabled after this call is never added. The fused
        // provider instead merges its sources into one stream.
        for (String provider : manager.getProviders(true))
            manager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }
}
