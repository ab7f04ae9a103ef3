/*
 * Runs a reverse-geocode lookup for one location on an AsyncTask background thread and reports
 * through the activity, which must implement GeocodeCallback. A successful result is stored in
 * fields and delivered in onPostExecute. An IOException is reported straight from the background
 * thread, and the task is then cancelled.
 */
package com.renbetro.nonton.bola.utils;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Async geocode task
 */
public class GeocodeTask extends AsyncTask<String, Void, String> {

    private final Geocoder geocoder;
    private final Location location;
    /**
     * Held weakly so a pending task doesn't keep a finished activity alive; every use checks for
     * null.
     */
    private final WeakReference<GeocodeCallback> listener;
    private List<Address> addresses;
    private boolean found;

    /**
     * Creates a new instance.
     *
     * @param activity the activity that requested a geocode operation.
     * @param geocoder a geocoder.
     * @param location a location to reverse-geocode.
     */
    public GeocodeTask(AppCompatActivity activity, Geocoder geocoder, Location location) {
        this.geocoder = geocoder;
        this.location = location;
        // Throws ClassCastException here if the activity doesn't implement GeocodeCallback.
        listener = new WeakReference<GeocodeCallback>((GeocodeCallback) activity);
    }

    /**
     * Async get address
     * @param params params
     * @return string
     */
    protected String reverseGeocode(final String... params) {
        // Call reverse geocoding method
        try {
            // Asks for at most one address; found is set for whatever list comes back, so a
            // success may deliver an empty list.
            this.addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            found = true;
        } catch (final IOException e) {
            e.printStackTrace();
            GeocodeCallback callback = listener.get();
            if (callback != null) callback.onGeocodeError(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so no success
            // callback follows the error.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        GeocodeCallback callback = listener.get();
        if (found && callback != null) {
            callback.onAddressesFound(addresses);
        }
    }

    @Override
    protected String doInBackground(String... params) {
        return reverseGeocode(params);
    }
}
