/*
 * Gates app start: once a network check passes it fetches and activates remote config, then either
 * reuses a saved location verdict whose expiry is still ahead or finds the device location,
 * reverse-geocodes it and matches the country against a remote list. The location path runs from
 * the permission request to the last known location and, when that is null, to a settings check
 * and live updates, with permission and settings results re-entering requestLocation. Phone
 * sign-in follows unless an earlier one was saved; openMainScreen then stores the flags, copies
 * remote config values into CampaignModel and starts MainActivity.
 */
package com.renbetro.nonton.bola.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ErrorCodes;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.models.CampaignModel;
import com.renbetro.nonton.bola.utils.GeocodeCallback;
import com.renbetro.nonton.bola.utils.GeocodeTask;
import com.renbetro.nonton.bola.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity
        implements GeocodeCallback {

    private static final String TAG = "Splash";

    //If the user is a local or not
    private boolean inTargetCountry, otpDone, locationRequested;

    //Time at which the app is launched and time at which the saved location check expires
    private long startTime, expiryTime;

    /**
     * Set only from a non-null fix in onLocationReceived, then read by geocodeLocation for the
     * reverse lookup.
     */
    private Location lastLocation;

    //location client
    private FusedLocationProviderClient locationClient;
    // The running request for location updates, removed at destroy if no fix ended it.
    private LocationCallback locationCallback;

    /**
     * Shared by the connectivity fetch, the country list in onAddressesFound and the values copied
     * out in openMainScreen; its settings and defaults are applied in onCreate before the first
     * fetch.
     */
    private final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    //sign in request code
    private static final int SIGN_IN_INTENT = 100, SHARE_GPS = 101;
    /**
     * Request code for the runtime location permission, matched in onRequestPermissionsResult; the
     * two codes above are matched in onActivityResult.
     */
    private static final int SHARE_GPS_PERMISSION = 111;

    //parent app preferences to store the target country condition
    private SharedPreferences.Editor prefsEditor;

    /**
     * Set when startSignIn runs and cleared by openMainScreen; onResume acts only while it is
     * true.
     */
    private boolean signInPending;

    /**
     * With a sign-in saved from an earlier launch the auth screen is skipped; otherwise its result
     * returns through onActivityResult to handleSignInResult.
     */
    private void startSignIn() {
        signInPending = true;
        if (!otpDone)
            startActivityForResult(buildSignInIntent(), SIGN_IN_INTENT);
        else openMainScreen();
    }

    /**
     * Builds the FirebaseUI screen with phone number as the only provider, the app theme and logo,
     * Smart Lock off, and the terms and privacy links.
     */
    private Intent buildSignInIntent() {
        AuthUI.SignInIntentBuilder builder = AuthUI.getInstance().createSignInIntentBuilder();
        builder.setTheme(R.style.AuthStyle);
        builder.setLogo(R.drawable.app_icon);
        builder.setIsSmartLockEnabled(false);
        builder.setAvailableProviders(buildIdpProviders());
        builder.setTosAndPrivacyPolicyUrls("https://firebase.google.com/terms/", getResources().getString(R.string.policyLink));
        return builder.build();
    }

    private void requestLocation() {
        // Runtime permission checks apply from API 23; below that the last location is read
        // directly. Either fine or coarse access lets the read go ahead, while the request asks
        // only for fine access and returns through onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        SHARE_GPS_PERMISSION);
                return;
            }

        // Only success is listened for; a null result moves on to the live-update path in
        // onLocationReceived.
        locationClient.getLastLocation()
                .addOnSuccessListener(Splash.this::onLocationReceived);
    }

    private void showErrorDialog(int messageId) {
        // Showing a dialog on a finishing or destroyed activity fails, so callbacks that land
        // after the splash closes show nothing.
        if (isFinishing() || isDestroyed()) return;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        // The dialog cannot be dismissed by back or outside taps, so the user either restarts the
        // whole flow from the connectivity check or leaves.
        builder.setPositiveButton("Retry!", (dialog, which) -> onRetry(dialog, which));
        builder.setNegativeButton("Exit", (dialog, which) -> onExit(dialog, which));
        builder.setCancelable(false);
        builder.show();
    }

    private void checkConnectivity() {
        // Only a successful fetch and activate is listened for, and it continues to
        // onConnectivityChecked; with no network the retry dialog is shown.
        if (NetworkUtils.isNetworkAvailable(this))
            remoteConfig.fetchAndActivate().addOnSuccessListener(this::onConnectivityChecked);
        else showErrorDialog(R.string.fui_no_internet);
    }

    @SuppressLint("StaticFieldLeak")
    private void geocodeLocation() {
        // The geocoder uses the device locale; the task reports back through onAddressesFound or
        // onGeocodeError.
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        new GeocodeTask(Splash.this, geocoder, lastLocation).execute();
    }

    private List<AuthUI.IdpConfig> buildIdpProviders() {
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(new AuthUI.IdpConfig.PhoneBuilder().build());
        return providers;
    }

    /**
     * Checks run in order: success, then a null response, meaning the user backed out, then a
     * failure with no error, then the two known error codes, with any other error shown as unknown
     * and logged.
     */
    private void handleSignInResult(int resultCode, Intent data) {
        final IdpResponse response = IdpResponse.fromResultIntent(data);
        if (resultCode == RESULT_OK) {
            // Recorded so openMainScreen saves doneOTP as true and later launches skip the auth
            // screen.
            otpDone = true;
            openMainScreen();
        } else {
            if (response == null) {
                // User pressed the back button.
                onSignInCancelled();
                return;
            }

            if (response.getError() == null) {
                showErrorDialog(R.string.unknown_error);
                return;
            }

            if (response.getError().getErrorCode() == ErrorCodes.NO_NETWORK) {
                showErrorDialog(R.string.no_internet_connection);
                return;
            }

            if (response.getError().getErrorCode() == ErrorCodes.ERROR_USER_DISABLED) {
                showErrorDialog(R.string.account_disabled);
                return;
            }
            showErrorDialog(R.string.unknown_error);
            Log.e(TAG, "Sign-in error: ", response.getError());
        }
    }

    private void onRetry(DialogInterface dialog, int which) {
        dialog.dismiss();
        checkConnectivity();
    }

    private void onExit(DialogInterface dialog, int which) {
        finish();
    }

    /**
     * The fetch flag is unused. expiryTime equals startTime when no expiry was saved, so only a
     * saved future expiry skips the location step; for example an expiry saved ten days ago still
     * has twenty days left and goes straight to sign-in.
     */
    private void onConnectivityChecked(Boolean availableConfig) {
        if (expiryTime > startTime) startSignIn();
        else requestLocation();
    }

    private void showSlowError() {
        showErrorDialog(R.string.errorSlow);
    }

    private void showUnknownError() {
        showErrorDialog(R.string.unknown_error);
    }

    private void showLocationError() {
        showErrorDialog(R.string.failed_loc);
    }

    /**
     * Runs when the settings check completes; getResult rethrows its failure as ApiException, so
     * reaching the next line means the settings can serve the request.
     */
    private void requestLocationUpdates(LocationRequest req, Task<?> task) {
        try {
            task.getResult(ApiException.class);
            // Marks that live updates are under way, so a later null last location in
            // onLocationReceived does not start another settings check.
            locationRequested = true;
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Without permission this goes back to requestLocation, which asks for it; the
                // grant result re-enters the flow from there.
                requestLocation();
                return;
            }
            // The callback is kept in a field so onDestroy can unregister it if no fix arrives;
            // updates are delivered on the calling thread's looper.
            locationClient.requestLocationUpdates(req,
                    locationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Only a non-null location is used; the callback stays registered
                            // until one arrives or the splash is destroyed.
                            if (locationResult != null && locationResult.getLastLocation() != null) {
                                Splash.this.onLocationReceived(locationResult.getLastLocation());
                                // Unregistered after the first usable fix so only one geocode
                                // runs.
                                locationClient.removeLocationUpdates(this);
                            }
                        }
                    },
                    Looper.myLooper());
        } catch (ApiException exception) {
            // Location settings need to be resolved by the user
            if (exception.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED)
                try {
                    ((ResolvableApiException) exception).startResolutionForResult(this, SHARE_GPS);
                } catch (IntentSender.SendIntentException e) {
                    showErrorDialog(R.string.failed_loc);
                }
            // Any other status, such as settings that cannot be changed, also ends in the
            // location error rather than silence.
            else showErrorDialog(R.string.failed_loc);
        }
    }

    /**
     * A non-null fix is stored and geocoded. A null one, before live updates have started, leads
     * to a check that location settings can give a high-accuracy fix, asking the user to change
     * them if needed; its outcome goes to requestLocationUpdates.
     */
    private void onLocationReceived(Location location) {
        if (location == null) {

            // Once live updates have been requested, a null last location is left to the
            // registered callback.
            if (locationRequested) return;
            LocationRequest req = LocationRequest.create();
            req.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Both intervals are 1000 ms, so updates are wanted about once a second until the
            // first fix.
            req.setInterval(1000);
            req.setFastestInterval(1000);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(req);
            // Asks for the settings dialog to be shown whenever a change is needed.
            builder.setAlwaysShow(true);

            LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
                    .addOnCompleteListener(task -> requestLocationUpdates(req, task));
            return;
        }

        lastLocation = location;
        geocodeLocation();
    }

    private void onSignInCancelled() {
        Toast
                .makeText(this, R.string.sign_in_cancelled,
                        Toast.LENGTH_LONG)
                .show();
        // Cancelling sign-in shows the notice and ends the splash.
        finish();
    }

    private void openMainScreen() {
        // The main screen opens once, so onResume does not open it again after a sign-in result.
        signInPending = false;
        // These puts share the editor with the expiry written in onAddressesFound, so this apply
        // also saves that expiry.
        prefsEditor.putBoolean("doneOTP", otpDone);
        prefsEditor.putBoolean("target", inTargetCountry);
        prefsEditor.apply();
        try {
            // Each of the three values is a JSON object holding a links array, stored in
            // CampaignModel as the array's JSON text. Both objects here are parsed before any
            // setter runs, so if bUri or vast does not parse, none of the three link lists is set;
            // a bad interstitialUri leaves only the dialog links unset. The plain values below are
            // set either way.
            final JSONObject bannerObject = new JSONObject(remoteConfig.getString("bUri")),
                    vastObject = new JSONObject(remoteConfig.getString("vast"));

            JSONArray bannerLinks = bannerObject.getJSONArray("links"),
                    vastLinks = vastObject.getJSONArray("links");

            CampaignModel.setBANNERS(bannerLinks.toString());
            CampaignModel.setVastLinks(vastLinks.toString());
            CampaignModel.setDIALOG(new JSONObject(remoteConfig.getString("interstitialUri")).getJSONArray("links").toString());
        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // These read the active remote config, which falls back to the defaults set in onCreate
        // for keys with no fetched value.
        CampaignModel.setFetchAds(remoteConfig.getBoolean("isToFetch"));
        CampaignModel.setCHANNELS(remoteConfig.getString("liveChannels"));
        CampaignModel.setLiveChat(remoteConfig.getString("liveChat"));
        CampaignModel.setWHATSAPP(remoteConfig.getString("whatsApp"));
        CampaignModel.setNEWS(remoteConfig.getString("blogs"));
        CampaignModel.setUID(remoteConfig.getString("admin"));
        CampaignModel.setTARGET(inTargetCountry);
        CampaignModel.setJSCRIPT(remoteConfig.getString("jscript"));
        CampaignModel.setLiveScore(remoteConfig.getString("newLiveScore"));

        // MainActivity replaces the splash, which is finished so back does not return to it.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onAddressesFound(List<Address> addresses) {
        // No address, or a first address with neither country name nor code, counts as a location
        // failure; only the first address is examined.
        if ((addresses == null || addresses.isEmpty()) || (addresses.get(0).getCountryName() == null && addresses.get(0).getCountryCode() == null)) {
            runOnUiThread(this::showLocationError);
        } else {
            try {
                // The country list comes from remote config as a JSON array of objects with name
                // and id fields.
                JSONArray countries = new JSONArray(remoteConfig.getString("countries"));
                for (int i = 0; i < countries.length(); i++) {
                    JSONObject object = countries.getJSONObject(i);
                    // A match is a substring test on either field: a country code of XY matches an
                    // entry whose id is XY, and a country name containing an entry's name also
                    // counts. The flag is only ever set true here, so a true value loaded from
                    // preferences stays true.
                    if ((addresses.get(0).getCountryName() != null
                            && addresses.get(0).getCountryName().contains(object.getString("name"))) ||
                            (addresses.get(0).getCountryCode() != null
                                    && addresses.get(0).getCountryCode().contains(object.getString("id")))) {
                        inTargetCountry = true;
                    }
                }
                // 30 * 86400000L is 2,592,000,000 ms, thirty days; the long literal keeps the
                // product from overflowing int. The expiry is saved when openMainScreen applies
                // the editor.
                prefsEditor.putLong("expiry", new Date().getTime() + 30 * 86400000L);
                startSignIn();
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                runOnUiThread(this::showUnknownError);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sign-in results go to handleSignInResult. An accepted location-settings dialog restarts
        // the location read and a refused one shows the location error; other results are ignored.
        if (requestCode == SIGN_IN_INTENT)
            handleSignInResult(resultCode, data);
        else if (requestCode == SHARE_GPS && resultCode == RESULT_OK) {
            Toast.makeText(this, "Loading please wait...", Toast.LENGTH_SHORT).show();
            requestLocation();
        } else if (requestCode == SHARE_GPS && resultCode == RESULT_CANCELED) {
            showErrorDialog(R.string.failed_loc);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Every launch subscribes to the announcement topic for push messages.
        FirebaseMessaging.getInstance()
                .subscribeToTopic(getString(R.string.
                        announcement));

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        // to remove the top of the screen.
        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        //keeps the screen on
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

        getWindow().setAttributes(params);

        // Low profile dims the system bars.
        int newUiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        getWindow().getDecorView().setSystemUiVisibility(newUiOptions);

        // startTime also serves as the default expiry, so a missing expiry compares equal and
        // never skips the location step.
        startTime = new Date().getTime();
        SharedPreferences mainPreferences = getSharedPreferences(getString(R.string.
                app_name), MODE_PRIVATE);
        otpDone = mainPreferences.getBoolean("doneOTP", false);

        inTargetCountry = mainPreferences.getBoolean("target", false);

        expiryTime = mainPreferences.getLong("expiry", startTime);

        // Opens the same preferences file again; this editor is shared by onAddressesFound and
        // openMainScreen.
        prefsEditor = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit();

        FirebaseRemoteConfigSettings.Builder remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder();
        // 1800 seconds is 30 minutes; fetches inside that window use cached values.
        remoteConfigSettings.setMinimumFetchIntervalInSeconds(1800);
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings.build());
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // Starts the flow only after saved flags and config settings are in place.
        checkConnectivity();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == SHARE_GPS_PERMISSION) {
            // Only the first result is checked since only fine location is requested; a grant
            // restarts requestLocation, and a denial or empty result shows the denied dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast
                        .makeText(this,
                                R.string.approve,
                                Toast.LENGTH_LONG)
                        .show();
                requestLocation();
            }
            else {
                showErrorDialog(R.string.denied);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acts only after startSignIn has run and until the main screen has opened. A signed-in
        // user with no launch extras goes straight to the main screen.
        if (!signInPending) {
            return;
        }
        // Coming back from auth screen
        if (FirebaseAuth.getInstance().getCurrentUser() != null && getIntent().getExtras() == null) {
            // auto-logging in
            openMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops live updates still running when the splash closes before a fix, such as after
        // Exit.
        if (locationCallback != null) locationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public void onGeocodeError(Exception e) {
        // Any geocoder failure is shown as the slow-connection dialog, posted to the main thread.
        runOnUiThread(this::showSlowError);
    }
}
