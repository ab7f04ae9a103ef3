/*
 * Drives Splash under Robolectric along each start-up branch and checks where it ends: a
 * permission request, a sign-in activity started for result, a no-network dialog, or a finished
 * Splash that started MainActivity. Each test first sets shared preferences, granted permissions,
 * connectivity and the address DeviceGeocoder returns, then builds Splash and polls through
 * TestHost.waitUntil, since the steps are not done when setup returns. The keys doneOTP, target
 * and expiry are the state the tests seed and read back. The helpers at the end assert the
 * expected launch or dialog and return it for the next step.
 */
package com.renbetro.nonton.bola.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.etebarian.meowbottomnavigation.MeowBottomNavigation;
import com.firebase.ui.auth.KickoffActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.renbetro.nonton.bola.DeviceGeocoder;
import com.renbetro.nonton.bola.R;
import com.renbetro.nonton.bola.TestHost;
import com.renbetro.nonton.bola.models.CampaignModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: connectivity, Remote Config, location, geocoding, the country rule, sign-in, main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class SplashTest {

    /**
     * The preferences file named after the app, where tests seed and read doneOTP, target and
     * expiry.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);

    /**
     * Before each test a GPS last-known fix is installed so location lookups find a fix at once;
     * the no-fix test removes it to reach the update path.
     */
    @Before
    public void setLastKnownLocation() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @Test
    public void targetCountryUserSignsInAndReachesMainWithChannelTab() {
        DeviceGeocoder.setAddress("Indonesia", "ID");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // With the permission not yet granted, the first launch Splash makes is the system
        // permission request.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, awaitStarted(splash).intent.getAction());
        // The shadow app is granted the permission before the result is delivered, so later
        // permission checks agree with the granted result array.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        splash.onRequestPermissionsResult(111, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Once the country check passes, the next launch for result is sign-in; building it as
        // KickoffActivity lets the test fill in its form.
        ShadowActivity.IntentForResult signIn = awaitStarted(splash);
        KickoffActivity kickoff = Robolectric.buildActivity(KickoffActivity.class, signIn.intent).setup().get();
        // The form is the content view's first child; its second and third children are filled as
        // text fields and its fourth is clicked as submit.
        ViewGroup form = (ViewGroup) ((ViewGroup) kickoff.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("+628123456789");
        ((EditText) form.getChildAt(2)).setText("123456");
        form.getChildAt(3).performClick();
        TestHost.waitUntil(kickoff::isFinishing);
        // The sign-in result is passed back only after the sign-in activity has finished, with the
        // code and data that activity set.
        shadowOf(splash).receiveResult(signIn.intent, shadowOf(kickoff).getResultCode(), shadowOf(kickoff).getResultIntent());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, awaitMain(splash)).setup().get();
        // A completed sign-in is stored as doneOTP, and the main screen built from the launched
        // intent has a bottom-navigation cell with id 1.
        assertTrue(prefs.getBoolean("doneOTP", false));
        assertNotNull(((MeowBottomNavigation) main.findViewById(R.id.bottomNav)).getCellById(1));
    }

    @Test
    public void countryMatchesByNameOrCodeSubstringAndCachesForThirtyDays() {
        // A country name that contains the target name matches even with an unrelated code, and
        // the code ID matches even when the name differs.
        assertTrue(targetFor("Republic of Indonesia", "XX"));
        assertTrue(targetFor("Indonesien", "ID"));
        // Each lookup stores an expiry about thirty days ahead: the remaining time must exceed 29
        // × 86,400,000 = 2,505,600,000 ms and be at most 2,592,000,000 ms, which allows for time
        // spent in the run.
        long expiry = prefs.getLong("expiry", 0) - System.currentTimeMillis();
        assertTrue(expiry > 29 * 86400000L && expiry <= 30 * 86400000L);
        // False right after two true results, because targetFor clears the cached target and
        // expiry before each run.
        assertFalse(targetFor("Malaysia", "MY"));
    }

    @Test
    public void unexpiredCheckSkipsLocationAndKeepsStoredTarget() {
        // A signed-in user with a stored target and an expiry one day ahead.
        prefs.edit().putBoolean("doneOTP", true).putBoolean("target", true)
                .putLong("expiry", System.currentTimeMillis() + 86400000L).commit();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        awaitMain(splash);
        // No permission request at all means location was skipped, yet the stored target still
        // reaches CampaignModel.
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertTrue(CampaignModel.isTARGET());
    }

    @Test
    public void withoutLastFixSettingsCheckPassesAndFirstUpdateIsGeocoded() {
        LocationManager manager = app.getSystemService(LocationManager.class);
        // With no last fix, Splash has to register for location updates.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        prefs.edit().putBoolean("doneOTP", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.setAddress("Indonesia", "ID");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The fix can only be fed once a listener exists, so the test waits for registration.
        assertTrue(TestHost.waitUntil(() -> !shadowOf(manager).getLocationUpdateListeners().isEmpty()));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2);
        fix.setLongitude(106.8);
        shadowOf(manager).simulateLocation(fix);
        awaitMain(splash);
        // The listener is gone after the first update, so one fix is geocoded and updates stop.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        assertTrue(CampaignModel.isTARGET());
    }

    @Test
    public void noNetworkDialogRetriesUntilConnectedAndExitFinishes() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the offline part.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The one-day expiry keeps location out of the path once the network is back.
        prefs.edit().putBoolean("doneOTP", true).putLong("expiry", System.currentTimeMillis() + 86400000L).commit();

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        AlertDialog dialog = noNetworkDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry while still offline keeps Splash open and shows a new dialog, a different instance
        // from the one clicked.
        assertFalse(splash.isFinishing());
        AlertDialog again = noNetworkDialog();
        assertNotSame(dialog, again);
        shadowOf(connectivity).setActiveNetworkInfo(network);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitMain(splash);

        // A second Splash checks the other button: exit while offline finishes without starting
        // anything.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Splash exiting = Robolectric.buildActivity(Splash.class).setup().get();
        noNetworkDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exiting.isFinishing());
        assertNull(shadowOf(exiting).getNextStartedActivity());
    }

    @Test
    public void cancelledSignInToastsAndFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.setAddress("Indonesia", "ID");
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        ShadowActivity.IntentForResult signIn = awaitStarted(splash);
        // A cancelled result with no data gives the sign-in-cancelled toast and closes Splash.
        shadowOf(splash).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.sign_in_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInResultOpensTheMainScreenOnceAfterResume() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.setAddress("Indonesia", "ID");
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        ShadowActivity.IntentForResult signIn = awaitStarted(controller.get());
        // Dropping the queued sign-in launch lets later getNextStartedActivity calls see only
        // launches made after this point.
        shadowOf(controller.get()).clearNextStartedActivities();
        // A current user is signed in directly, as the RESULT_OK below carries no data.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("fan@example.com", "secret");
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        controller.start().resume();
        awaitMain(controller.get());
        // A second MainActivity launch would still be queued here.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    /** Runs the start for a signed-in user at this address; whether it set the target flag. */
    private boolean targetFor(String countryName, String countryCode) {
        // Clearing first drops the target and expiry cached by earlier calls so each call geocodes
        // again; doneOTP keeps sign-in out of the path.
        prefs.edit().clear().putBoolean("doneOTP", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceGeocoder.setAddress(countryName, countryCode);
        awaitMain(Robolectric.buildActivity(Splash.class).setup().get());
        // The stored flag and CampaignModel must agree, so either one can be returned.
        assertEquals(prefs.getBoolean("target", false), CampaignModel.isTARGET());
        return CampaignModel.isTARGET();
    }

    /**
     * Returns the latest dialog after checking it is showing the no-internet message.
     */
    private static AlertDialog noNetworkDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fui_no_internet),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /**
     * Waits for Splash to finish, then requires its next launch to be MainActivity and returns
     * that intent for building the activity.
     */
    private static Intent awaitMain(Splash splash) {
        assertTrue(TestHost.waitUntil(splash::isFinishing));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    private static ShadowActivity.IntentForResult awaitStarted(Splash splash) {
        // A lambda may only capture effectively final locals, so the one-element array carries out
        // the launch it polls; each poll removes a queued launch, so the first non-null one is
        // kept.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        assertTrue(TestHost.waitUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivityForResult()) != null));
        return started[0];
    }
}
